package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK: told when a shown ad is closed.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
