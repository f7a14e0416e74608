/*
 * Robolectric tests for the strobe screen, each on a faked device with or without a flash LED.
 * startStrobe picks the device through Host, sets up the main activity and taps the strobe button.
 * The tests then check which screen shows, the LED or screen-light state, and the delays held by
 * StrobeRunner. A separate strobe thread drives the LED, so led() and ended() poll or join with
 * time limits instead of reading once.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lorlalin.flashlight.f_utils.StrobeRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the strobe. */
@RunWith(RobolectricTestRunner.class)
public class StrobeTest {

    /**
     * The delay asserts hold only if the activity drives this same getInstance() object.
     */
    private final StrobeRunner runner = StrobeRunner.getInstance();

    @After
    public void stopStrobe() {
        Host.resetApp();
    }

    private FlashLighMainActivity startStrobe(boolean flash) {
        // Host.device runs before setup() so the chosen device is in place for onCreate through
        // onResume; the activity comes back already on the strobe screen.
        Host.device(flash);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        Host.tap(activity.findViewById(R.id.main_img_stob));
        return activity;
    }

    /** Waits up to 3 s for the strobe thread to set the LED on or off. */
    static boolean led(boolean on) throws InterruptedException {
        // 1500 sleeps of 2 ms make the limit; the loop leaves as soon as the LED matches, and the
        // final re-read decides the result.
        for (int i = 0; i < 1500 && Host.ledOn() != on; i++) {
            Thread.sleep(2);
        }
        return Host.ledOn() == on;
    }

    /** Waits up to 2 s for the strobe thread to end. */
    static boolean ended(Thread strobe) throws InterruptedException {
        strobe.join(2000);
        return !strobe.isAlive();
    }

    private static void drag(View bar, float fromY, float toY) {
        // A down, move and up at x 0 with all times 0; y is in the bar's own coordinates because
        // the events go straight to its dispatchTouchEvent.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, fromY, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, toY, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, toY, 0));
    }

    @Test
    public void strobeScreenStrobesTheLedAtTheSeekBarRateAndBackReturns() throws Exception {
        FlashLighMainActivity activity = startStrobe(true);
        View main = activity.findViewById(R.id.flashMain);
        View strobe = activity.findViewById(R.id.strobMain);
        assertEquals(View.VISIBLE, strobe.getVisibility());
        assertEquals(View.GONE, main.getVisibility());
        assertTrue(led(true));
        assertTrue(led(false));
        assertTrue(led(true));
        // 10 Hz is a 100 ms cycle, split evenly into 50 ms on.
        assertEquals(50, runner.delayOn, 0.01); // seek 19: 10 Hz

        Host.tap(activity.findViewById(R.id.main_img_back));
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.GONE, strobe.getVisibility());
    }

    @Test
    public void draggingTheSeekBarSetsTheRateAndAStoppedStrobeLeavesTheLedOff() throws Exception {
        View bar = startStrobe(true).findViewById(R.id.vertical_Seekbar);
        // Idling runs pending main-looper work, layout included, before the height is read.
        shadowOf(Looper.getMainLooper()).idle();
        int height = bar.getHeight();

        drag(bar, height / 2f, 0); // top: seek 20, 11 Hz
        // 1000 ms / 11 / 2 ≈ 45.45 ms for each half of the cycle.
        assertEquals(45.45, runner.delayOn, 0.01);
        assertEquals(45.45, runner.delayOff, 0.01);
        drag(bar, height / 2f, height); // bottom: seek 0, 0.1 Hz
        assertFalse(Thread.currentThread().isInterrupted());
        // 0.1 Hz is a 10000 ms cycle, so 5000 ms on and 5000 ms off.
        assertEquals(5000, runner.delayOn, 0.01);
        assertEquals(5000, runner.delayOff, 0.01);

        assertTrue(led(true));
        // The thread is taken before interruptThread so ended() can still join it; the last check
        // shows the LED left off even when stopped inside its 5 s on phase.
        Thread strobe = FlashLighMainActivity.thread;
        FlashLighMainActivity.interruptThread();
        assertTrue(ended(strobe));
        assertFalse(Host.ledOn());
    }

    @Test
    public void withoutFlashTheScreenLightStrobesOnATimer() throws Exception {
        View light = startStrobe(false).findViewById(R.id.flashView);
        boolean on = false;
        boolean off = false;
        for (int i = 0; i < 1500 && !(on && off); i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
            on |= light.getVisibility() == View.VISIBLE;
            off |= light.getVisibility() == View.INVISIBLE;
        }
        assertTrue(on && off);
    }
}
