/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, written for this project: the ad service
 * is not rebuilt here. A request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The service had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
