/*
 * Taps the one-flash button with and without a flash. With the LED lit, the Led log must read off,
 * torch, off and the LED must end dark. Without a flash, the screen-light view must end gone with
 * a 500 ms animation.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.Camera;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: one flash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Led.class)
public class OneFlashTest {

    @Test
    public void oneFlashTurnsTheLitLedOffThenFlashesItOnceAndOff() {
        Host.device(true);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        // The log is cleared after setup so the start-up torch entries are dropped and only the
        // tap's modes remain.
        Host.Led.log.clear();

        Host.tap(activity.findViewById(R.id.main_img_oneClick));

        assertEquals(Arrays.asList("off", "torch", "off"), Host.Led.log);
        assertFalse(Host.ledOn());
    }

    @Test
    public void withoutFlashOneFlashFadesTheScreenLightOut() {
        Host.device(false);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        View light = activity.findViewById(R.id.flashView);

        Host.tap(activity.findViewById(R.id.main_img_oneClick));

        // The view is already GONE while its fade animation is still attached, so both can be
        // checked right after the tap.
        assertEquals(View.GONE, light.getVisibility());
        assertEquals(500, light.getAnimation().getDuration());
    }
}
