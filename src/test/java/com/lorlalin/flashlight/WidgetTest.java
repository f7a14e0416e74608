/*
 * Robolectric test of the home-screen widget on a flash device. The HomeScreen shadow replaces
 * Robolectric's AppWidgetManager shadow for this class. The test creates one widget for
 * MyWidgetProvider and clicks its button twice. After each click it checks the camera in
 * MyWidgetIntentReceiver's static field, the button image and the wake lock. It then lights the
 * torch from the main activity, moves to CompassActivity and checks that the widget and the
 * preferences follow.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 17: the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

    /** The home screen: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // A provider-wide update goes to every id getAppWidgetIds reports for that provider;
            // with no widgets the array is empty and nothing is updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Set by the test before any helper uses them.
     */
    private Application app;
    private int widget;

    @Test
    public void widgetTogglesTheLedAndFollowsTheAppsLight() {
        app = Host.device(true);
        SharedPreferences prefs = app.getSharedPreferences("flash", 0);
        prefs.edit().putString("AppFlash", "Off").commit();
        widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(MyWidgetProvider.class, R.layout.widget_demo);

        click();
        // Fetched once so the second click's release is checked on the same camera object.
        Camera camera = ReflectionHelpers.getStaticField(MyWidgetIntentReceiver.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.camera_but_on, picture());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        click();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.drawable.camera_but_off, picture());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The app lights the torch and leaves for another of its screens.
        ActivityController<FlashLighMainActivity> main =
                Robolectric.buildActivity(FlashLighMainActivity.class).setup();
        assertTrue(Host.ledOn());
        // Pause, set up the next activity, then stop follows the order Android uses when one
        // activity replaces another; the idle then runs the work those steps posted.
        main.pause();
        Robolectric.buildActivity(CompassActivity.class).setup();
        main.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.camera_but_on, picture());
        assertEquals("No", prefs.getString("ComeFromFlash", null));
        assertNull(ReflectionHelpers.getStaticField(MyWidgetIntentReceiver.class, "camera"));
    }

    private void click() {
        // Idling after the click runs what the click posts to the main looper before any
        // assertion.
        view().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ImageButton view() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                .findViewById(R.id.widget_button);
    }

    private int picture() {
        // The resource id the drawable was created from, compared with R.drawable ids.
        return shadowOf(view().getDrawable()).getCreatedFromResId();
    }
}
