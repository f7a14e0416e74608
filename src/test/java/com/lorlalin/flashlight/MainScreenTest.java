/*
 * Checks what opening the main activity does at once: the LED is lit, the start click plays to
 * completion, and an auto-off alarm is set from the stored off time. It also checks that leaving
 * and coming back with the torch on keeps the newest wake lock held and the first one released.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Job 1: the launcher opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startTurnsTheLedOnClicksAndArmsTheAutoOffAlarm() {
        Application app = Host.device(true);
        // The assertion below treats FlashOffTime 30 as at most 30000 ms ahead.
        app.getSharedPreferences("flash", 0).edit().putInt("FlashOffTime", 30).commit();

        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();

        assertTrue(Host.ledOn());
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(activity.mp).getState());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's pending intent has to target the activity's nested offFlashReceiver class.
        assertEquals(FlashLighMainActivity.offFlashReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Only an upper bound is checked: the alarm was set before this line reads the clock, so
        // the gap can only be 30000 ms or less.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 30000);
    }

    @Test
    public void returningWithTheTorchOnKeepsOneWakeLock() {
        Host.device(true);
        ActivityController<FlashLighMainActivity> main =
                Robolectric.buildActivity(FlashLighMainActivity.class).setup();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();

        // A full stop and restart cycle, as when the user leaves the screen and comes back to it.
        main.pause().stop().restart().start().resume();
        assertTrue(Host.ledOn());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The first lock being released shows that returning replaced it rather than holding a
        // second one next to it.
        assertFalse(first.isHeld());
    }
}
