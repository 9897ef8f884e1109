/*
 * Holds the keep-alive settings in one shared instance that AliveService reads at each start
 * command and each rescheduling, so a changed setting applies from the next of these. startAlive
 * and stopAlive go through KeepLive, and a lifecycle counter turns the app's activities stopping
 * and starting into onBack and onForeground events. The settings-page methods open system pages
 * for a result with request codes 100 to 103, which the page's onActivityResult matches to answer
 * the script.
 */
package cn.cylatra.alive.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import cn.cylatra.alive.library.KeepLive;
import cn.cylatra.alive.library.config.ForegroundNotificationClickListener;
import cn.cylatra.alive.library.config.KeepLiveService;

/**
 * The keep-alive settings and state, the start and stop, and the settings pages.
 */
public class AliveTools {
    private static AliveTools instance;

    private String title;
    private String description;
    private KeepLive.RunMode runMode;
    private boolean hideMultitask;
    /**
     * Read by the service on each start command, and by startAlive to choose a foreground start.
     */
    private boolean hideNotification;
    private boolean isScreenOnSendStatus = false;
    /** Seconds between two onWorking events while the screen is on. */
    private int screenOnStatusTime = 10;
    private boolean aliveSuccess;
    private boolean lifecycleRegistered;
    /** Activities started and not stopped; the page that registers is one. */
    private int startedActivities;

    /**
     * Created lazily; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized AliveTools getInstance() {
        if (instance == null) {
            instance = new AliveTools();
        }
        return instance;
    }

    public void startAlive(Application application, ForegroundNotificationClickListener clickListener,
                           KeepLiveService keepLiveService) {
        // A foreground start goes with a shown notification, which matches the service's
        // startForeground check.
        KeepLive.startWork(application, !hideNotification, clickListener, keepLiveService);
    }

    public void stopAlive(Application application) {
        KeepLive.stopWork(application);
        // Only cleared here; setting it to true is left to callers of setAliveSuccess.
        aliveSuccess = false;
    }

    public void registerActivityLifecycleCallbacks(final Application application) {
        // A second call returns early, so duplicate callbacks never report events twice.
        if (lifecycleRegistered) {
            return;
        }
        lifecycleRegistered = true;
        // The registering page has already started, so counting from one lets its own stop bring
        // the count to zero.
        startedActivities = 1;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // An old value of zero means no activity was started, so the app is coming back:
                // after a stop has left 0, the next start reports onForeground and leaves 1.
                if (startedActivities++ == 0 && KeepLive.foregroundNotificationClickListener != null) {
                    KeepLive.foregroundNotificationClickListener.onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Zero means every activity has stopped; the app's tasks are hidden from or shown
                // in recents according to the current hideMultitask, and then onBack is reported.
                if (--startedActivities == 0) {
                    ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                    for (ActivityManager.AppTask task : manager.getAppTasks()) {
                        task.setExcludeFromRecents(hideMultitask);
                    }
                    if (KeepLive.foregroundNotificationClickListener != null) {
                        KeepLive.foregroundNotificationClickListener.onBack();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void backgroundRun(Context context) {
        // Opening the home screen moves the app to the background; the new-task flag lets this
        // work from a non-activity context.
        context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean isAlertWindow(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    /**
     * Returns true without opening anything when permission is already granted; otherwise the
     * answer arrives later under request code 100.
     */
    public boolean requestAlertWindow(Activity activity) {
        if (isAlertWindow(activity)) {
            return true;
        }
        openSettings(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true, 100);
        return false;
    }

    public void openAlertWindow(Activity activity) {
        // Always opens the page, granted or not, under request code 103.
        openSettings(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true, 103);
    }

    public boolean isIgnoringBattery(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /**
     * Same pattern as requestAlertWindow, with request code 101.
     */
    public boolean ignoringBattery(Activity activity) {
        if (isIgnoringBattery(activity)) {
            return true;
        }
        openSettings(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, true, 101);
        return false;
    }

    public void batterySettings(Activity activity) {
        // Opens the general exemption list, not tied to this package, under request code 102.
        openSettings(activity, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false, 102);
    }

    private void openSettings(Activity activity, String action, boolean forPackage, int requestCode) {
        Intent intent = new Intent(action);
        if (forPackage) {
            // The package URI makes the page show this app's own entry.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public KeepLive.RunMode getRunMode() {
        return runMode;
    }

    public void setRunMode(KeepLive.RunMode runMode) {
        this.runMode = runMode;
    }

    public void setHideMultitask(boolean hideMultitask) {
        this.hideMultitask = hideMultitask;
    }

    public boolean isHideNotification() {
        return hideNotification;
    }

    public void setHideNotification(boolean hideNotification) {
        this.hideNotification = hideNotification;
    }

    public boolean isScreenOnSendStatus() {
        return isScreenOnSendStatus;
    }

    public void setIsScreenOnSendStatus(boolean isScreenOnSendStatus) {
        this.isScreenOnSendStatus = isScreenOnSendStatus;
    }

    /**
     * Read by AliveService on each scheduling and multiplied by 1000 there.
     */
    public int getScreenOnStatusTime() {
        return screenOnStatusTime;
    }

    public void setScreenOnStatusTime(int screenOnStatusTime) {
        this.screenOnStatusTime = screenOnStatusTime;
    }

    public boolean isAliveSuccess() {
        return aliveSuccess;
    }

    public void setAliveSuccess(boolean aliveSuccess) {
        this.aliveSuccess = aliveSuccess;
    }
}
