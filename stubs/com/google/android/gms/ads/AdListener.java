package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (stubs/: the ad service is not rebuilt); onAdLoaded is
 * called once an ad has loaded.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
