/*
 * Passes each tap on the keep-alive notification to the click listener held by KeepLive.
 */
package cn.cylatra.alive.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives taps on the keep-alive notification.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is null until startWork sets it, and taps are ignored until then.
        if (KeepLive.foregroundNotificationClickListener != null) {
            KeepLive.foregroundNotificationClickListener.foregroundNotificationClick(context, intent);
        }
    }
}
