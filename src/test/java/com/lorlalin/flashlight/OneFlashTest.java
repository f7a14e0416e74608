package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Job 3: one flash. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OneFlashTest.FlashModes.class)
public class OneFlashTest {

    /** The camera's shadow, noting each flash mode set on the camera. */
    @Implements(Camera.class)
    public static class FlashModes extends ShadowCamera {
        static final List<String> set = new ArrayList<>();

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            set.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }
    }

    static void tap(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void oneFlashTurnsTheLitLedOffThenFlashesItOnceAndOff() {
        Host.device(true);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        FlashModes.set.clear();

        tap(activity.findViewById(R.id.main_img_oneClick));

        assertEquals(Arrays.asList("off", "torch", "off"), FlashModes.set);
        assertFalse(Host.ledOn());
    }

    @Test
    public void withoutFlashOneFlashFadesTheScreenLightOut() {
        Host.device(false);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        View light = activity.findViewById(R.id.flashView);

        tap(activity.findViewById(R.id.main_img_oneClick));

        assertEquals(View.GONE, light.getVisibility());
        assertEquals(500, light.getAnimation().getDuration());
    }
}
