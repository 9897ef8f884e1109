/*
 * Runs one module method from the command line under Robolectric. The property call names the
 * method, args holds a JSON array of its arguments, and every reply is printed as JSON. The hook's
 * onCreate runs first on the test application, as it would at app start, and then a page and a
 * module are built as in the tests.
 */
package cn.cylatra.alive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the runtime's part under Robolectric, a call from -Dcall= and -Dargs=, each reply printed. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void call() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        new AliveHook().onCreate(application);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        AliveModule module = new AliveModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(JSON.toJSONString(data));
            }
        };
        // Arguments default to an empty array, so a method can be called without any.
        JSONArray args = JSON.parseArray(System.getProperty("args", "[]"));
        // The first public method with the given name is used, including inherited ones.
        for (Method method : AliveModule.class.getMethods()) {
            if (method.getName().equals(System.getProperty("call"))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Callback parameters get the printing callback; other parameters take the
                    // argument at the same position, converted to the parameter's type, or null
                    // when args is shorter.
                    values[i] = types[i] == UniJSCallback.class ? callback
                            : i < args.size() ? args.getObject(i, types[i]) : null;
                }
                method.invoke(module, values);
                // Runs the work posted to the main looper, so replies that arrive later are
                // printed before the call ends.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Also reached when call is not set, since no method name equals null.
        throw new IllegalArgumentException("no such method: " + System.getProperty("call"));
    }
}
