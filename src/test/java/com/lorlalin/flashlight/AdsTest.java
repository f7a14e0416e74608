/*
 * Builds the main screen under Robolectric and follows the shared banner and the interstitial from
 * AdMobAdView. The checks are these: the one banner is moved into each screen's root and pinned at
 * the bottom; a loaded interstitial holds back the settings screen until the ad closes; an
 * unloaded one lets the compass open at once; failed loads stop after three; and stop and start
 * flip applicationInBackground and reset the ad state. Each check reads the public static fields
 * of AdMobAdView directly.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lorlalin.flashlight.admob.AdMobAdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 21 and 22: ads on every screen, and the app going to and from the background. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void loadedAdShowsBeforeSettingsOpensAndEveryScreenTakesTheBanner() {
        Host.device(true);
        Activity main = Robolectric.buildActivity(FlashLighMainActivity.class).setup().get();
        assertBannerAtBottomOf(main.findViewById(R.id.rapidmainlayout));
        // Marking the interstitial loaded makes shouldDisplayFullAd true, so the settings tap goes
        // through the ad instead of opening the screen.
        AdMobAdView.mInterstitialAd.setLoaded(true);
        Host.tap(main.findViewById(R.id.main_img_setting));
        // Nothing is started yet: the next screen was only remembered through callActivity.
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Lets queued main-thread work up to 200 ms run, after which the settings screen has been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FlashSettingActivity.class.getName(), next.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(FlashSettingActivity.class, next).setup().get();
        assertBannerAtBottomOf(settings.findViewById(R.id.mainLayout));
    }

    @Test
    public void withoutALoadedAdTheCompassOpensAtOnceAndTakesTheBanner() {
        Host.device(true);
        Activity main = Robolectric.buildActivity(FlashLighMainActivity.class).setup().get();
        // setLoaded was never called here, so the ad is not ready and the tap opens the compass
        // directly.
        Host.tap(main.findViewById(R.id.main_img_compass));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), next.getComponent().getClassName());
        Activity compass = Robolectric.buildActivity(CompassActivity.class, next).setup().get();
        assertBannerAtBottomOf(compass.findViewById(R.id.mainLayout));
    }

    @Test
    public void aFailedLoadRetriesWhileUnderThreeAttempts() {
        Host.device(true);
        Robolectric.buildActivity(FlashLighMainActivity.class).setup();
        // Running the queue lets each failed load call onAdFailedToLoad: the count goes 1 and 2,
        // each time asking again, then 3, where no new request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AdMobAdView.failedLoadAttempt);
    }

    @Test
    public void applicationInBackgroundFollowsStopAndStart() {
        Host.device(true);
        FlashLighMainActivity.applicationInBackground = true;
        ActivityController<FlashLighMainActivity> main =
                Robolectric.buildActivity(FlashLighMainActivity.class).setup();
        assertFalse(FlashLighMainActivity.applicationInBackground);
        // Cleared first, so the true seen after stop shows that stopping set it back.
        AdMobAdView.shouldDisplayAd = false;
        main.pause().stop();
        assertTrue(FlashLighMainActivity.applicationInBackground);
        assertTrue(AdMobAdView.shouldDisplayAd);
        // Stopping also resets the failure count, giving a later return to the app three fresh
        // load attempts.
        assertEquals(0, AdMobAdView.failedLoadAttempt);
        main.restart().start().resume();
        assertFalse(FlashLighMainActivity.applicationInBackground);
    }

    private static void assertBannerAtBottomOf(ViewGroup root) {
        // The banner can be moved by posted work, so the looper runs before its parent is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(root, AdMobAdView.adView.getParent());
        ViewGroup.LayoutParams p = AdMobAdView.adView.getLayoutParams();
        // In a RelativeLayout the banner needs the ALIGN_PARENT_BOTTOM rule; in any other root it
        // must be the last child.
        assertTrue(p instanceof RelativeLayout.LayoutParams
                ? ((RelativeLayout.LayoutParams) p).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0
                : root.getChildAt(root.getChildCount() - 1) == AdMobAdView.adView);
    }
}
