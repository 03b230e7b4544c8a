// Stand-in for the ad service's SDK entry point: the real SDK is not available here, so
// initialising it does nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
