/*
 * Stores FlashOffTime in the "flash" preferences, then builds the main screen and reads its alarms
 * through ShadowAlarmManager. A test fires the alarm by sending its PendingIntent, then idles the
 * main looper so the receiver's work has finished before the LED and views are checked.
 * Host.resetApp runs after every test.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 14: auto-off. */
@RunWith(RobolectricTestRunner.class)
public class AutoOffTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @After
    public void stopStrobe() {
        Host.resetApp();
    }

    private ActivityController<FlashLighMainActivity> start(int offTime) {
        app = Host.device(true);
        // commit writes at once, so the activity built on the next line reads this value.
        app.getSharedPreferences("flash", 0).edit().putInt("FlashOffTime", offTime).commit();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        return Robolectric.buildActivity(FlashLighMainActivity.class).setup();
    }

    private void fireAlarm() throws Exception {
        // The scheduled PendingIntent is sent as the alarm manager would send it when the time
        // comes.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmTurnsTheLedOff() throws Exception {
        start(30);
        // With an off time of 30 the screen comes up with the LED already on.
        assertTrue(Host.ledOn());
        fireAlarm();
        assertFalse(Host.ledOn());
    }

    @Test
    public void alarmStopsARunningStrobe() throws Exception {
        FlashLighMainActivity activity = start(30).get();
        Host.tap(activity.findViewById(R.id.main_img_stob));
        assertTrue(StrobeTest.led(true));
        // The thread is kept before the alarm fires, so the same thread can be checked for having
        // ended.
        Thread strobe = FlashLighMainActivity.thread;

        fireAlarm();

        assertTrue(StrobeTest.ended(strobe));
        assertFalse(Host.ledOn());
        // Stopping the strobe through the alarm also brings back the main flash view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashMain).getVisibility());
    }

    @Test
    public void alarmIsArmedOnlyWithAnOffTimeWhileTheSwitchIsOn() {
        View sw = start(0).get().findViewById(R.id.main_img_flashLight);
        // An off time of 0 arms no alarm.
        assertNull(alarms.getNextScheduledAlarm());

        app.getSharedPreferences("flash", 0).edit().putInt("FlashOffTime", 30).commit();
        sw.performClick();
        // The stored 30 still arms nothing on this click: an alarm appears only on the click after
        // it, and it goes again on the next, so alarms follow the switch.
        assertNull(alarms.getNextScheduledAlarm());
        sw.performClick();
        assertTrue(alarms.getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        sw.performClick();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void afterLeavingTheAppTheAlarmIsCancelledAndItsBroadcastLeavesTheLight() {
        // Pausing cancels the pending alarm.
        start(30).pause();
        assertNull(alarms.getNextScheduledAlarm());

        app.sendBroadcast(new Intent(app, FlashLighMainActivity.offFlashReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast to the receiver after the screen has paused leaves the LED on.
        assertTrue(Host.ledOn());
    }
}
