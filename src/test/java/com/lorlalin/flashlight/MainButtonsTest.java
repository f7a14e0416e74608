/*
 * Drives the main screen's location, sound, battery-pie, rate and more buttons under Robolectric
 * and checks what each one changes. Each test calls Host.device first and then adds its own setup.
 * That can be enabled providers with last known locations, a geocoder shadow that returns a fixed
 * address, sticky battery broadcasts, or a made-up viewer activity that claims URL schemes. The
 * helpers build the activity, tap a button and read the result from a view, the preferences, the
 * media player or the next started intent.
 */
package com.lorlalin.flashlight;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.filippudak.ProgressPieView.ProgressPieView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Jobs 7, 8, 9, 12: location, sound, battery pie, rate and more apps on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainButtonsTest {

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void locationButtonShowsTheGeocoderAddress() {
        // StreetGeocoder turns the GPS fix 1.5, 2.5 into the line "1.5,2.5 Main St", and the text
        // view has to show it in full.
        fix(Host.device(true), GPS_PROVIDER, 1.5, 2.5);
        var a = main();
        assertEquals("1.5,2.5 Main St", locate(a));
        TextView shown = a.findViewById(R.id.txtLocation);
        // If top padding plus the laid-out text height fits inside the view's height, the address
        // is not clipped at the bottom.
        assertTrue(shown.getTotalPaddingTop() + shown.getLayout().getHeight() <= shown.getHeight());
    }

    @Test
    public void withoutAnAddressLocationShowsGpsCoordinatesElseNetworkOnes() {
        var app = Host.device(true);
        LocationManager lm = fix(app, GPS_PROVIDER, 1.5, 2.5);
        fix(app, NETWORK_PROVIDER, 3.5, 4.5);
        var a = main();
        // No geocoder shadow is installed here and no address comes back, so coordinates are
        // shown. GPS is used while it is enabled; after it is disabled, the network fix 3.5, 4.5
        // is shown instead.
        assertEquals("Latitude: 1.5\nLongitude: 2.5", locate(a));
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        assertEquals("Latitude: 3.5\nLongitude: 4.5", locate(a));
    }

    @Test
    public void soundButtonTogglesTheStoredStateTheImageAndTheClick() {
        var app = Host.device(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, false);
        var a = main();
        ImageButton sound = a.findViewById(R.id.main_img_sound);

        // The first click stores soundState 1 with the sound-off image, and the second stores 0
        // with the sound-on image; the flashlight click sits between them.
        sound.performClick();
        a.findViewById(R.id.main_img_flashLight).performClick();
        assertEquals(1, app.getSharedPreferences("flash", 0).getInt("soundState", -1));
        assertEquals(R.drawable.sound_off_button, shadowOf(sound.getDrawable()).getCreatedFromResId());
        // The player can reach PLAYBACK_COMPLETED because Host gave the click resource a 40 ms
        // duration.
        assertEquals(State.PLAYBACK_COMPLETED, shadowOf(a.mp).getState());
        sound.performClick();
        assertEquals(0, app.getSharedPreferences("flash", 0).getInt("soundState", -1));
        assertEquals(R.drawable.sound_on_button, shadowOf(sound.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resumeFillsTheBatteryPieToThePercentage() {
        var app = Host.device(true);
        // Level 3 at scale 4 gives 3 * 100 / 4 = 75 percent, read from the sticky intent when the
        // activity is first set up.
        app.sendStickyBroadcast(battery(3, 4));
        var c = Robolectric.buildActivity(FlashLighMainActivity.class).setup();
        assertEquals(75, pie(c.get()));
        app.sendStickyBroadcast(battery(80, 100));
        // Pause and resume read the newer sticky broadcast again: 80 of 100 gives 80.
        assertEquals(80, pie(c.pause().resume().get()));
    }

    @Test
    public void rateAndMoreOpenTheWebPagesWithoutAStoreAppElseTheStorePages() throws Exception {
        var app = Host.device(false);
        // At first only http and https have a handler, so the taps open web addresses. After
        // "market" is added, the same taps start market URIs instead.
        handle(app, "http", "https");
        var a = main();
        assertEquals("http://play.google.com/store/apps/details?id=com.lorlalin.flashlight",
                opened(a, R.id.main_img_rate));
        assertEquals("https://play.google.com/store/search?q=pub:Sample+Apps",
                opened(a, R.id.main_img_more));
        handle(app, "market");
        assertEquals("market://details?id=com.lorlalin.flashlight", opened(a, R.id.main_img_rate));
        assertEquals("market://search?q=pub:Sample+Apps", opened(a, R.id.main_img_more));
    }

    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, latitude + "," + longitude + " Main St");
            return List.of(address);
        }
    }

    static FlashLighMainActivity main() {
        return Robolectric.buildActivity(FlashLighMainActivity.class).setup().get();
    }

    /**
     * Enables the provider and sets its last known location. The manager is returned so a test can
     * disable that provider later.
     */
    private static LocationManager fix(Context app, String provider, double lat, double lng) {
        var lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        var location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, location);
        return lm;
    }

    /** The task's background part runs at once, its result on idle. */
    private static String locate(FlashLighMainActivity a) {
        // Runnable::run runs each submitted task on the tapping thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is a touch tap, not performClick, so a touch listener on the button also fires.
        Host.tap(a.findViewById(R.id.main_img_loc));
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) a.findViewById(R.id.txtLocation)).getText().toString();
    }

    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    private static int pie(FlashLighMainActivity a) {
        // Six seconds of looper time let delayed updates to the pie finish before its progress is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return ((ProgressPieView) a.findViewById(R.id.progressPieViewInverted)).getProgress();
    }

    /** An app now views these schemes; starting what none handles fails. */
    private static void handle(Application app, String... schemes) throws Exception {
        // A made-up component: its name only has to match between the two registrations below.
        var viewer = new ComponentName("com.example.viewer", "Viewer");
        var filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // A repeat call leaves the activity as it is, but the filter call below adds a new filter
        // each time, so the earlier schemes stay handled.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // With activity checking on, starting an intent that no filter matches throws
        // ActivityNotFoundException instead of just recording it.
        shadowOf(app).checkActivities(true);
    }

    private static String opened(FlashLighMainActivity a, int button) {
        Host.tap(a.findViewById(button));
        // getNextStartedActivity removes the intent it returns, so each call reads the one started
        // by its own tap.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }
}
