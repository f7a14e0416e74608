/*
 * Sends made-up accelerometer events to the listeners the main activity registers once the shake
 * button is tapped. It checks that each shake toggles the LED, or the screen light when there is
 * no flash, and that a second tap stops detection. The time field carries over between shake()
 * calls, so timestamps keep rising from one shake to the next.
 */
package com.lorlalin.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** Job 6: shake. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    private SensorManager sensors;
    /**
     * Event timestamps in nanoseconds. The value only grows, so the second shake always comes
     * after the first.
     */
    private long time;

    private FlashLighMainActivity start(boolean flash) {
        sensors = (SensorManager) Host.device(flash).getSystemService(Application.SENSOR_SERVICE);
        return Robolectric.buildActivity(FlashLighMainActivity.class).setup().get();
    }

    /** Six strong accelerations 50 ms apart: 250 ms of them is a shake to seismic. */
    private void shake() {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Each step adds 50,000,000 ns, so the six events span 0 to 250 ms.
        for (int i = 0; i < 6; i++, time += 50_000_000L) {
            // Each event has 20 on the x axis and 0 on the other two.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {20, 0, 0})
                    .setTimestamp(time).build());
        }
    }

    @Test
    public void shakeTogglesTheLed() {
        // After the tap the LED is off, so the first shake has to turn it on.
        start(true).findViewById(R.id.main_img_shack).performClick();
        assertFalse(Host.ledOn());

        shake();
        assertTrue(Host.ledOn());
        shake();
        assertFalse(Host.ledOn());
    }

    @Test
    public void withoutFlashShakeTogglesTheScreenLight() {
        FlashLighMainActivity activity = start(false);
        View light = activity.findViewById(R.id.flashView);
        activity.findViewById(R.id.main_img_shack).performClick();

        shake();
        assertEquals(View.VISIBLE, light.getVisibility());
        shake();
        assertEquals(View.GONE, light.getVisibility());
    }

    @Test
    public void aSecondTapStopsShakeDetection() {
        View button = start(true).findViewById(R.id.main_img_shack);
        button.performClick();
        // The second click turns detection off again, so the shake that follows must leave the LED
        // dark.
        button.performClick();

        shake();
        assertFalse(Host.ledOn());
    }
}
