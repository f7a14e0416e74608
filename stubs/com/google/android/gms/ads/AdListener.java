/*
 * Stand-in for the Google Mobile Ads SDK's AdListener, written for this project: the callbacks
 * that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
