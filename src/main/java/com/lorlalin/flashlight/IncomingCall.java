/*
 * Flashes the camera torch while an incoming call rings. This happens only on devices with a
 * flash, and only when both the call-flash setting and the setting for the current ringer mode are
 * on. onReceive reads the phone state from each broadcast: ringing starts a Scan thread that opens
 * the camera and toggles the torch, while idle or off-hook stops that thread and releases the
 * camera. The thread and camera are static so that a later broadcast can stop what an earlier one
 * started, and isBlink is the flag the two threads share to end the blinking.
 */
package com.lorlalin.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

public class IncomingCall extends BroadcastReceiver {

    Camera.Parameters params = null;
    /**
     * Static so that the broadcast ending the call can reach the thread and camera started by the
     * ringing one; null when no blinking is running.
     */
    private static Scan scan = null;
    private static Camera camera = null;
    private boolean hasFlash;
    private boolean isFlashOn;
    /**
     * Volatile because the receiver clears it on one thread while Scan reads it on another.
     */
    public static volatile boolean isBlink = false;
    private int ringerModeOn = 0;
    public int flashState = 0;
    public Timer commonTimer;
    public TimerTask commonTimerTask;
    public Handler handler;
    private Context context;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        sharedPreferences = context.getSharedPreferences("flash",
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Nothing happens on a device without a flash, or when the call-flash setting is not "On";
        // an unset setting counts as on.
        if (hasFlashSupport(context) == false) {
        } else if(!sharedPreferences.getString("InComningCallFlash","On").equals("On")){

        }else {

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // ringerModeOn becomes 1 only when the toggle for the current ringer mode is on. Other
            // modes leave the previous value.
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    if(sharedPreferences.getString("SilentMode","On").equals("On"))
                        ringerModeOn = 1;
                    else
                        ringerModeOn = 0;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if(sharedPreferences.getString("VibrateMode","On").equals("On"))
                        ringerModeOn = 1;
                    else
                        ringerModeOn = 0;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if(sharedPreferences.getString("NormalMode","On").equals("On"))
                        ringerModeOn = 1;
                    else
                        ringerModeOn = 0;
                    break;
            }
            if (ringerModeOn != 0) {
                // A second ringing broadcast while a Scan is still held is ignored, so only one
                // thread blinks at a time.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    try {
                        if (scan == null) {

                            isBlink = true;
                            scan = new Scan();
                            scan.start();
                        }

                    } catch (Exception e) {
                    }
                } else if ((TelephonyManager.EXTRA_STATE_IDLE.equals(state) || (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) ) {
                    // If no Scan is held, for example on an idle broadcast with no ringing before
                    // it, scan.interrupt throws, and the catch below only releases a camera left
                    // open.
                    try {
                        // Clearing isBlink is what reliably ends the loop. The sleep in Scan
                        // swallows InterruptedException, which also clears the interrupt status.
                        // The thread has ended before its camera is released, so it cannot open
                        // it again, and the next call starts a new one even if no camera opened.
                        isBlink = false;
                        scan.interrupt();
                        scan.join();
                        scan = null;
                        if (camera != null) {
                            params = camera.getParameters();
                            if (params.getFlashMode() == Camera.Parameters.FLASH_MODE_ON) {
                                params = camera.getParameters();
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(params);
                                camera.stopPreview();
                            }
                            camera.release();
                            camera = null;
                        }
                    } catch (Exception e) {
                        try {
                            if (camera != null) {
                                camera.release();
                                camera = null;
                                scan = null;
                            }
                        } catch (Exception se) {
                        }
                    }
                }
            }
        }
    }

    // Blinks the flash while the phone is ringing
    private class Scan extends Thread {

        /**
         * Toggles the torch about every 50 ms, opening the camera on each pass if needed, until
         * isBlink is cleared or the thread is interrupted. Any exception sets the interrupt flag,
         * which the loop test checks next without sleeping, so the thread ends.
         */
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                if (!isBlink) {
                    break;
                }

                try {
                    getCamera();
                    // flashState flips on every pass even when the camera could not open, so on
                    // and off alternate once it does.
                    if (flashState == 0) {
                        turnOnFlash();
                        flashState = 1;
                    } else {
                        turnOffFlash();
                        flashState = 0;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                } catch (Exception e1) {
                    Thread.currentThread().interrupt();
                }
            }

        }
    }
    /**
     * Does nothing while no camera is open, so flashState can flip without the torch changing;
     * otherwise it switches to torch mode and starts the preview.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;
        }

    }
    /**
     * Opens the camera only when none is held. If opening fails, the RuntimeException is dropped,
     * camera stays null and the next pass tries again.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                if (context != null
                        && context
                        .getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    camera = Camera.open();
                    params = camera.getParameters();
                }

            } catch (RuntimeException e) {

            }
        }
    }

    private void turnOffFlash() {
        if (isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;
        }
    }

    /**
     * Checks for the camera flash feature, which onReceive requires before doing anything.
     */
    public boolean hasFlashSupport(Context context) {

        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }
}
