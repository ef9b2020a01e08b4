package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad service's interstitial (stubs/: the ad service is not rebuilt). A load
 * succeeds at once with no network and is reported to the listener later on the main thread, as
 * the real service does; showing only logs.
 */
public final class InterstitialAd {
    static final String TAG = "Ads";

    private boolean loaded;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Never fails in this stub; the real service can report a failed load to the listener instead.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "load " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad: here, a log line. */
    public void show() {
        // Only logs; the real interstitial opens a full-screen ad.
        if (loaded) {
            Log.i(TAG, "show " + adUnitId);
        }
    }
}
