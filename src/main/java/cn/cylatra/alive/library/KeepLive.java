/*
 * Keeps the listeners in static fields that AliveService and NotificationClickReceiver read, then
 * starts and binds the service. startWork reports startWorking itself, starts the service in the
 * foreground or in the background, and binds to it so that onWorkingConnected follows. stopWork
 * unbinds and then stops the service.
 */
package cn.cylatra.alive.library;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import cn.cylatra.alive.library.config.ForegroundNotificationClickListener;
import cn.cylatra.alive.library.config.KeepLiveService;

/**
 * Starts and stops the keep-alive service, and holds the listeners that it reports to.
 */
public final class KeepLive {
    public enum RunMode {
        /** The service is started again when it is killed. */
        ROGUE
    }

    /**
     * Static so that the service and the receiver reach the listeners without a reference to the
     * caller; null until startWork runs.
     */
    public static ForegroundNotificationClickListener foregroundNotificationClickListener;
    public static KeepLiveService keepLiveService;
    private static ServiceConnection connection;

    public static void startWork(Application application, boolean foreground,
                                 ForegroundNotificationClickListener clickListener, KeepLiveService service) {
        // Set before the service starts, because its first start command already reads
        // keepLiveService.
        foregroundNotificationClickListener = clickListener;
        keepLiveService = service;
        // Called directly, so startWorking comes before any event from the service.
        service.startWorking();
        Intent intent = new Intent(application, AliveService.class);
        // A foreground start exists from Android O and obliges the service to call
        // startForeground, which it does whenever the notification is shown.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.startForegroundService(intent);
        } else {
            application.startService(intent);
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                keepLiveService.onWorkingConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        application.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void stopWork(Application application) {
        // A bound service is not destroyed by stopService while it is still bound, so unbinding
        // comes first; clearing the field makes a second stop skip the unbind.
        if (connection != null) {
            application.unbindService(connection);
            connection = null;
        }
        application.stopService(new Intent(application, AliveService.class));
    }
}
