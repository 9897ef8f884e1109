package cn.cylatra.alive.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens the page where the user lets the app start by itself.
 */
public class AutoStartUtils {
    /** Known makers' auto-start pages: maker, then package/activity. */
    private static final String[][] PAGES = {
            {"xiaomi", "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"huawei", "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity"},
            {"oppo", "com.coloros.safecenter/.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"},
    };

    /** Opens the maker's page where one resolves, else the app's details page. */
    public static void openAutoStartPage(Activity activity) {
        for (String[] page : PAGES) {
            if (page[0].equalsIgnoreCase(Build.MANUFACTURER)) {
                Intent intent = new Intent().setComponent(ComponentName.unflattenFromString(page[1]));
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    activity.startActivity(intent);
                    return;
                }
            }
        }
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
