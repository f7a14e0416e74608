/*
 * Screen hosting the Compass: it wires Compass to its arrow and text views and toggles a heading
 * lock stored as "SencorLock". After resuming it places the shared AdMob banner at the bottom.
 * While locked the sensor stays off, and onResume redraws the heading saved by Compass.stop.
 * Leaving through back, or returning from the background, schedules a broadcast to
 * FlashLighMainActivity.offFlashReceiver after the "FlashOffTime" seconds in preferences, when
 * that value is nonzero.
 */
package com.lorlalin.flashlight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlalin.flashlight.admob.AdMobAdView;

public class CompassActivity extends CommonActivity {

    private static final String TAG = "CompassActivity";
    private Compass compass;
    /**
     * Set to 1 once startAlarm schedules an alarm; the back paths schedule one only while it is
     * still 0.
     */
    public int isStartAlarm = 0;

    public ImageButton lockOnOffButton, backButton;
    private RelativeLayout rapidMain, bottomLayout;

    /**
     * Hide CommonActivity's static fields of the same names; both refer to the "flash" preferences
     * file.
     */
    static SharedPreferences sharedPreferences;
    static Editor editor;

    public static PendingIntent pendingIntent;
    public static AlarmManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_activity);

        sharedPreferences = getSharedPreferences("flash", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        compass = new Compass(this);
        compass.arrowView = (ImageView) findViewById(R.id.img_compass);
        compass.degreeTextView = (TextView) findViewById(R.id.degreeView);
        rapidMain = (RelativeLayout) findViewById(R.id.mainLayout);

        bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
        // Bottom bar is 50 baseline pixels scaled, for example 200 px on a 1920-pixel-high screen.
        bottomLayout.getLayoutParams().height = (int) (50 * scalingFactorY);

        backButton = (ImageButton) findViewById(R.id.main_img_back);
        lockOnOffButton = (ImageButton) findViewById(R.id.img_Lock);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlashLighMainActivity.isAppOpen = 1;
                if (!FlashLighMainActivity.isFlashOn && isStartAlarm == 0) {
                    startAlarm();
                }
                finish();
            }
        });

        lockOnOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // lock off
                if (sharedPreferences.getInt("SencorLock", 0) == 0) {
                    // "SencorLock" 0 means unlocked. Locking shows lock_but_on and stops the
                    // compass, whose stop saves the heading that onResume restores.
                    lockOnOffButton.setImageResource(R.drawable.lock_but_on);
                    editor.putInt("SencorLock", 1);
                    compass.stop();
                } else {
                    lockOnOffButton.setImageResource(R.drawable.lock_but_off);
                    editor.putInt("SencorLock", 0);
                    compass.start();
                }
                editor.commit();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 0 marks the app as backgrounded; onResume checks it to reschedule the alarm.
        FlashLighMainActivity.isAppOpen = 0;
        compass.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True after this activity's onPause set 0: cancelAlarm runs before a new alarm is
        // scheduled from now.
        if (FlashLighMainActivity.isAppOpen == 0) {
            FlashLighMainActivity.isAppOpen = 1;
            FlashLighMainActivity.cancelAlarm();
            startAlarm();
        }

        // The ad view is moved in after 200 ms. It is detached from any previous parent first,
        // since a view can have only one parent; the catch covers it already being in this layout.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (AdMobAdView.adView != null) {
                    if (AdMobAdView.adView.getParent() != null) {
                        ((ViewGroup) AdMobAdView.adView.getParent())
                                .removeView(AdMobAdView.adView);
                    }
                    try {
                        rapidMain.addView(AdMobAdView.adView, adParams);
                    } catch (Exception e) {
                        // already added to group (parent container)
                    }
                }
            }
        }, 200);

        if (sharedPreferences.getInt("SencorLock", 0) == 0) {
            lockOnOffButton.setImageResource(R.drawable.lock_but_off);
            compass.start();
        } else {
            lockOnOffButton.setImageResource(R.drawable.lock_but_on);
            float currentDegree = sharedPreferences.getFloat("CurrentDegree",
                    0f);
            float azimuthDegrees = sharedPreferences
                    .getFloat("AzimuthInDegress", 0f);

            // After a locked stop both saved values are equal, for example 90 and 90. The
            // animation then runs from -90 to -90, and fillAfter keeps the arrow at the saved
            // heading. A saved 0 in either value skips the restore.
            if (currentDegree != 0f && azimuthDegrees != 0f) {
                int degree = (int) azimuthDegrees;
                String side = getSide(degree);

                // As in Compass, 0 is shown as 360; this text uses the int, so 90 prints as "90",
                // not "90.0".
                if (degree == 0) {
                    compass.degreeTextView.setText("360" + getString(R.string.degree_symbol) + " "
                            + side);
                } else {
                    compass.degreeTextView.setText(degree + getString(R.string.degree_symbol) + " "
                            + side);
                }

                RotateAnimation rotateAnimation = new RotateAnimation(
                        (int) -currentDegree, (int) -azimuthDegrees,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(500);
                rotateAnimation.setRepeatCount(0);
                rotateAnimation.setFillAfter(true);

                compass.arrowView.startAnimation(rotateAnimation);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "stop compass");
        // stop also runs in onPause; calling it again saves the same values again.
        compass.stop();
    }

    @Override
    public void onBackPressed() {
        FlashLighMainActivity.isAppOpen = 1;
        if (!FlashLighMainActivity.isFlashOn && isStartAlarm == 0) {
            startAlarm();
        }
        finish();
    }

    /**
     * Same ranges as Compass.getSide, so the restored side matches the live one.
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

    public void startAlarm() {
        // Stored in seconds, and 0 means no auto-off alarm; 30 gives now plus 30000 ms. The
        // product is computed in int, so values above 2147483 wrap.
        int timeAlarm = sharedPreferences.getInt("FlashOffTime", 0);
        if (timeAlarm != 0) {
            isStartAlarm = 1;
            // Request code 0 and flags 0 return the existing PendingIntent for the same receiver
            // intent, so a new alarm replaces any earlier one set with it.
            pendingIntent = PendingIntent
                    .getBroadcast(
                            this,
                            0,
                            new Intent(this,
                                    FlashLighMainActivity.offFlashReceiver.class),
                            0);
            manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Before KitKat, set fires at the given time; from KitKat on it may be deferred, so
            // setExact is used.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                        + timeAlarm * 1000, pendingIntent);
            } else {
                manager.setExact(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + timeAlarm * 1000,
                        pendingIntent);
            }
        }
    }
}
