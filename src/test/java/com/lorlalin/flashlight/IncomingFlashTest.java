/*
 * Checks how phone-state and SMS broadcasts make the LED blink, with the Led shadow logging every
 * flash mode and release. Each helper sends a broadcast and idles the main looper so the receivers
 * run. An SMS blink is fully logged by the end of that idle, but a call keeps blinking afterwards,
 * so the call tests poll or sleep on the shared log. Preferences in the "flash" file switch
 * blinking off per ringer mode or per event. hangUp puts those settings back and ends any ringing
 * before the next test.
 */
package com.lorlalin.flashlight;

import static android.content.pm.PackageManager.FEATURE_CAMERA_FLASH;
import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.telephony.TelephonyManager.EXTRA_STATE;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 15 and 16: call and SMS broadcasts blink the LED. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Led.class)
public class IncomingFlashTest {

    private Application app;

    @Before
    public void setUp() {
        app = Host.device(true);
        Host.Led.log.clear();
    }

    /** Ends any call's Scan thread and frees its camera. */
    @After
    public void hangUp() {
        // Preferences, flash feature and ringer go back to their defaults before the idle state is
        // sent, in case a test ended with a switch off or no flash.
        app.getSharedPreferences("flash", 0).edit().clear().commit();
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA_FLASH, true);
        ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(RINGER_MODE_NORMAL);
        call(EXTRA_STATE_IDLE);
    }

    @Test
    public void ringingBlinksUntilAnsweredOrEndedAndFreesTheCamera() throws Exception {
        // Both ways a ringing call can end are tried, each on a freshly cleared log: answered
        // (off-hook) and hung up (idle).
        for (String end : new String[] {EXTRA_STATE_OFFHOOK, EXTRA_STATE_IDLE}) {
            Host.Led.log.clear();
            call(EXTRA_STATE_RINGING);
            assertTrue(blinked());
            call(end);
            // The blinking stops off the main thread, so 150 ms gives it time to release the
            // camera before the last log entry is read.
            Thread.sleep(150);
            assertEquals("release", Host.Led.log.get(Host.Led.log.size() - 1));
        }
    }

    @Test
    public void aCallWhileTheCameraIsBusyLeavesTheNextCallBlinking() throws Exception {
        // While the camera is busy, the first ringing call's open throws; the test then checks
        // that this failure does not stop the next call from blinking.
        Host.Led.busy = true;
        call(EXTRA_STATE_RINGING);
        call(EXTRA_STATE_IDLE);
        Host.Led.busy = false;
        call(EXTRA_STATE_RINGING);
        assertTrue(blinked());
    }

    /** Waits up to 5 s for the LED to go to torch and off. */
    private static boolean blinked() throws InterruptedException {
        // Polling stops as soon as both entries are present, in any order or count. The return
        // repeats the check, so a timeout gives false instead of throwing.
        for (int i = 0; i < 1000 && !Host.Led.log.containsAll(asList("torch", "off")); i++) {
            Thread.sleep(5);
        }
        return Host.Led.log.containsAll(asList("torch", "off"));
    }

    @Test
    public void smsBlinksThreeTimesThenFreesTheCamera() {
        sms();
        // The list must match exactly: three on/off pairs and then one release, all logged by the
        // time the looper goes idle.
        assertEquals(asList("torch", "off", "torch", "off", "torch", "off", "release"), Host.Led.log);
    }

    @Test
    public void aSwitchOffForTheRingerModeOrNoFlashKeepsCallAndSmsDark() {
        SharedPreferences prefs = app.getSharedPreferences("flash", 0);
        String[] modes = {"SilentMode", "VibrateMode", "NormalMode"}; // ringer modes 0, 1, 2
        // Each pass turns off only the switch for the current ringer mode and sets that mode, so a
        // call and an SMS must stay dark in all three modes.
        for (int mode = 0; mode < 3; mode++) {
            prefs.edit().clear().putString(modes[mode], "Off").commit();
            ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).setRingerMode(mode);
            call(EXTRA_STATE_RINGING);
            sms();
        }
        // Next each event switch is tried alone, with the ringer left in normal mode from the last
        // pass.
        prefs.edit().clear().putString("InComningCallFlash", "Off").commit();
        call(EXTRA_STATE_RINGING);
        prefs.edit().clear().putString("InComningSmsFlash", "Off").commit();
        sms();
        prefs.edit().clear().commit();
        // Last, no switch is off, but the device reports no flash.
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_CAMERA_FLASH, false);
        call(EXTRA_STATE_RINGING);
        sms();
        assertFalse(IncomingCall.isBlink);
        // The log is never cleared inside this test, so one empty check here covers every case
        // above.
        assertTrue(Host.Led.log.isEmpty());
    }

    private void call(String state) {
        // Only the EXTRA_STATE string is set on the intent, and the idle afterwards runs the
        // receiver's main-thread work.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sms() {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
