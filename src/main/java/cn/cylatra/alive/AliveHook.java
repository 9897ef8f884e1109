/*
 * Plugs into the uni-app runtime's application start-up. When the main application is created, it
 * attaches activity lifecycle callbacks that only write debug logs. Creation of a sub-process is
 * just logged.
 */
package cn.cylatra.alive;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * Hook the uni-app runtime calls when the application or one of its sub-processes is created. On the
 * application's creation it registers the activity logging callbacks; keep-alive setup happens only
 * when the script calls AliveModule.openAliveService.
 */
public class AliveHook implements UniAppHookProxy {
    /**
     * Log tag taken from the simple class name, so every line here is tagged AliveHook.
     */
    private String TAG = AliveHook.class.getSimpleName();

    @Override
    public void onSubProcessCreate(Application application) {
        Log.d(TAG, "onSubProcessCreate: ");
    }

    @Override
    public void onCreate(Application application) {
        Log.d(TAG, "onCreate: ");
        // Registered once per onCreate call; after that, each lifecycle event writes one debug
        // line with the event name and no activity details.
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Instance field initialised before any hook method runs, so onCreate never registers null;
     * every method only logs and leaves the activity and bundle untouched.
     */
    private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d(TAG, "onActivityCreated: ");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(TAG, "onActivityStarted: ");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "onActivityResumed: ");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(TAG, "onActivityPaused: ");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(TAG, "onActivityStopped: ");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            Log.d(TAG, "onActivitySaveInstanceState: ");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "onActivityDestroyed: ");
        }
    };
}
