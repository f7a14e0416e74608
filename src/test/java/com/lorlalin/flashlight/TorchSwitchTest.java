/*
 * Robolectric tests for the main screen's torch switch: with a flash LED, without one (the screen
 * light), and while the WidgetFlash value in the flash preferences says the widget holds the
 * flash.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the torch switch. */
@RunWith(RobolectricTestRunner.class)
public class TorchSwitchTest {

    @Test
    public void switchTurnsTheLedOffAndOn() {
        Host.device(true);
        View sw = Robolectric.buildActivity(FlashLighMainActivity.class).setup().get()
                .findViewById(R.id.main_img_flashLight);

        // The first click turns the LED off, so the switch is expected to start on after setup().
        sw.performClick();
        assertFalse(Host.ledOn());
        sw.performClick();
        assertTrue(Host.ledOn());
    }

    @Test
    public void withoutFlashSwitchLightsTheScreenAndATapOnItTurnsItOff() {
        Host.device(false);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        View light = activity.findViewById(R.id.flashView);

        activity.findViewById(R.id.main_img_flashLight).performClick();
        assertEquals(View.VISIBLE, light.getVisibility());
        // A tap on the light itself hides it as GONE, not INVISIBLE.
        light.performClick();
        assertEquals(View.GONE, light.getVisibility());
    }

    @Test
    public void whileTheWidgetHoldsTheFlashSwitchShowsTheBusyAlertAndLeavesTheLed() {
        Host.device(true);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        // Written after setup() with a synchronous commit, so only the click reads it.
        activity.getSharedPreferences("flash", 0).edit().putString("WidgetFlash", "On").commit();

        activity.findViewById(R.id.main_img_flashLight).performClick();

        // The LED stays on from startup, no screen light appears, and an alert dialog shows
        // instead.
        assertTrue(Host.ledOn());
        assertEquals(View.GONE, activity.findViewById(R.id.flashView).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
