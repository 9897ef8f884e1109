/*
 * Exercises the module, AliveTools, AliveService and AutoStartUtils under Robolectric and records
 * every callback reply in a list. Each test resets the AliveTools singleton, builds a resumed page
 * and gives the module that page. Reflection puts the callback into the module's private pending
 * fields, as a script call would, so that onActivityResult and the keep-alive listeners can be
 * tested past the trial check. Status replies are read back in order and compared with the
 * expected event sequence.
 */
package cn.cylatra.alive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import cn.cylatra.alive.library.AliveService;
import cn.cylatra.alive.library.KeepLive;
import cn.cylatra.alive.tools.AliveTools;
import cn.cylatra.alive.utils.AutoStartUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AliveModuleTest {
    private final List<JSONObject> replies = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            replies.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            replies.add((JSONObject) data);
        }
    };
    private ActivityController<Activity> page;
    private Activity activity;
    private AliveModule module;
    private AliveTools tools;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance gives each test fresh settings; otherwise values such as
        // hideNotification would carry over from one test to the next.
        Field instance = AliveTools.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        tools = AliveTools.getInstance();
        // setup drives the page to resumed, so it has already started when the lifecycle callbacks
        // register with a count of one.
        page = Robolectric.buildActivity(Activity.class).setup();
        activity = page.get();
        module = new AliveModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    private void assertReply(int code, String msg, String data) {
        // Exactly one reply is expected, and clearing the list afterwards lets the next check
        // prove that no stray reply came.
        assertEquals(1, replies.size());
        assertEquals(code, replies.get(0).getIntValue("code"));
        assertEquals(msg, replies.get(0).getString("msg"));
        assertEquals(data, replies.get(0).getJSONObject("data").toJSONString());
        replies.clear();
    }

    @Test
    public void everyScriptMethodRepliesTheTrialFailure() throws Exception {
        int called = 0;
        for (Method method : AliveModule.class.getMethods()) {
            if (method.isAnnotationPresent(UniJSMethod.class)) {
                // Two-parameter methods get empty options plus the callback, and the rest get only
                // the callback; each must answer with code -1, the trial message and empty data.
                method.invoke(module, method.getParameterCount() == 2 ? new Object[]{new JSONObject(), callback} : new Object[]{callback});
                assertReply(-1, "试用版本无法使用", "{}");
                called++;
            }
        }
        // Counts the annotated methods, so adding or removing a script method means changing this
        // number.
        assertEquals(8, called);
    }

    /** Puts the callback where the script method would leave it pending. */
    private void pending(String field) throws Exception {
        Field pending = AliveModule.class.getDeclaredField(field);
        pending.setAccessible(true);
        pending.set(module, callback);
    }

    private void result(String pendingField, int requestCode) throws Exception {
        pending(pendingField);
        // Stands for returning from a settings page with the given request code.
        module.onActivityResult(requestCode, Activity.RESULT_OK, null);
    }

    private void grantAll() {
        // Grants the overlay permission and the battery exemption through Robolectric's shadows,
        // so the check methods return true.
        ShadowSettings.setCanDrawOverlays(true);
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    }

    @Test
    public void onActivityResultAnswersThePendingRequestOnce() throws Exception {
        // Request code 101 does not match the overlay request, so nothing is answered and the
        // callback stays pending.
        result("requestOverlayCallback", 101);
        assertTrue(replies.isEmpty());
        module.onActivityResult(100, Activity.RESULT_OK, null);
        // Code 100 answers the overlay request with a failure, since nothing is granted yet.
        assertReply(-1, "未开启悬浮窗", "{}");
        // The pending callback is cleared once answered, so repeating the result gives no reply.
        module.onActivityResult(100, Activity.RESULT_OK, null);
        assertTrue(replies.isEmpty());
        result("ignoreBatteryCallback", 101);
        assertReply(-1, "未开启电池优化", "{}");
        result("overlaySettingsCallback", 103);
        // The settings-page variant answers success and puts the current state in status, here
        // false.
        assertReply(0, "", "{\"status\":false}");
        grantAll();
        result("requestOverlayCallback", 100);
        assertReply(0, "", "{}");
        result("ignoreBatteryCallback", 101);
        assertReply(0, "", "{}");
        result("batterySettingsCallback", 102);
        // After granting, both requests answer success with empty data, and the settings page
        // reports status true.
        assertReply(0, "", "{\"status\":true}");
    }

    private void assertOpened(String action, boolean forPackage, int requestCode) {
        // Pops the next intent started for a result, so each check sees the page opened by the
        // call just before it.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, opened.intent.getAction());
        assertEquals(forPackage ? "package:" + activity.getPackageName() : null, opened.intent.getDataString());
        assertEquals(requestCode, opened.requestCode);
    }

    @Test
    public void settingsPagesOpenUnlessGranted() {
        tools.backgroundRun(activity);
        // The home intent is taken off first, so the settings intents below are read in order.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(tools.requestAlertWindow(activity));
        assertOpened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true, 100);
        tools.openAlertWindow(activity);
        assertOpened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true, 103);
        assertFalse(tools.ignoringBattery(activity));
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, true, 101);
        tools.batterySettings(activity);
        assertOpened(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false, 102);

        grantAll();
        assertTrue(tools.requestAlertWindow(activity));
        assertTrue(tools.ignoringBattery(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void autoStartOpensTheMakersPageElseTheDetailsPage() {
        // The maker name is compared ignoring case, so this matches the lowercase entry.
        ShadowBuild.setManufacturer("Xiaomi");
        AutoStartUtils.openAutoStartPage(activity);
        Intent details = shadowOf(activity).getNextStartedActivity();
        // No activity resolves for the maker's component yet, so the app details page opens
        // instead.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        ComponentName makers = ComponentName.unflattenFromString(
                "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Once the package manager knows the component, the maker's page opens.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(makers);
        AutoStartUtils.openAutoStartPage(activity);
        assertEquals(makers, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (JSONObject reply : replies) {
            // Each reply from the module's listeners carries the event name in data.status.
            statuses.add(reply.getJSONObject("data").getString("status"));
        }
        return statuses;
    }

    private void idle(int seconds) {
        // Advances the main looper's clock and runs the posted tasks that fall due, such as the
        // service's repeating work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What openAliveService does behind the trial check; then creates the service that it started. */
    private ServiceController<AliveService> startAlive() throws Exception {
        // The status replies go to this pending callback; startAlive then starts the service
        // through KeepLive.
        pending("aliveServiceCallback");
        tools.setTitle("Keeping alive");
        tools.setDescription("Tap to open");
        tools.setRunMode(KeepLive.RunMode.ROGUE);
        tools.registerActivityLifecycleCallbacks(activity.getApplication());
        tools.startAlive(activity.getApplication(), module.foregroundNotificationClickListener, module.keepLiveService);
        // Runs queued main-looper work so that the start and the bind are recorded before the
        // started intent is read.
        idle(0);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric records the start without running the service, so the service is created and
        // given a start command here.
        return Robolectric.buildService(AliveService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void keepAliveStatusesFromStartToStop() throws Exception {
        ServiceController<AliveService> service = startAlive();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Keeping alive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to open", notification.extras.getString(Notification.EXTRA_TEXT));
        // The test expects the module to have marked the start as successful by this point.
        assertTrue(tools.isAliveSuccess());
        // The screen broadcasts reach the service's runtime receiver; repeat sending is off, so no
        // further onWorking follows.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        // Sending the notification's pending intent acts like a tap and reaches
        // NotificationClickReceiver.
        notification.contentIntent.send();
        idle(0);
        // Stopping the only page takes the count from one to zero and reports back; starting it
        // again reports foreground.
        page.pause().stop();
        page.start();
        tools.stopAlive(activity.getApplication());
        assertEquals(AliveService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The order is startWorking from startWork itself, workingConnected from the bind,
        // onWorking from the first start command, the two screen events, the tap, back and
        // foreground from the page, and onStop from destroy.
        assertEquals(Arrays.asList("startWorking", "workingConnected", "onWorking", "screenOff", "screenOn",
                "notificationClick", "back", "foreground", "onStop"), statuses());
        assertFalse(tools.isAliveSuccess());
    }

    @Test
    public void keepAliveBranches() throws Exception {
        tools.setHideNotification(true);
        // This first registration makes the one inside startAlive return early, so back is
        // reported only once below.
        tools.registerActivityLifecycleCallbacks(activity.getApplication());
        ServiceController<AliveService> service = startAlive();
        // With the notification hidden, the service is started normally and never calls
        // startForeground.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        page.pause().stop();
        assertEquals(1, Collections.frequency(statuses(), "back"));

        idle(60);
        // Repeat sending is off, so sixty seconds add nothing to the single onWorking from the
        // first start command.
        assertEquals(1, Collections.frequency(statuses(), "onWorking"));
        tools.setIsScreenOnSendStatus(true);
        tools.setScreenOnStatusTime(5);
        service.startCommand(0, 2);
        idle(10);
        // The new start command sends one onWorking at once and, with the screen counted as on,
        // one more at 5 seconds and one at 10 seconds, giving 1 + 3 = 4.
        assertEquals(4, Collections.frequency(statuses(), "onWorking"));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(60);
        // Screen off cancels the repeat, so the count stays at four.
        assertEquals(4, Collections.frequency(statuses(), "onWorking"));
    }
}
