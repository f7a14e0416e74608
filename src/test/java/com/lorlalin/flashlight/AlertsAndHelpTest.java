/*
 * Covers the permission requests, the busy-camera alert and the first-run help on the main and
 * settings screens. A permission request is read back as the ACTION_REQUEST_PERMISSIONS intent the
 * activity starts, with the names in its extra. Dialogs come from ShadowAlertDialog, and click
 * idles the main looper after each button so the handler's work has run. Help overlays are closed
 * through their buttons, and their fade is then run task by task. Tests with Host.Led.class as a
 * shadow switch Host.Led.busy to control whether the camera can be had.
 */
package com.lorlalin.flashlight;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.lorlalin.flashlight.MainButtonsTest.main;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimationHandler;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 18, 19, 20: permission requests, the busy-camera alert, the first-run help. */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndHelpTest {

    @Test
    public void torchAsksForAMissingCameraThenOffersTheAppSettings() {
        var app = Host.device(true);
        var a = main();
        // Denied after the screen is built, so the first torch tap is where the request happens.
        shadowOf(app).denyPermissions(CAMERA);
        View torch = a.findViewById(R.id.main_img_flashLight);

        torch.performClick();
        assertArrayEquals(new String[] {CAMERA}, requested(a));
        // The first request went unanswered and CAMERA is still denied, so this second tap gets
        // the settings dialog instead of another request.
        torch.performClick();
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.permission_SETTINGS), shadowOf(dialog).getMessage().toString());
        assertEquals("Dashboard", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button, not the one labelled Dashboard, opens the app's details page in
        // system settings.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        var details = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.lorlalin.flashlight", details.getDataString());
    }

    @Test
    public void startRequestsAllWhenAllAreMissingExplainsThoseWithARationaleElseWaits() {
        var app = Host.device(false);
        shadowOf(app).denyPermissions(Host.PERMISSIONS);
        // When all of them are missing, every permission is asked for in one request, with no
        // rationale dialog before it.
        assertArrayEquals(Host.PERMISSIONS, requested(main()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        // Only CAMERA has a rationale, yet the dialog lists both still-missing permissions;
        // getRationalText has already removed the trailing " , " from the joined labels.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        var a = main();
        var rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs these permissions to work: Camera , Location",
                shadowOf(rationale).getMessage().toString());
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        // Accepting the rationale asks for just the two permissions still missing.
        assertArrayEquals(new String[] {CAMERA, ACCESS_FINE_LOCATION}, requested(a));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        // With permissions missing but no rationale due, the screen starts nothing and waits.
        assertNull(shadowOf(main()).getNextStartedActivity());
    }

    @Test
    public void settingsScreenSendsBackToTheMainScreenWhileAPermissionIsMissing() {
        var app = Host.device(true);
        var c = Robolectric.buildActivity(FlashSettingActivity.class).setup();
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        // The denial comes after setup, so the check runs on resume; that sends the user to the
        // main screen and finishes settings.
        c.pause().resume();
        assertEquals(FlashLighMainActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.get().isFinishing());
    }

    @Test
    @Config(shadows = Host.Led.class)
    public void torchOnABusyCameraGivesTheRetryAlertWhoseRetryGetsTheCamera() {
        Host.device(true);
        // The camera is made busy before the main screen is built, so the torch tap cannot get it.
        Host.Led.busy = true;
        View torch = main().findViewById(R.id.main_img_flashLight);

        torch.performClick();
        var alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Camera unavailable", shadowOf(alert).getTitle().toString());
        assertEquals("Retry", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // With the camera still busy, Retry brings the alert back.
        click(alert, AlertDialog.BUTTON_NEUTRAL);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        Host.Led.busy = false;
        // This Retry runs with the camera free; the torch tap after it must light the LED.
        click(alert, AlertDialog.BUTTON_NEUTRAL);
        torch.performClick();
        assertTrue(Host.ledOn());
    }

    @Test
    @Config(shadows = Host.Led.class)
    public void busyCameraWithoutTheCameraPermissionShowsNoAlert() {
        shadowOf(Host.device(true)).denyPermissions(CAMERA);
        Host.Led.busy = true;
        // Even with the camera busy, no alert appears while CAMERA is denied.
        main();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstStartShowsHelpOnSettingsThenOnCompassAndALaterStartNone() {
        var app = Host.device(true);
        var a = main();
        var first = a.sv;
        assertTrue(first.isShowing());
        assertOn(a.findViewById(R.id.main_img_setting), first);
        // Showing the first help step stores 1 under IsSettingHelpShow.
        assertEquals(1, app.getSharedPreferences("flash", 0).getInt("IsSettingHelpShow", 0));

        // custom_button2 moves the help from the settings icon on to the compass icon.
        hide(first, R.id.custom_button2);
        var second = a.sv;
        assertTrue(second.isShowing());
        assertOn(a.findViewById(R.id.main_img_compass), second);
        hide(second, R.id.custom_button);
        assertFalse(second.isShowing());
        // No animation is left running after the last fade.
        assertEquals(0, AnimationHandler.getAnimationCount());
        // A later main screen, with the step count stored, shows no help.
        assertNull(main().sv);
    }

    @Test
    public void noHelpWithoutAFlashAndNoCompassStepWithoutTheCompassFeature() {
        var app = Host.device(false);
        assertNull(main().sv);
        // No help shown means nothing is stored, so the count stays 0.
        assertEquals(0, app.getSharedPreferences("flash", 0).getInt("IsSettingHelpShow", 0));

        Host.device(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, false);
        var a = main();
        var only = a.sv;
        hide(only, R.id.custom_button);
        // Without the compass feature there is no second step: closing the only one leaves the
        // same overlay, now hidden.
        assertSame(only, a.sv);
        assertFalse(only.isShowing());
        assertEquals(0, AnimationHandler.getAnimationCount());
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's permission screen, started by TedPermission's fragment. */
    private static String[] requested(Activity a) {
        var request = shadowOf(a).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // These are the permission names in the order they were passed to the request.
        return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** Runs the fade-out in steps: an endless one must not hang. */
    private static void hide(ShowcaseView help, int button) {
        help.findViewById(button).performClick();
        // A fixed count of 300 tasks bounds the run, whereas idle() would never return if the fade
        // kept rescheduling itself.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static void assertOn(View target, ShowcaseView help) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The highlight must sit at the target's centre in window coordinates: a 100 by 80 view at
        // (20, 40) gives (70, 80).
        assertEquals(at[0] + target.getWidth() / 2, help.getShowcaseX());
        assertEquals(at[1] + target.getHeight() / 2, help.getShowcaseY());
    }
}
