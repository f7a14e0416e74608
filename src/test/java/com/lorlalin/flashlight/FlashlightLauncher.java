/*
 * Runs the main activity under Robolectric and prints what the screen shows instead of asserting
 * anything. It sets up the emulated device, lets six seconds of main-looper time pass, then prints
 * the screen as text. The print walk goes down the decor view tree and skips hidden subtrees.
 * Along the way it reports a showcase overlay and each image button that has an id, with the
 * resource name of its image. After the walk come the LED state from the held camera, the battery
 * pie's percentage and whether a dialog is up.
 */
package com.lorlalin.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start, not a test: Robolectric plays the device, the launcher opens the main screen, and
 * what the screen shows is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightLauncher {

    @Test
    public void start() {
        // Device setup has to come before the activity is built, because it grants permissions,
        // declares the flash and resets the statics the activity reads when it is created.
        Host.device(true);
        FlashLighMainActivity activity = Robolectric.buildActivity(FlashLighMainActivity.class)
                .setup().get();
        // Six seconds of looper time let delayed main-thread work posted during setup run before
        // anything is read; the battery pie tests idle the same way before reading the pie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        System.out.println("== Flashlight main screen ==");
        print(activity, activity.getWindow().getDecorView());
        System.out.println("LED: " + (Host.ledOn() ? "on" : "off"));
        ProgressPieView pie = activity.findViewById(R.id.progressPieViewInverted);
        System.out.println("Battery pie: " + pie.getProgress() + "%");
        // getLatestDialog gives null when no dialog was ever created, and that null prints as
        // "none".
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? "showing" : "none"));
    }

    private static void print(FlashLighMainActivity activity, View view) {
        // Returning here also skips every child, so nothing inside a hidden container is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ShowcaseView) {
            System.out.println("Showcase: showing (first-run help)");
        } else if (view instanceof ImageButton && view.getId() != View.NO_ID) {
            // The shadow reports 0 when the drawable was not made from a resource, and that case
            // is printed as "-".
            int image = shadowOf(((ImageButton) view).getDrawable()).getCreatedFromResId();
            System.out.println("Button " + activity.getResources().getResourceEntryName(view.getId())
                    + ": " + (image == 0 ? "-" : activity.getResources().getResourceEntryName(image)));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
