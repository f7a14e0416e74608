/*
 * Shared fixture for these tests: it sets up Robolectric's emulated device and puts the app's
 * static fields back to their start values, so each test begins like a fresh launch. device()
 * grants the permissions, declares the camera, flash and compass features, registers sensors,
 * gives the click sound a known length and posts a battery level, then calls resetApp last. The
 * Led shadow is active only in tests that list it in @Config. It appends flash modes and releases
 * to one static log that those tests clear and compare. ledOn() reads the camera held in
 * CommonActivity's static field.
 */
package com.lorlalin.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;

import com.lorlalin.flashlight.admob.AdMobAdView;
import com.lorlalin.flashlight.f_utils.StrobeRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part under Robolectric: the device's features, permissions, sensors, the click
 * sound and the battery, and the app's static state back as at a fresh start.
 */
final class Host {

    /**
     * All four are granted together, so every runtime permission check the app makes for them
     * passes.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION};

    static Application device(boolean flash) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Only the flash feature varies: callers pass false to reach the screen-light paths
        // instead of the LED.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        // The accelerometer registered here is the sensor ShakeTest looks up and sends its events
        // for.
        for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION,
                Sensor.TYPE_ACCELEROMETER}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // Media info of 40 ms duration and no preparation delay lets the shadow player prepare
        // this click resource and reach PLAYBACK_COMPLETED, which the screen tests assert.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + app.getPackageName() + "/" + R.raw.light_switch_off),
                new ShadowMediaPlayer.MediaInfo(40, 0));
        // Because the broadcast is sticky, a later receiver registration for battery changes gets
        // this 80 of 100 straight away, which is 80 percent; MainButtonsTest posts other levels
        // over it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        resetApp();
        return app;
    }

    /** Robolectric keeps the app's classes from test to test: their statics start over here. */
    static void resetApp() {
        FlashLighMainActivity.interruptThread();
        StrobeRunner.getInstance().delayOn = 50;
        StrobeRunner.getInstance().delayOff = 50;
        FlashLighMainActivity.cancelAlarm();
        Led.busy = false;
        CommonActivity.camera = null;
        CommonActivity.context = null;
        CommonActivity.isFlashOn = false;
        CommonActivity.hasFlash = false;
        CommonActivity.cameraState = 1;
        CommonActivity.cameraAlreadyRelease = false;
        CommonActivity.alertAlreadyShowing = false;
        CommonActivity.alertDialog = null;
        CommonActivity.manager = null;
        FlashLighMainActivity.strobState = 0;
        FlashLighMainActivity.sosState = 0;
        FlashLighMainActivity.strobOnOff = 1;
        FlashLighMainActivity.shakeOff = true;
        FlashLighMainActivity.isAppOpen = 1;
        FlashLighMainActivity.isMainOpen = 0;
        FlashLighMainActivity.settingsActivity = false;
        FlashLighMainActivity.requiredAnyPermission = false;
        // The timer is cancelled before its field is nulled, so a timer from an earlier test stops
        // instead of firing into the next one.
        if (FlashLighMainActivity.timerSOS != null) {
            FlashLighMainActivity.timerSOS.cancel();
        }
        FlashLighMainActivity.timerSOS = null;
        if (FlashLighMainActivity.commonTimer != null) {
            FlashLighMainActivity.commonTimer.cancel();
        }
        FlashLighMainActivity.commonTimer = null;
        AdMobAdView.adView = null;
        AdMobAdView.mInterstitialAd = null;
        AdMobAdView.shouldDisplayAd = true;
        AdMobAdView.failedLoadAttempt = 0;
        AdMobAdView.startCamera = false;
        // These two fields are set by name through reflection, so renaming either one breaks this
        // reset when it runs, not when it compiles.
        ReflectionHelpers.setStaticField(MyWidgetIntentReceiver.class, "isLightOn", false);
        ReflectionHelpers.setStaticField(MyWidgetIntentReceiver.class, "camera", null);
    }

    /** A finger's tap: down, then up. */
    static void tap(View view) {
        // Both events use time 0 and point 0,0. Going through dispatchTouchEvent reaches touch
        // listeners, which performClick would not call.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The camera, noting every flash mode set on it and its release; a busy one won't open. */
    @Implements(Camera.class)
    public static class Led extends ShadowCamera {
        /**
         * Copy-on-write lets the test thread read and clear the log while the app's other threads
         * append to it, as in the call-blink tests that poll it.
         */
        static final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a value the test thread sets is seen by a camera open running on another
         * thread.
         */
        static volatile boolean busy;

        @Implementation
        protected static Camera open() {
            // Stands for a camera held elsewhere: the app's open call gets a runtime exception it
            // has to survive.
            if (busy) {
                throw new RuntimeException("busy");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected void setParameters(Camera.Parameters params) {
            super.setParameters(params);
            // Each setParameters call adds one entry after the superclass stores the parameters,
            // so one blink shows up as "torch" then "off".
            log.add(params.getFlashMode());
        }

        @Implementation
        protected void release() {
            super.release();
            // Release goes into the same log, so a test can check it comes after the last mode
            // change.
            log.add("release");
        }
    }

    /** The LED is lit: the held camera is in torch mode. */
    static boolean ledOn() {
        // Lit needs three things at once: a held camera, a running preview and torch flash mode.
        // If any one is missing, the LED reads as off.
        Camera camera = CommonActivity.camera;
        return camera != null && shadowOf(camera).isPreviewing()
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }
}
