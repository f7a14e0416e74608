package com.lorlalin.flashlight.f_utils;

import android.hardware.Camera;
import android.util.Log;

import com.lorlalin.flashlight.CommonActivity;
import com.lorlalin.flashlight.FlashLighMainActivity;

/**
 * Strobes the LED on its own thread: on for delayOn ms, off for delayOff ms, until requestStop.
 * The controller starts the thread first and clears requestStop and isRunning after that, so the
 * run waits for them before it begins.
 */
public class StrobeRunner implements Runnable {

    private static StrobeRunner instance;

    public volatile boolean requestStop = false;
    public volatile boolean isRunning = false;
    public double delayOn = 50;
    public double delayOff = 50;
    public FlashLighMainActivity controller;

    public static StrobeRunner getInstance() {
        if (instance == null) {
            instance = new StrobeRunner();
        }
        return instance;
    }

    @Override
    public void run() {
        try {
            while (isRunning || requestStop) {
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            return;
        }

        CommonActivity.getCamera();
        Camera camera = CommonActivity.camera;
        if (camera == null) {
            return;
        }
        // The camera is held again, so releaseCommonActivityCamera may release it later.
        CommonActivity.cameraAlreadyRelease = false;

        try {
            Camera.Parameters param = camera.getParameters();
            camera.startPreview();
            try {
                while (!requestStop) {
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(param);
                    Thread.sleep((long) delayOn);
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(param);
                    Thread.sleep((long) delayOff);
                }
            } catch (InterruptedException e) {
            }
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(param);
        } catch (RuntimeException e) {
            // The camera was released under the strobe: the run just ends.
            Log.v("Strob ", "camera released, strobe ends");
        }
    }
}
