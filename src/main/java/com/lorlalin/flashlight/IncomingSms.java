/*
 * Blinks the camera flash when a received-SMS broadcast arrives, or when an intent carries the
 * forcelight extra set to 1. onReceive reads the "flash" preferences to check that SMS flashing is
 * on and that the current ringer mode allows it. It then opens the camera with getCamera,
 * alternates turnOnFlash and turnOffFlash with short pauses, and releases the camera. The helpers
 * share the camera, its parameters and the isFlashOn flag as instance fields, so getCamera must
 * run first: both toggles return early while the camera or parameters are null.
 */
package com.lorlalin.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.util.Log;

public class IncomingSms extends BroadcastReceiver {
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor editor;
	/**
	 * Lets the toggles act only on a change of state; it starts false, so the first step of a
	 * blink loop switches the torch on.
	 */
	private boolean isFlashOn;
	private boolean hasFlash;
	Camera.Parameters params;
	private Camera camera;
	private Context context;
	/**
	 * 1 when the preference for the current ringer mode lets the flash blink; starts at 0.
	 */
	private int ringerModeOn = 0;
	final SmsManager sms = SmsManager.getDefault();
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public void onReceive(Context context, Intent intent) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences("flash", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		Log.e("Flash", "IncomingSMS is called!");
		// The forcelight extra lets another sender start the blinking without an SMS.
		if (SMS_RECEIVED.equals(intent.getAction())
				|| intent.getIntExtra("forcelight", 0) == 1) {
			if (intent.getExtras() != null) {
				try {

					// Needs a camera flash and the InComningSmsFlash preference; a missing
					// preference counts as on, as do the three ringer-mode preferences below.
					if (hasFlashSupport(context)
							&& sharedPreferences.getString("InComningSmsFlash",
									"On").equals("On")) {
						int mode = ((AudioManager) context
								.getSystemService(Context.AUDIO_SERVICE))
								.getRingerMode();
						// Any other ringer mode leaves ringerModeOn at its previous value.
						switch (mode) {
						case AudioManager.RINGER_MODE_SILENT:
							if (sharedPreferences.getString("SilentMode", "On")
									.equals("On"))
								ringerModeOn = 1;
							else
								ringerModeOn = 0;
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							if (sharedPreferences.getString("VibrateMode",
									"On").equals("On"))
								ringerModeOn = 1;
							else
								ringerModeOn = 0;
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							if (sharedPreferences.getString("NormalMode", "On")
									.equals("On"))
								ringerModeOn = 1;
							else
								ringerModeOn = 0;
							break;
						}

						if (ringerModeOn == 1) {
							// each blink is one on and one off step
							int blinkCount = sharedPreferences.getInt(
									"SMSBlinkTime", 3) + sharedPreferences
									.getInt("SMSBlinkTime", 3);
							
							getCamera();
							// With the default of 3 the count is 6: steps 0 to 5 go on, off, on,
							// off, on, off, each followed by a 50 ms pause. A doubled count is
							// always even, so the loop ends on an off step, and a stored value of
							// 0 or less skips it.
							for (int i = 0; i < blinkCount; i++) {
								if (i % 2 == 0) {
									turnOnFlash();
								} else {
									turnOffFlash();
								}
								try {
									// The pause blocks the calling thread; an interrupt only cuts
									// this one pause short.
									Thread.sleep(50);
								} catch (InterruptedException ex) {
								}
							}
							// Skipped when getCamera could not open a camera; otherwise the camera
							// is released here after the blink.
							if (camera != null) {
								params = camera.getParameters();
								if (Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) {
									params = camera
											.getParameters();
									params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
									camera.setParameters(params);
									camera.stopPreview();
								}
								camera.release();
								camera = null;
							}

						}

					}
				} catch (Exception e) {
					// A failed camera call must not leave the camera held.
					if (camera != null) {
						camera.release();
						camera = null;
					}
				}
			}
		}
	}

	private void turnOnFlash() {
		if (!isFlashOn) {
			// params is set only by getCamera, so this does nothing until a camera has been
			// opened.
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

	private void getCamera() {

		// Opens the camera only when the device reports one. A RuntimeException from Camera.open,
		// such as when another client holds the camera, is ignored and camera stays null.
		if (camera == null) {
			try {
				if (context != null) {
					PackageManager pm = context.getPackageManager();
					if (pm
							.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						camera = Camera.open();
						params = camera.getParameters();
					}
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

	public boolean hasFlashSupport(Context con) {
		PackageManager myPackageMgr = con.getPackageManager();
		// True only when the device reports a camera flash feature.
		if (!myPackageMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
			return false;
		return true;
	}
}
