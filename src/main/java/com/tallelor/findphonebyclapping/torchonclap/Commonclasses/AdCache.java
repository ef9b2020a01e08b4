package com.tallelor.findphonebyclapping.torchonclap.Commonclasses;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds an interstitial that the screens share; null until one is kept here.
 */
public final class AdCache {
    /**
     * Static, so every screen shares it until replaced; readers must check for null.
     */
    public static InterstitialAd interstitialAd;
}
