/*
 * Drives CompassActivity with fake orientation events and FlashSettingActivity through item clicks
 * on its list. The compass checks cover the heading text, the arrow animation, the lock and its
 * stored values, and the sector bounds. Live headings show one decimal; locked ones are read from
 * preferences and show whole degrees. The settings checks cover the row layout, each switch's
 * stored value, the off-time picker, and the about and rate rows. Rows are scrolled into sight and
 * laid out before use, because the list only holds views for visible rows.
 */
package com.lorlalin.flashlight;

import static com.lorlalin.flashlight.MainButtonsTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10, 11: the compass and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class CompassAndSettingsTest {

    @Test
    public void compassShowsTheHeadingTurnsTheArrowLockKeepsItAndBackReturns() {
        Host.device(true);
        var main = main();
        Host.tap(main.findViewById(R.id.main_img_compass));
        var intent = shadowOf(main).getNextStartedActivity();
        var c = Robolectric.buildActivity(CompassActivity.class, intent).setup();

        turn(90);
        // An azimuth of 90 reads as east.
        assertEquals("90.0\u00b0 E", heading(c.get()));
        assertEquals(-90f, (float) ReflectionHelpers.getField(
                c.get().findViewById(R.id.img_compass).getAnimation(), "mToDegrees"), 0f);
        c.get().findViewById(R.id.img_Lock).performClick();
        turn(180);
        // Once locked, a turn to 180 leaves the shown heading at 90.
        assertEquals("90.0\u00b0 E", heading(c.get()));
        c.pause().stop();
        var again = Robolectric.buildActivity(CompassActivity.class, intent).setup().get();
        // Reopened while locked, the screen shows the stored heading with no decimal.
        assertEquals("90\u00b0 E", heading(again));
        again.findViewById(R.id.main_img_back).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void compassSectorsChangeAtTheirBoundsLiveAndLockedAndZeroShowsAs360() {
        var prefs = Host.device(true).getSharedPreferences("flash", 0);
        var c = Robolectric.buildActivity(CompassActivity.class).setup();
        // Each pair sits on a sector bound: 23 is still N and 24 is NE, 68 NE and 69 E, and so on
        // up to 337 NW and 338 N.
        int[] degrees = {23, 24, 68, 69, 112, 113, 157, 158, 202, 203, 247, 248, 296, 297, 337, 338};
        String[] sides = "N NE NE E E SE SE S S SW SW W W NW NW N".split(" ");

        turn(0);
        // An azimuth of 0 shows as 360.
        assertEquals("360\u00b0 N", heading(c.get()));
        for (int i = 0; i < degrees.length; i++) {
            turn(degrees[i]);
            assertEquals(degrees[i] + ".0\u00b0 " + sides[i], heading(c.get()));
        }
        for (int i = 0; i < degrees.length; i++) {
            c.pause();
            prefs.edit().putInt("SencorLock", 1).putFloat("CurrentDegree", degrees[i])
                    .putFloat("AzimuthInDegress", degrees[i]).commit();
            c.resume();
            assertEquals(degrees[i] + "\u00b0 " + sides[i], heading(c.get()));
        }
    }

    @Test
    public void settingRowsStoreTheSwitchesAndTheFlashOffTimeAndOpenAboutAndRate() {
        var prefs = Host.device(true).getSharedPreferences("flash", 0);
        var main = main();
        Host.tap(main.findViewById(R.id.main_img_setting));
        var s = Robolectric.buildActivity(FlashSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        Switch drawn = row(s, 1).findViewById(R.id.settingSwitch);
        // A drawn switch needs both its thumb and track drawables.
        assertTrue(drawn.getThumbDrawable() != null && drawn.getTrackDrawable() != null);
        // Indexed by row, with "" at rows that have no switch checked here.
        String[] keys = {"", "InComningCallFlash", "", "NormalMode", "VibrateMode", "SilentMode"};
        for (int row : new int[] {1, 3, 4, 5}) {
            assertFalse(click(s, row).isChecked());
            // Each of these switches starts on, and a click stores "Off" under its key.
            assertEquals("Off", prefs.getString(keys[row], ""));
        }
        assertFalse(click(s, 9).isChecked());
        // The sound row stores an int, not a string: a click unchecks it and stores 1.
        assertEquals(1, prefs.getInt("soundState", 0));

        click(s, 7);
        var picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.minutePicker)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.secondPicker)).setValue(30);
        AlertsAndHelpTest.click(picker, AlertDialog.BUTTON_POSITIVE);
        // 1 minute and 30 seconds is stored as 90 seconds and shown as 01:30.
        assertEquals(90, prefs.getInt("FlashOffTime", 0));
        assertEquals("01:30", text(row(s, 7).findViewById(R.id.flashOffTime)));

        click(s, 11);
        var about = Robolectric.buildActivity(AboutAppActivity.class,
                shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("Flashlight", text(about.findViewById(R.id.aboutTitle)));
        // The about screen shows the app name and "Version " followed by the package's
        // versionName.
        assertEquals("Version 1.0", text(about.findViewById(R.id.aboutVersion)));
        click(s, 12);
        assertEquals("market://details?id=com.lorlalin.flashlight",
                shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingHeadersAndItemsKeepTheirRowsAndShowTheStoredValues() {
        var prefs = Host.device(true).getSharedPreferences("flash", 0);
        // 125 seconds must show as 02:05, and NormalMode starts as "Off" to check that the stored
        // value is read.
        prefs.edit().putString("NormalMode", "Off").putInt("FlashOffTime", 125).commit();
        var s = Robolectric.buildActivity(FlashSettingActivity.class).setup().get();
        ListView list = s.findViewById(R.id.settingListView);

        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // A row counts as a header only if its view type is 1 and its view is a bare TextView.
            rows.append(list.getAdapter().getItemViewType(i) == 1 && row(s, i) instanceof TextView
                    ? 'H' : 'I');
        }
        // Fourteen rows: headers at 0, 2, 6, 8, 10 and 13, items between them.
        assertEquals("HIHIIIHIHIHIIH", rows.toString());
        assertEquals("02:05", text(row(s, 7).findViewById(R.id.flashOffTime)));
        // The stored "Off" shows unchecked, so a click checks the switch and stores "On".
        assertTrue(click(s, 3).isChecked());
        assertEquals("On", prefs.getString("NormalMode", ""));
    }

    private static void turn(float azimuth) {
        var sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // For TYPE_ORIENTATION the first value is the azimuth, and the other two are left at 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] {azimuth, 0, 0}).build());
    }

    /** The row, scrolled into sight. */
    private static View row(FlashSettingActivity s, int row) {
        ListView list = s.findViewById(R.id.settingListView);
        // setSelection scrolls the row into the list, and idling lays it out.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        // Child views are indexed from the first visible row, not from the adapter position.
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    private static Switch click(FlashSettingActivity s, int row) {
        View child = row(s, row);
        ((ListView) s.findViewById(R.id.settingListView)).performItemClick(child, row, row);
        return child.findViewById(R.id.settingSwitch);
    }

    private static String heading(CompassActivity compass) {
        return text(compass.findViewById(R.id.degreeView));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
