package com.lorlalin.flashlight.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the one banner shared by every screen and the interstitial shown before the settings,
 * compass and camera screens. The screen to open is remembered by callActivity and opened when
 * the interstitial closes.
 */
public class AdMobAdView {

    public static AdView adView;
    public static InterstitialAd mInterstitialAd;
    public static boolean shouldDisplayAd = true;
    public static int failedLoadAttempt = 0;
    public static boolean startCamera = false;

    private static Activity callerActivity;
    private static String nextActivityName;

    // The banner is made and loaded once; each screen moves it into its own layout.
    public static void init(Activity activity) {
        if (adView == null) {
            adView = new AdView(activity.getApplicationContext());
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public static void initInterstitialAd(Context context) {
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                openNextActivity();
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load is retried while fewer than three have failed.
                failedLoadAttempt++;
                if (failedLoadAttempt < 3) {
                    requestNewInterstitial();
                }
            }
        });
    }

    public static void requestNewInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public static boolean shouldDisplayFullAd() {
        return shouldDisplayAd && mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    public static void callActivity(Activity activity, String className) {
        callerActivity = activity;
        nextActivityName = className;
    }

    public static void callActivity(Activity activity, boolean camera) {
        callerActivity = activity;
        nextActivityName = null;
        startCamera = camera;
    }

    private static void openNextActivity() {
        Activity activity = callerActivity;
        callerActivity = null;
        if (activity == null) {
            return;
        }
        if (startCamera) {
            activity.startActivityForResult(new Intent("android.intent.action.CameraActivity"), 0);
        } else if (nextActivityName != null) {
            activity.startActivity(new Intent().setClassName(activity, nextActivityName));
        }
    }
}
