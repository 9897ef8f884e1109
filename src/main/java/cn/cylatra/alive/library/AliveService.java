/*
 * Runs as the keep-alive service and forwards its events to the static KeepLive.keepLiveService,
 * skipping each one while that field is null. A start command shows the foreground notification
 * unless it is hidden, then runs the working task once. The task reports onWorking and re-posts
 * itself on the main handler only while the screen is on and repeat sending is enabled. Screen
 * broadcasts update screenOn and reschedule the task, and onDestroy cancels the task, drops the
 * receiver and reports onStop.
 */
package cn.cylatra.alive.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import cn.cylatra.alive.tools.AliveTools;

/**
 * The keep-alive service; KeepLive.keepLiveService is null when the system restarts it.
 */
public class AliveService extends Service {
    private static final String CHANNEL_ID = "cylatra_alive";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AliveTools tools = AliveTools.getInstance();
    private boolean screenOn;

    private final Runnable working = new Runnable() {
        @Override
        public void run() {
            if (KeepLive.keepLiveService != null) {
                KeepLive.keepLiveService.onWorking();
            }
            scheduleWorking();
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than screen-on counts as off; the filter lets only these two
            // actions through.
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            if (KeepLive.keepLiveService != null) {
                if (screenOn) {
                    KeepLive.keepLiveService.screenOn();
                } else {
                    KeepLive.keepLiveService.screenOff();
                }
            }
            // Screen off cancels the pending task; screen on starts a new one, whose first
            // onWorking comes after one full interval.
            scheduleWorking();
        }
    };

    /** The next onWorking, while the screen is on and the setting asks for it. */
    private void scheduleWorking() {
        // Cancelling first keeps at most one working post queued; without it, each start command
        // or screen-on would add another repeating chain.
        handler.removeCallbacks(working);
        if (screenOn && tools.isScreenOnSendStatus()) {
            // Seconds are turned into milliseconds as a long, so a setting of 10 gives a delay of
            // 10000 ms.
            handler.postDelayed(working, tools.getScreenOnStatusTime() * 1000L);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // No screen broadcast arrives at creation, so the initial state comes from the power
        // manager.
        screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off are delivered only to receivers registered at runtime, so a manifest
        // entry would not work here.
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // KeepLive uses startForegroundService exactly when the notification is not hidden, so the
        // foreground call here is made in the same cases.
        if (!tools.isHideNotification()) {
            startForeground(1, notification());
        }
        working.run();
        // Sticky asks the system to recreate the service after killing it, with a null intent; a
        // null run mode gives not sticky.
        return tools.getRunMode() == KeepLive.RunMode.ROGUE ? START_STICKY : START_NOT_STICKY;
    }

    private Notification notification() {
        Notification.Builder builder = new Notification.Builder(this);
        // From Android O a notification must name a channel, so one is created here, titled with
        // the app's label, at low importance and without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()),
                            NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        // Taps send a broadcast to NotificationClickReceiver; from Android 12 a pending intent
        // must declare its mutability.
        Intent click = new Intent(this, NotificationClickReceiver.class);
        return builder.setContentTitle(tools.getTitle())
                .setContentText(tools.getDescription())
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(PendingIntent.getBroadcast(this, 0, click, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An empty binder is enough for KeepLive's bindService to connect and report
        // onWorkingConnected.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // Removing the task first stops onWorking from firing after onStop.
        handler.removeCallbacks(working);
        unregisterReceiver(screenReceiver);
        if (KeepLive.keepLiveService != null) {
            KeepLive.keepLiveService.onStop();
        }
        super.onDestroy();
    }
}
