/*
 * Exposes keep-alive controls to uni-app script. openAliveService validates options, copies them
 * into the AliveTools singleton and starts the service; the two listener fields then push status
 * events through the stored JS callback. The permission methods open a system page and park their
 * callback in one of four fields. onActivityResult later picks the field by request code, reports
 * the granted state and clears every pending field. Each script method reports failures through
 * its own callback, using the LevenException code when one is thrown and ErrorEnum.DEFAULT_ERROR
 * otherwise.
 */
package cn.cylatra.alive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.cylatra.alive.library.KeepLive;
import cn.cylatra.alive.library.config.ForegroundNotificationClickListener;
import cn.cylatra.alive.library.config.KeepLiveService;
import cn.cylatra.alive.tools.AliveTools;
import cn.cylatra.alive.utils.AutoStartUtils;
import cn.cylatra.alive.utils.ErrorEnum;
import cn.cylatra.alive.utils.LevenException;
import cn.cylatra.alive.utils.LogUtils;
import cn.cylatra.alive.utils.ResultJsonObject;
import cn.cylatra.alive.utils.TestUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;

public class AliveModule extends BaseModule {
    private String TAG = AliveModule.class.getSimpleName();

    /**
     * Starts keep-alive. Nothing is sent to the callback on success here; the callback is kept and
     * receives each later status event. Validation or startup failures come back as a failed
     * result with an empty data map.
     */
    @UniJSMethod(uiThread = false)
    public void openAliveService(JSONObject options, UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            // Defaults to showing the notification; a present key holding null fails on unboxing
            // and is reported as the default error.
            boolean hideNotification = false;
            if (options.containsKey("hideNotification")) {
                hideNotification = options.getBoolean("hideNotification");
            }
            // Title and description are required only when the notification is shown; with
            // hideNotification true, both may be missing and reach AliveTools as null.
            if (!hideNotification) {
                if (!options.containsKey("title") || TextUtils.isEmpty(options.getString("title"))) {
                    throw new LevenException("前台通知标题不能为空");
                }
                if (!options.containsKey("description") || TextUtils.isEmpty(options.getString("description"))) {
                    throw new LevenException("前台通知描述不能为空");
                }
            }
            // Rejects a call once onWorkingConnected has marked the service alive; a second call
            // made before that flag is set still passes this check.
            if (AliveTools.getInstance().isAliveSuccess()) {
                throw new LevenException("服务已成功激活，请不要重复激活");
            }
            String title = options.getString("title");
            String description = options.getString("description");
            // 运行模式
            KeepLive.RunMode runMode = KeepLive.RunMode.ROGUE;
            boolean hideMultitask = false;
            if (options.containsKey("hideMultitask")) {
                hideMultitask = options.getBoolean("hideMultitask");
            }
            // Stored before startAlive so that events raised while the service starts already find
            // a callback.
            aliveServiceCallback = callback;
            AliveTools aliveTools = AliveTools.getInstance();
            aliveTools.setTitle(title);
            aliveTools.setDescription(description);
            aliveTools.setRunMode(runMode);
            aliveTools.setHideMultitask(hideMultitask);
            aliveTools.setHideNotification(hideNotification);
            // Optional settings are written only when their key is present, so an absent key
            // leaves whatever AliveTools held from an earlier call.
            if (options.containsKey("isScreenOnSendStatus")) {
                aliveTools.setIsScreenOnSendStatus(options.getBoolean("isScreenOnSendStatus"));
            }
            if (options.containsKey("screenOnStatusTime")) {
                aliveTools.setScreenOnStatusTime(options.getInteger("screenOnStatusTime"));
            }
            // Lifecycle callbacks are registered before startAlive, and both receive the
            // Application rather than the Activity.
            aliveTools.registerActivityLifecycleCallbacks(getActivity().getApplication());
            // The two listener fields below are how AliveTools reports back; each event becomes a
            // success result whose data holds a status string.
            aliveTools.startAlive(getActivity().getApplication(), foregroundNotificationClickListener, keepLiveService);
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Relays notification clicks and foreground and background switches to script. Each handler
     * does nothing until openAliveService has stored a callback. invokeAndKeepAlive keeps the
     * callback usable for the next event instead of consuming it.
     */
    ForegroundNotificationClickListener foregroundNotificationClickListener = new ForegroundNotificationClickListener() {
        @Override
        public void foregroundNotificationClick(Context context, Intent intent) {
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "notificationClick");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void onForeground() {
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "foreground");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void onBack() {
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "back");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }
    };

    /**
     * Relays service events as the statuses screenOff, screenOn, startWorking, workingConnected,
     * onWorking and onStop, with the same null guard and keep-alive invoke as the click listener.
     */
    KeepLiveService keepLiveService = new KeepLiveService() {
        @Override
        public void screenOff() {
            LogUtils.d(TAG, "锁屏");
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "screenOff");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void screenOn() {
            LogUtils.d(TAG, "亮屏");
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "screenOn");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void startWorking() {
            LogUtils.d(TAG, "服务开始启动");
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "startWorking");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void onWorkingConnected() {
            LogUtils.d(TAG, "服务启动成功");
            if (aliveServiceCallback != null) {
                // The only place in this class that sets the alive flag, and only when a callback
                // is stored; this flag is what makes openAliveService refuse a repeat call.
                AliveTools.getInstance().setAliveSuccess(true);
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "workingConnected");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void onWorking() {
            LogUtils.d(TAG, "服务运行中");
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "onWorking");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }

        @Override
        public void onStop() {
            LogUtils.d(TAG, "服务停止");
            if (aliveServiceCallback != null) {
                ResultJsonObject json = new ResultJsonObject();
                HashMap data = new HashMap<>();
                data.put("status", "onStop");
                aliveServiceCallback.invokeAndKeepAlive(json.returnSuccess(data, ""));
            }
        }
    };

    /**
     * Calls AliveTools.backgroundRun with the module context and answers success as soon as that
     * call returns.
     */
    @UniJSMethod(uiThread = false)
    public void backgroundRun(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            AliveTools.getInstance().backgroundRun(getContext());
            callback.invoke(json.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Asks for the overlay permission. On API 23 and above, success is sent at once only when
     * requestAlertWindow returns true; otherwise the stored callback waits for onActivityResult
     * with request code 100. Below API 23, it answers success directly.
     */
    @UniJSMethod(uiThread = false)
    public void requestOverlay(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            // Clearing every pending callback first means only the newest request can be answered;
            // an earlier unanswered one is dropped without any reply.
            initCallback();
            requestOverlayCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (AliveTools.getInstance().requestAlertWindow(getActivity())) {
                    callback.invoke(json.returnSuccess(data, ""));
                }
            } else {
                callback.invoke(json.returnSuccess(data, ""));
            }
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Opens the overlay settings page and leaves the answer to onActivityResult with code 103,
     * which reports the current permission as a status boolean instead of failing. Below API 23,
     * it fails at once with a version-unsupported message.
     */
    @UniJSMethod(uiThread = false)
    public void overlaySettings(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            initCallback();
            overlaySettingsCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AliveTools.getInstance().openAlertWindow(getActivity());
            } else {
                throw new LevenException("当前安卓版本不支持");
            }
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Same flow as requestOverlay, but for the battery-optimisation exemption; it is answered by
     * request code 101, which fails if the exemption is still missing.
     */
    @UniJSMethod(uiThread = false)
    public void ignoreBattery(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            initCallback();
            ignoreBatteryCallback = callback;
            // 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (AliveTools.getInstance().ignoringBattery(getActivity())) {
                    callback.invoke(json.returnSuccess(data, ""));
                }
            } else {
                callback.invoke(json.returnSuccess(data, ""));
            }
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * On API 23 and above, opens battery settings, and code 102 later reports the exemption as a
     * status boolean. Below API 23, it answers success at once with an empty map.
     */
    @UniJSMethod(uiThread = false)
    public void batterySettings(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            initCallback();
            batterySettingsCallback = callback;
            // 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AliveTools.getInstance().batterySettings(getActivity());
            } else {
                callback.invoke(json.returnSuccess(data, ""));
            }
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Opens the auto-start page and answers success right away. No callback is parked, though
     * initCallback still discards any pending permission callback.
     */
    @UniJSMethod(uiThread = false)
    public void autoStartSettings(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            initCallback();
            AutoStartUtils.openAutoStartPage(getActivity());
            callback.invoke(json.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Stops the service and resets the hide-multitask setting; aliveServiceCallback is left in
     * place.
     */
    @UniJSMethod(uiThread = false)
    public void stopAliveService(UniJSCallback callback) {
        ResultJsonObject json = new ResultJsonObject();
        HashMap data = new HashMap<>();
        try {
            TestUtils.isTest();
            AliveTools aliveTools = AliveTools.getInstance();
            aliveTools.stopAlive(getActivity().getApplication());
            aliveTools.setHideMultitask(false);
            callback.invoke(json.returnSuccess(data, ""));
        } catch (LevenException e) {
            callback.invoke(json.returnFailed(e.getCode(), data, e.getMessage()));
        } catch (Exception e) {
            callback.invoke(json.returnFailed(ErrorEnum.DEFAULT_ERROR, data, e.getMessage()));
        }
    }

    /**
     * Callback from the latest openAliveService call; initCallback never clears it, so status
     * events keep reaching it.
     */
    private UniJSCallback aliveServiceCallback;
    /**
     * At most one of these four is non-null at a time, because every method that sets one calls
     * initCallback first.
     */
    private UniJSCallback requestOverlayCallback;
    private UniJSCallback ignoreBatteryCallback;
    private UniJSCallback batterySettingsCallback;
    private UniJSCallback overlaySettingsCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 100 to 103 pick the matching pending callback. Any other code, or a code whose
        // callback was already cleared, leaves it null, and the result is ignored.
        UniJSCallback callback = null;
        if (requestCode == 100) {
            // 悬浮窗
            callback = requestOverlayCallback;
        } else if (requestCode == 101) {
            // 电池优化
            callback = ignoreBatteryCallback;
        } else if (requestCode == 102) {
            // 电池优化
            callback = batterySettingsCallback;
        } else if (requestCode == 103) {
            // 悬浮窗
            callback = overlaySettingsCallback;
        }
        ResultJsonObject json = new ResultJsonObject();
        HashMap map = new HashMap<>();
        if (callback != null) {
            try {
                // Codes 100 and 101 fail when the permission is still off, while 102 and 103
                // always succeed and carry the state in status. For example, a user who declines
                // at 103 still gets success with status false.
                if (requestCode == 100) {
                    // 悬浮窗
                    if (AliveTools.getInstance().isAlertWindow(getActivity())) {
                        callback.invoke(json.returnSuccess(""));
                    } else {
                        throw new Exception("未开启悬浮窗");
                    }
                } else if (requestCode == 101) {
                    // 电池优化
                    if (AliveTools.getInstance().isIgnoringBattery(getActivity())) {
                        callback.invoke(json.returnSuccess(""));
                    } else {
                        throw new Exception("未开启电池优化");
                    }
                } else if (requestCode == 102) {
                    // 电池优化
                    map.put("status", AliveTools.getInstance().isIgnoringBattery(getActivity()));
                    callback.invoke(json.returnSuccess(map, ""));
                } else if (requestCode == 103) {
                    // 悬浮窗
                    map.put("status", AliveTools.getInstance().isAlertWindow(getActivity()));

                    callback.invoke(json.returnSuccess(map, ""));
                }
            } catch (Exception e) {
                // Uses the failure overload without an error code, unlike the script methods.
                callback.invoke(json.returnFailed(e.getMessage()));
            } finally {
                // Runs after both success and failure, so each parked callback is answered at most
                // once.
                initCallback();
            }
        }
    }

    /**
     * Clears only the four permission callbacks, never aliveServiceCallback.
     */
    private void initCallback() {
        requestOverlayCallback = null;
        ignoreBatteryCallback = null;
        batterySettingsCallback = null;
        overlaySettingsCallback = null;
    }
}
