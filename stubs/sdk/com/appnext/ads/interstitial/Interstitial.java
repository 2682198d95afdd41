package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdClosed;

/**
 * Stand-in for the Appnext SDK. With no ad server, a load is filled at once; showing the ad uses
 * it up and reports it closed straight away, as if the user closed it.
 */
public class Interstitial {

    private boolean loaded;
    private OnAdClosed onAdClosed;

    public Interstitial(Context context, String placementId) {
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onAdClosed = callback;
    }

    public void showAd() {
        if (!loaded) return;
        loaded = false;
        if (onAdClosed != null) onAdClosed.onAdClosed();
    }
}
