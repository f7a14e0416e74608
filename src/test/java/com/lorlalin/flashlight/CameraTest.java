/*
 * Follows the camera button into CameraActivity and back. The lifecycle calls are replayed in the
 * order a device uses: main pauses and stops, the camera screen runs and finishes, then main
 * restarts, receives the result and resumes. The LED must then be off.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 13: the camera button opens the app's camera screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Test
    public void cameraScreenTakesAPictureAndTheTorchStaysOffOnReturn() {
        Application app = Host.device(true);
        ActivityController<FlashLighMainActivity> main =
                Robolectric.buildActivity(FlashLighMainActivity.class).setup();
        Host.tap(main.get().findViewById(R.id.main_img_camera));
        ShadowActivity.IntentForResult started =
                shadowOf(main.get()).getNextStartedActivityForResult();
        // The intent only names an action, so resolving it through the package manager shows that
        // it reaches CameraActivity.
        assertEquals(CameraActivity.class.getName(), app.getPackageManager()
                .resolveActivity(started.intent, 0).activityInfo.name);
        // Main stops as it would under the camera screen, so the two screens do not hold the
        // camera at once.
        main.pause().stop();

        ActivityController<CameraActivity> camera =
                Robolectric.buildActivity(CameraActivity.class, new Intent(started.intent)).setup();
        camera.get().findViewById(R.id.camera_shutter).performClick();
        // One tap must give exactly one file, which holds only while the pictures directory starts
        // empty.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).listFiles().length);
        camera.get().onBackPressed();
        camera.pause();
        Intent result = shadowOf(camera.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        // The extra was set in onCreate, so it is present although the screen left by back.
        assertEquals("Come", result.getStringExtra("CamActivity"));

        // As on a device: the caller starts again, then gets the result, then resumes.
        main.restart();
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_OK, result);
        main.resume();
        camera.stop().destroy();
        // The "Come" result keeps the torch off when the main screen resumes.
        assertFalse(Host.ledOn());
    }
}
