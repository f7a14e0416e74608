/*
 * Holds the camera only while this screen is in front: onResume opens it and starts the preview,
 * and onPause stops the preview and releases it so other screens can open it. The preview is
 * attached both from onResume and from surfaceCreated, because on a first start the surface
 * usually does not exist yet at resume, and on later resumes it already does. Each shutter tap
 * writes the JPEG bytes to a new time-named file in the public pictures directory, then restarts
 * the preview. The result is set up front in onCreate, so it is already in place however the
 * screen is left.
 */
package com.lorlalin.flashlight;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's camera screen, opened by the action android.intent.action.CameraActivity: a preview
 * and a shutter that stores each picture as a JPEG in the pictures folder. Leaving it returns
 * "CamActivity" = "Come", so the main screen keeps the torch off on return.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        // Set before anything else, so leaving by back or by finish both carry the extra without
        // any further call.
        setResult(RESULT_OK, new Intent().putExtra("CamActivity", "Come"));

        holder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        // surfaceCreated calls startPreview; on the first start this is what attaches the preview,
        // since at onResume the surface does not exist yet.
        holder.addCallback(this);
        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws a RuntimeException when the camera is in use or missing; camera
            // then keeps its null from onPause, and startPreview and takePicture both skip on
            // null.
            camera = Camera.open();
            // Needed for resumes where the surface still exists, because surfaceCreated is not
            // called again for them.
            startPreview();
        } catch (RuntimeException e) {
            Log.e("CameraActivity", "camera unavailable", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulling it makes shutter taps no-ops while paused and lets the next onResume open a
            // fresh camera.
            camera = null;
        }
    }

    private void startPreview() {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e("CameraActivity", "no preview", e);
            }
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        // Null shutter and raw callbacks: only the JPEG data is asked for and handled.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The result is ignored: mkdirs returns false when the directory already exists,
                // which is the usual case.
                dir.mkdirs();
                // The current time in milliseconds makes each name distinct, for example
                // IMG_123456.jpg.
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e("CameraActivity", "picture not saved", e);
                }
                // The Camera API stops the preview once a picture is taken, so it is restarted
                // here to allow the next shot.
                taken.startPreview();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
