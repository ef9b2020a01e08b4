package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request (stubs/: the ad service is not rebuilt). It carries nothing.
 */
public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
