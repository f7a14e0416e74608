/*
 * Shared base activity that keeps the camera, its cached Parameters and the torch flags in static
 * fields, so every subclass and the home-screen widget work with one camera. getCamera opens the
 * camera and records "ComeIsInUse" and "WidgetFlash" in the "flash" preferences. turnOnFlash and
 * turnOffFlash switch torch mode through the cached Parameters and keep isFlashOn in step. Any
 * RuntimeException from the camera goes to alert(), which shows a non-cancelable dialog whose
 * button releases the camera and calls getCamera again. The static methods rely on the static
 * context and editor, so onCreate must have run first.
 */
package com.lorlalin.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.RemoteViews;

public class CommonActivity extends Activity {
    MediaPlayer mp;

    public static PendingIntent pendingIntent;
    public static AlarmManager manager;

    /**
     * 1 after a camera call succeeds, 0 after one throws.
     */
    static int cameraState = 1;
    public static Camera camera;
    static Camera.Parameters param;
    public static boolean hasFlash = false;

    /**
     * Set to the last CommonActivity or subclass whose onCreate ran; every static method below
     * reads it.
     */
    public static Context context;
    public int on = 0;
    public int pauseFlash = 0;
    public int deviceWidth;
    public int deviceHeight;
    public float scalingFactorX;
    public float scalingFactorY;

    public static boolean isFlashOn = false;
    public static int progress = 1250;

    /**
     * Set by requiredCameraPermission to true while the camera permission is not granted; alert()
     * skips the dialog while it is true.
     */
    private static boolean requiredAnyPermission = false;

    static AlertDialog.Builder builder;

    /**
     * Set true once showAlertDialog shows the dialog; each success and failure path of the camera
     * methods resets it to false.
     */
    public static boolean alertAlreadyShowing = false;

    public static AlertDialog alertDialog;

    public static boolean cameraAlreadyRelease = false;

    static SharedPreferences sharedPreferences;
    static Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = CommonActivity.this;

        sharedPreferences = getSharedPreferences("flash", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = getDisplaySize(display);
        deviceWidth = size.x;
        deviceHeight = size.y;
        // Scale factors against a 320 x 480 baseline layout; a 1080 x 1920 screen gives 3.375 and
        // 4.0, and subclasses multiply baseline pixel sizes by them.
        scalingFactorX = (float) ((double) deviceWidth / 320);
        scalingFactorY = (float) ((double) deviceHeight / 480);
    }

    // open the camera if the device has one
    public static void getCamera() {
        // Opens only when no camera is held; a held camera must be released and nulled first, as
        // the alert dialog's button does.
        if (camera == null) {
            try {
                // With no context or no camera feature nothing changes, and hasFlash keeps its
                // earlier value.
                if (context == null
                        || context
                                .getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
                } else {
                    // Camera.open() throws RuntimeException when the camera cannot be connected,
                    // which lands in the catch below.
                    camera = Camera.open();
                    param = camera.getParameters();
                    Log.v("Strob ", "Ok, we got ◙◙◙◙◙◙◙◙◙◙◙◙ CAMERA ◙◙◙◙◙◙◙◙◙◙◙◙");
                    cameraState = 1;
                    hasFlash = true;
                    // A newly opened camera has no torch running.
                    isFlashOn = false;
                    alertAlreadyShowing = false;
                    // "ComeIsInUse" tracks whether the camera is held; "WidgetFlash" is reset to
                    // "Off" for the same reason.
                    editor.putString("ComeIsInUse", "Yes");
                    editor.putString("WidgetFlash", "Off");
                    editor.commit();
                    // The widget redraw is best effort; a failure there must not undo the camera
                    // that was just opened.
                    try {
                        updateImageButton(0);
                    } catch (Exception e) {
                    }
                    Log.e("GetCamera", "null");
                }
            } catch (RuntimeException e) {
                Log.e("GetCamera", "!null");
                Log.d("GetCamera", "getCamera() function catch block!");
                alert();
                cameraState = 0;
                hasFlash = false;
                alertAlreadyShowing = false;
                editor.putString("ComeIsInUse", "No");
                editor.commit();
                try {
                    // Command 1 draws the widget's camera_but_on image to signal the failure.
                    updateImageButton(1);
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Returns 1 only when this call switched the torch on, and 0 when it was already on or no
     * camera and parameters are held. So 0 does not mean the torch is off. Parameters are read
     * again from the camera before torch mode is set.
     */
    public int turnOnFlash() {
        if (isFlashOn == false) {
            Log.e("GetCamera", "turnOnFlash() null 7");
            if (camera != null && param != null) {
                try {
                    param = camera.getParameters();
                    param.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(param);
                    // Preview is started after the torch parameters are applied; turnOffFlash
                    // stops it again in the reverse order.
                    camera.startPreview();
                    cameraState = 1;
                    isFlashOn = true;
                    alertAlreadyShowing = false;
                    editor.putString("ComeIsInUse", "Yes");
                    editor.commit();
                    return 1;
                } catch (RuntimeException e) {
                    Log.e("GetCamera", "!null");
                    Log.d("GetCamera", "turnOnFlash() function catch block!");
                    alert();
                    cameraState = 0;
                    hasFlash = false;
                    alertAlreadyShowing = false;
                    editor.putString("ComeIsInUse", "No");
                    editor.commit();
                    // the torch may already be on if only saving the state failed
                    return isFlashOn ? 1 : 0;
                }
            } else {
                Log.v("GetCamera", "null 8");
                return 0;
            }
        }
        return 0;
    }

    /**
     * Does nothing unless isFlashOn is set. With no camera or parameters it returns silently and
     * leaves the flag true.
     */
    public static void turnOffFlash() {
        if (isFlashOn) {

            if (camera == null || param == null) {
                return;
            }

            try {
                Log.e("Come Here", "YES");
                Log.d("MMM ", "turnOffFlash() executed!");
                param = camera.getParameters();
                param.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(param);
                cameraState = 1;
                camera.stopPreview();
                isFlashOn = false;
                alertAlreadyShowing = false;
                // A successful turn-off also records "ComeIsInUse" as "No" while the camera object
                // stays held.
                editor.putString("ComeIsInUse", "No");
                editor.commit();
            } catch (RuntimeException e) {
                Log.e("GetCamera", "!null");
                Log.d("GetCamera", "turnOffFlash() function catch block!");
                alert();
                cameraState = 0;
                hasFlash = false;
                alertAlreadyShowing = false;
                editor.putString("ComeIsInUse", "No");
                editor.commit();
            }
        }
    }

    // show the camera alert unless the camera permission is still missing
    public static void alert() {
        // Any exception from the permission check or the dialog is swallowed.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requiredCameraPermission();
                // From Android 6.0 on, the dialog is skipped while either this class or
                // FlashLighMainActivity has its permission flag set.
                if (requiredAnyPermission || FlashLighMainActivity.requiredAnyPermission) {
                } else {
                    showAlertDialog();
                }
            } else {
                Log.d("MMM ", "btnSwitch alert() enterd!");
                showAlertDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the flag unchanged when context is null or below Android 6.0, where permissions are
     * granted at install.
     */
    private static void requiredCameraPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (context == null) {
            } else {
                if (context
                        .checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requiredAnyPermission = true;
                } else {
                    requiredAnyPermission = false;
                }
            }
        }
    }

    /**
     * Overwrites the static hasFlash with the flash feature check, replacing whatever getCamera
     * last set; skipped while the activity is finishing.
     */
    public void hasFlashSupport() {
        if (!this.isFinishing()) {
            hasFlash = getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH); // check flash
        }
    }

    // Display Width and Height getter
    private static Point getDisplaySize(Display d) {
        Point p = new Point();
        try {
            d.getSize(p);
        } catch (NoSuchMethodError e) {
            p.x = d.getWidth();
            p.y = d.getHeight();
        }
        return p;
    }

    // Alert Dialog Method
    public static void showAlertDialog() {
        if (context == null) {
            return;
        }
        Log.d("MMM GetCamera", "Entering into ALERT() function!");
        // A new builder is made on each call, bound to the current static context.
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.alert_title));
        builder.setMessage(context.getString(R.string.alert_desc));
        builder.setNeutralButton(context.getString(R.string.alert_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button retries: the held camera is released and cleared so
                        // getCamera's null check lets it open again. A second failure shows this
                        // dialog anew.
                        if (camera != null) {
                            camera.release();
                            camera = null;
                        }
                        getCamera();
                    }
                });
        // An earlier dialog still showing is dismissed, so only the one stored in alertDialog is
        // on screen; updateImageButton(0) dismisses that one.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        alertDialog = builder.create();
        if (alertDialog != null) {
            // Clearing the neutral button's transformation method shows the label as written
            // rather than transformed, for example to all caps.
            alertDialog.setOnShowListener(new OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL)
                            .setTransformationMethod(null);
                }
            });
            alertDialog.show();
            alertAlreadyShowing = true;
        }

        Log.d("MMM GetCamera", "ALERT() function => showing alert!");
    }

    /**
     * command 0 shows camera_but_off and closes the camera alert, as the camera is held again; 1
     * shows camera_but_on and leaves the alert that the failure has just shown; other values only
     * rebind the click intent. Any exception, including one from dismissing the dialog, is
     * swallowed.
     */
    public static void updateImageButton(int command) {
        try {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_demo);

            if (command == 0) {
                updateViews.setImageViewResource(R.id.widget_button,
                        R.drawable.camera_but_off);
            } else if (command == 1) {
                updateViews.setImageViewResource(R.id.widget_button,
                        R.drawable.camera_but_on);

            }
            // The click intent is rebuilt on every call, so each pushed RemoteViews carries it
            // whatever the command.
            updateViews.setOnClickPendingIntent(R.id.widget_button,
                    MyWidgetProvider.buildButtonPendingIntent(context));

            MyWidgetProvider.pushWidgetUpdate(context
                    .getApplicationContext(), updateViews);
            if (command == 0) {
                alertDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

}
