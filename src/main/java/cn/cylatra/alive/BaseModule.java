package cn.cylatra.alive;

import android.app.Activity;
import android.content.Context;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Gives the plug-in's modules the page they were created for.
 */
public class BaseModule extends UniModule {
    public Activity getActivity() {
        return (Activity) mUniSDKInstance.getContext();
    }

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }
}
