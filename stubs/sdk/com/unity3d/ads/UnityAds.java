package com.unity3d.ads;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads SDK. With no ad server, an ad is ready once the SDK is initialized,
 * and the next one is filled as soon as one is shown; showing draws nothing.
 */
public class UnityAds {

    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, Object listener) {
        initialized = true;
    }

    public static boolean isReady() {
        return initialized;
    }

    public static void show(Activity activity) {
    }
}
