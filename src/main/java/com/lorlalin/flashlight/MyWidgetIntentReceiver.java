/*
 * Handles the widget button's click broadcast. It picks the button image from the "flash"
 * preferences and static state, pushes it to the widget with a fresh click intent, and then turns
 * the widget's own torch on or off through the camera. The light state, the held camera, the image
 * choice and the camera state are static, so they carry over between broadcasts in the same
 * process. The preference strings AppFlash, StrobFlash, SosFlash, ComeFromFlash, ComeIsInUse and
 * WidgetFlash coordinate the widget with the main activity. Camera failures end in alert or
 * reverseImgBtn, which mark the widget's torch as off.
 */
package com.lorlalin.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class MyWidgetIntentReceiver extends BroadcastReceiver {

	public boolean hasFlash;
	private static boolean isLightOn;
	private static Camera camera;
	private static int clickCount = 0;
	private static int setImage = 0;
	public static PowerManager.WakeLock wakeLock = null;
	static public SharedPreferences sharedPreferences;
	static public Context context;
	static public SharedPreferences.Editor editor;
	/**
	 * Set to 1 only when getCamera opens the camera, and to 0 after a failure or by reverseImgBtn;
	 * flashOnOff stops when it reads 0.
	 */
	static int cameraState;
	static public boolean crashFromMyWidget = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		MyWidgetIntentReceiver.context = context;
		sharedPreferences = context.getSharedPreferences("flash", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		Log.d("MMM WidgetReceiver", "onReceive fired!");
		Log.d("MMM WidgetReceiver", "ComeIsInUse = "
				+ sharedPreferences.getString("ComeIsInUse", "No"));

		// While the main activity reports it is in the background and is using the camera, the
		// widget only shows the busy alert and opens nothing. Otherwise the camera is opened only
		// where the click lights or turns off the widget's own torch.
		if (FlashLighMainActivity.context != null) // FlashLighMainActivity
													// exists already
		{

			if (sharedPreferences.getString("ComeIsInUse", "No").equals("Yes")) {

				if (FlashLighMainActivity.applicationInBackground == true
						&& !CommonActivity.alertAlreadyShowing) {

					alert();
					Log.d("MMM WidgetReceiver",
							"FlashLighMainActivity.context != null and alert(); fired");
					return;
				}

			}
		}

		// Only the button's click action updates the image and toggles the torch.
		if (intent.getAction().equals(
				"com.lorlalin.flashlight.intent.action.CHANGE_PICTURE")) {
			updateWidgetPictureAndButtonListener(context);

			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);

			// A partial wake lock is held while the widget's torch is on; turnOffFlash() releases
			// it.
			if (sharedPreferences.getString("WidgetFlash", "Off").equals("On")) {
				// Read after the toggle, so a click that has just lit the torch sees On here; each
				// such click stores a new lock in the static field.
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"MyWakelockTag");
				wakeLock.acquire();
			}
		}
	}

	private void updateWidgetPictureAndButtonListener(Context context) {

		// "No" means the click came from the widget itself. setImage picks the image for the state
		// after the toggle, while isLightOn still holds the state before it: a lit torch gets the
		// off image, and flashOnOff then turns it off. A running strobe or SOS counts as lit, so
		// the click stops it.
		if (sharedPreferences.getString("ComeFromFlash", "No").equals("No")) {
			Log.e("FlashWIDGET", "YES");
			if (sharedPreferences.getString("StrobFlash", "Off").equals("On")
					|| sharedPreferences.getString("SosFlash", "Off").equals(
							"On")) {
				isLightOn = true;
				setImage = 0;
			} else if (isLightOn) {
				setImage = 0;
			} else {
				setImage = 1;
			}
		} else {
			Log
					.e("FlashWIDGET", "YES "
							+ sharedPreferences.getString("AppFlash", "On"));
			// When the change came from the app, AppFlash "On" gives the on image with isLightOn
			// false, and any other value gives the off image with isLightOn true; no toggle
			// follows.
			if (sharedPreferences.getString("AppFlash", "On").equals("On")) {
				setImage = 1;
				isLightOn = false;
			} else {
				setImage = 0;
				isLightOn = true;
			}
		}

		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.widget_demo);

		view.setImageViewResource(R.id.widget_button, getImageToSet());
		// A new RemoteViews replaces the widget's view, so the click intent is attached again
		// together with the image.
		view.setOnClickPendingIntent(R.id.widget_button, MyWidgetProvider
				.buildButtonPendingIntent(context));

		MyWidgetProvider.pushWidgetUpdate(context.getApplicationContext(),
				view);

		if (sharedPreferences.getString("ComeFromFlash", "No").equals("No")) {
			flashOnOff();
		} else {
			// Clears the flag so that the next click is handled as the widget's own.
			editor.putString("ComeFromFlash", "No");
			editor.commit();
		}

	}

	private void flashOnOff() {
		Log.e("FlashWIDGET", "act 1"
				+ sharedPreferences.getString("AppFlash", "On"));
		// isLightOn holds the state before the click, so this branch turns the light off and the
		// else branch turns it on.
		if (isLightOn) {
			if (hasFlashSupport()) {
				Log.e("FlashWIDGET Change From", "act 2");
				// With AppFlash "On" no camera is touched: each branch below writes AppFlash,
				// StrobFlash and SosFlash as Off, and the light is then marked off.
				if (sharedPreferences.getString("AppFlash", "On").equals("On")) {
					if (sharedPreferences.getString("StrobFlash", "On").equals(
							"On")) {
						editor.putString("AppFlash", "Off");
						editor.putString("StrobFlash", "Off");
						editor.putString("SosFlash", "Off");
						editor.commit();
						
					} else if (sharedPreferences.getString("SosFlash", "On")
							.equals("On")) {
						editor.putString("AppFlash", "Off");
						editor.putString("StrobFlash", "Off");
						editor.putString("SosFlash", "Off");
						editor.commit();
						
					} else {
						editor.putString("AppFlash", "Off");
						editor.putString("StrobFlash", "Off");
						editor.putString("SosFlash", "Off");
						editor.commit();
						
					}

					isLightOn = false;
				} else {

					if (sharedPreferences.getString("ComeFromFlash", "No")
							.equals("No")) {
						getCamera();
						// getCamera leaves this at 0 when the open fails; reverseImgBtn then shows
						// the off image and the toggle stops.
						if (cameraState == 0) {
							reverseImgBtn();
							return;
						} else {
							turnOffFlash();
						}

					}
				}
			} else {
				// Without a camera flash the click opens the main activity instead.
				startApp();
			}
		} else {
			if (hasFlashSupport()) {
				// With AppFlash "On" the widget only records the light as on and opens no camera.
				if (sharedPreferences.getString("AppFlash", "On").equals("On"))
					isLightOn = true;
				else if (sharedPreferences.getString("ComeFromFlash", "No")
						.equals("No")) {
					getCamera();
					if (cameraState == 0) {
						reverseImgBtn();
						return;
					} else
						turnOnFlash();
				}
			} else {
				startApp();
			}
		}
	}

	private void startApp() {
		Intent i = new Intent(context, FlashLighMainActivity.class);
		// Starting an activity from a receiver's context needs a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private int getImageToSet() {
		if (setImage == 0)
			return R.drawable.camera_but_off;
		else
			return R.drawable.camera_but_on;
	}

	public void getCamera() {

		// On failure it shows the busy toast, stores WidgetFlash as Off and resets the widget
		// through reverseImgBtn, which also sets cameraState to 0.
		if (camera == null) {

			try {
				if (context != null) {
					PackageManager pm = context.getPackageManager();
					if (pm
							.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						camera = Camera.open();
						cameraState = 1;
						Log.d("MMM WidgetReceiver",
								"getCamera(); fired AND camera opened successfully!");
					}
				}

			} catch (RuntimeException e) {
				crashFromMyWidget = true;
				Toast.makeText(context, "Flashlight is busy.",
						Toast.LENGTH_SHORT).show();
				editor.putString("WidgetFlash", "Off");
				editor.commit();
				reverseImgBtn();
			}

		}
	}

	public void turnOnFlash() {

		if (!isLightOn) {
			if (camera == null)
				return;

			try {
				// WidgetFlash is stored as On before the camera calls. On failure, alert stores it
				// back as Off and the camera is released, so the next click opens it again.
				editor.putString("WidgetFlash", "On");
				editor.commit();
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				camera.startPreview();

				isLightOn = true;
			} catch (RuntimeException e) {
				Log.e("GetCamera", "!null");
				alert();
				cameraState = 0;
				hasFlash = false;
				camera.release();
				camera = null;
			}
		}
	}

	public void turnOffFlash() {
		if (isLightOn) {
			if (camera == null)
				return;

			try {
				editor.putString("WidgetFlash", "Off");
				editor.commit();
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				camera.stopPreview();
				// The camera is released on each successful turn-off, so the next turn-on opens it
				// again through getCamera.
				camera.release();
				camera = null;
				isLightOn = false;
				if (wakeLock != null) {
					try {
						// Any error from releasing the lock, such as when it is not held, is
						// ignored.
						wakeLock.release();
					} catch (Throwable e) {

					}
				}
			} catch (RuntimeException e) {
				Log.e("GetCamera", "!null");
				alert();
				cameraState = 0;
				hasFlash = false;
			}
		}

	}

	public boolean hasFlashSupport() {
		// Uses the static context, so onReceive must have run first.
		PackageManager pm = context.getApplicationContext()
				.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			return true;
		}
		return false;
	}

	public void alert() {
		// Sets crashFromMyWidget, shows the busy toast and stores WidgetFlash as Off; it does
		// nothing until onReceive has set a context.
		if (context != null) {
			crashFromMyWidget = true;
			Toast.makeText(context, "Flashlight is busy.", Toast.LENGTH_SHORT)
					.show();
			editor.putString("WidgetFlash", "Off");
			editor.commit();
		}
	}

	/**
	 * Shows the off image, marks the light as off and the camera as failed, and frees any held
	 * camera.
	 */
	public void reverseImgBtn() {
		// The context is set only in onReceive, so before the first broadcast this has no effect.
		if (context != null) {
			setImage = 0;
			isLightOn = false;
			cameraState = 0;

			RemoteViews view = new RemoteViews(context.getPackageName(),
					R.layout.widget_demo);

			view.setImageViewResource(R.id.widget_button, getImageToSet());
			MyWidgetProvider.pushWidgetUpdate(context.getApplicationContext(),
					view);

			if (camera != null) {
				camera.release();
				camera = null;
			}
		}
	}

}
