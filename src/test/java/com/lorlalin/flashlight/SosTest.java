/*
 * Starts SOS, advances through the timer's ticks by watching sosCount and idling the main looper,
 * and checks the LED at chosen ticks. A second tap must then null the static timer and leave the
 * LED dark.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 5: SOS on the LED. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    @Test
    public void sosBlinksShortThenLongAndASecondTapStopsIt() throws InterruptedException {
        Host.device(true);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();

        activity.findViewById(R.id.main_img_sos).performClick();
        // The pattern is checked only at these points: off at ticks 2 and 3, lit at tick 5.
        waitForTick(2);
        assertFalse(Host.ledOn());
        waitForTick(3);
        assertFalse(Host.ledOn());
        waitForTick(5);
        assertTrue(Host.ledOn());

        activity.findViewById(R.id.main_img_sos).performClick();
        // The second tap has to clear the static timer field as well as turning the LED off.
        assertNull(FlashLighMainActivity.timerSOS);
        assertFalse(Host.ledOn());
    }

    /** Runs the timer's ticks on the main thread until sosCount has reached count. */
    private static void waitForTick(int count) throws InterruptedException {
        // After 5 s of wall time the loop gives up without failing; the assertion that follows is
        // what catches a count that stopped moving.
        long end = System.currentTimeMillis() + 5000;
        while (FlashLighMainActivity.sosCount < count && System.currentTimeMillis() < end) {
            // Sleeping lets the timer advance sosCount; idling then runs whatever it posted to the
            // main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
