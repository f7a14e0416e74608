/*
 * Turns orientation-sensor readings into a compass display: each event's azimuth is rounded,
 * written with its side into degreeTextView, and used to rotate arrowView. start registers the
 * listener. stop saves the last heading to the "flash" preferences for a later restore, then
 * unregisters. arrowView and degreeTextView must be set before start, since onSensorChanged uses
 * them without null checks.
 */
package com.lorlalin.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class Compass implements SensorEventListener {

    private static final String TAG = "Compass";
    private Context con = null;
    public ImageView arrowView = null;
    public TextView degreeTextView = null;
    /**
     * Rotation where the arrow currently rests, the negated last azimuth; each animation starts
     * from it.
     */
    public float initialDegree = 0f;
    private SensorManager sensorManager;
    static SharedPreferences sharedPreferences;
    static Editor editor;
    float currentDegree;

    public Compass(Context context) {
        this.con = context;
        sharedPreferences = context.getSharedPreferences("flash", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {

        editor.putFloat("CurrentDegree", currentDegree);
        // -initialDegree equals the last currentDegree once any event has arrived, for example
        // both 90; before any event both are 0.
        editor.putFloat("AzimuthInDegress", -initialDegree);
        editor.commit();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor mySensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // get the angle around the z-axis rotated
        currentDegree = Math.round(event.values[0]);

        // currentDegree holds the rounded int as a float, so 89.6 becomes 90 and prints as "90.0",
        // then the degree_symbol string and "E".
        String side = getSide((int) currentDegree);

        // A reading of 0 is shown as 360.
        if (currentDegree == 0) {
            degreeTextView.setText("360" + con.getString(R.string.degree_symbol) + " " + side);
        } else {
            degreeTextView.setText(currentDegree + con.getString(R.string.degree_symbol) + " " + side);
        }

        // create a rotation animation (reverse turn degree degrees)
        RotateAnimation ra = new RotateAnimation(initialDegree, -currentDegree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        // how long the animation will take place
        ra.setDuration(500);

        // keep the final rotation after the animation ends
        ra.setFillAfter(true);

        // Start the animation
        arrowView.startAnimation(ra);
        // Saved so the next animation starts where this one left the arrow; readings 90 then 100
        // animate 0 to -90, then -90 to -100.
        initialDegree = -currentDegree;
    }

    /**
     * Maps a heading to one of eight sides, for example 300 gives "NW"; 0 to 23 and 338 to 359
     * match no branch and keep the default "N".
     */
    private String getSide(int degree) {
        String side = "N";
        if (degree >= 24 && degree <= 68) {
            side = "NE";
        } else if (degree >= 69 && degree <= 112) {
            side = "E";
        } else if (degree >= 113 && degree <= 157) {
            side = "SE";
        } else if (degree >= 158 && degree <= 202) {
            side = "S";
        } else if (degree >= 203 && degree <= 247) {
            side = "SW";
        } else if (degree >= 248 && degree <= 296) {
            side = "W";
        } else if (degree >= 297 && degree <= 337) {
            side = "NW";
        } else if (degree >= 338 && degree <= 23) {
            side = "N";
        }
        return side;
    }
}
