package cn.cylatra.alive.library.config;

import android.content.Context;
import android.content.Intent;

/**
 * Taps on the keep-alive notification, and the app going to the background and back.
 */
public interface ForegroundNotificationClickListener {
    void foregroundNotificationClick(Context context, Intent intent);

    void onForeground();

    void onBack();
}
