// Stand-in for the uni-app runtime, which no registry serves: a script call's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Replies once. */
    void invoke(Object data);

    /** Replies, and more replies may follow. */
    void invokeAndKeepAlive(Object data);
}
