// Stand-in for the uni-app runtime, which no registry serves: a script-facing module.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** The page Activity's results, forwarded. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
