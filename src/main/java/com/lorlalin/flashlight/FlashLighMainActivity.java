/*
 * Runs the flashlight's main screen, offering a steady light, a strobe, an SOS pattern,
 * shake-to-toggle and single flashes. Each is lit on the camera LED when hasFlash and cameraState
 * allow, and otherwise on the full-screen view flashLayout. Most controls first stop the strobe
 * thread through interruptThread, check runtime permissions and whether the home-screen widget
 * holds the light, then switch off the other modes before starting their own. Mode flags and views
 * are static so offFlashReceiver, fired by the auto-off alarm, and the static helpers can reach
 * them. The "flash" SharedPreferences carry light state between this screen and the widget through
 * onStart, onPause and onStop.
 */
package com.lorlalin.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.filippudak.ProgressPieView.ProgressPieView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lorlalin.flashlight.admob.AdMobAdView;
import com.lorlalin.flashlight.f_utils.RuntimePermission;
import com.lorlalin.flashlight.f_utils.StrobeRunner;
import com.sjl.foreground.Foreground;
import com.squareup.seismic.ShakeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FlashLighMainActivity extends CommonActivity implements
		ShakeDetector.Listener, View.OnClickListener, OnShowcaseEventListener, Foreground.Listener {

	private Foreground.Binding listenerBinding;
	/**
	 * Set by the Foreground callbacks below; onStop reads it to decide whether "ComeIsInUse" keeps
	 * a "Yes" value or is reset to "No".
	 */
	public static boolean applicationInBackground;
	public static String beforeEnable;

	/**
	 * Full-screen view that acts as the light on devices without a usable LED; static so the
	 * static helpers and offFlashReceiver can show or hide it.
	 */
	public static View flashLayout;
	ImageButton btnRate, btnSetting, btnMore, btnCamera,
			btnShake, btnSos, btnOneflash, btnLocation, btnBack, btnSound,
			strobBg, btnCompass;
	static ImageButton btnSwitch, btnStrob;
	ImageView locationView;
	TextView locationText;

	VerticalSeekBar seekBar;
	static LinearLayout mainLayout, mainStrobLayout;
	RelativeLayout seekLayout, rapidMain;
	public Handler handler = new Handler();
	/**
	 * Mode flags shared with static code: strobState is 1 while a strobe runs, strobOnOff is 0
	 * while the strobe layout is showing, sosState is 1 while SOS runs, and lightWasOn is 1 when
	 * the last stop found the light on.
	 */
	static int flashStrob, lightWasOn, strobOnOff = 1, strobRunning, strobState,
			shakeLightState, sosState;
	int backState = 0;
	/**
	 * True while shake detection is off; shakeONOFF flips it and onStop sets it back to true.
	 */
	static boolean shakeOff = true;
	/**
	 * The settings and compass buttons set isAppOpen, isMainOpen and isMainStart to 1, so onPause
	 * leaves the auto-off alarm running and onStart does not schedule a second one when the user
	 * comes back.
	 */
	public static int isAlarmFire = 1, isAppOpen = 1, isMainOpen = 0, isMainStart = 0;
	/**
	 * exitWithoutFlash 1 means the screen light is already closed, so stoptimertask skips
	 * flashOFF. soundPref 0 means the switch sound plays. onResumeState 0 lets the next battery
	 * broadcast redraw the battery pie.
	 */
	static int exitWithoutFlash, sosCount, soundState = 2, soundPref, onResumeState = 0;
	/**
	 * Set by onBackPressed and cleared by onResume; when it is 1, onStop stops SOS outright
	 * instead of handing it to the widget.
	 */
	int sosBackClick = 0;

	/**
	 * cameraClickState 1 is set just before the camera screen opens; releaseCameraLock then skips
	 * one release and resets it to 0.
	 */
	int cameraClickState = 0, state = 0;

	static Timer sosTimer;
	static TimerTask sosTimerTask;
	static SharedPreferences sharedPreferences;
	static SharedPreferences.Editor editor;

	/**
	 * timerSOS runs the SOS pattern; initializeSOSTimerTask replaces it with a new Timer whenever
	 * the pattern changes pace.
	 */
	static Timer timer, timerSOS;
	static TimerTask timerTask, timerSOSTask;
	MediaPlayer mp;

	/**
	 * Drives the screen-light strobe; each start cancels the previous timer first, so only one
	 * runs at a time.
	 */
	public static Timer commonTimer;
	public static TimerTask commonTimerTask;

	/**
	 * Phase of the strobe flip, toggled on each flipFlash or flipFlashLight call.
	 */
	boolean isLightOn;

	public PowerManager pm;
	/**
	 * Thread running the StrobeRunner for LED strobes; interruptThread interrupts it and clears
	 * the reference.
	 */
	public static Thread thread;

	/**
	 * 1 after the on-screen back button on the strobe layout; the next system back press then
	 * stops the strobe and leaves.
	 */
	static int btnBackclick;

	/**
	 * Static so offFlashReceiver can release it when no views exist; onResume takes a fresh
	 * partial wake lock each time.
	 */
	public static PowerManager.WakeLock wakeLock;

	private static RelativeLayout adMobLayout;

	private ProgressPieView mProgressPieViewInverted;

	AppLocationService appLocationService;
	public ShakeDetector shakeDetector;

	public AlertDialog alertDialog;
	AlertDialog.Builder builder;
	public SensorManager sensorManager;

	ShowcaseView sv = null;

	/**
	 * currentShowcase 1 targets the settings button and 2 the compass button. callFrom 1 means the
	 * camera screen reported back, which stops onStart from relighting the torch.
	 */
	private int currentShowcase = 1, callFrom = 0;

	/**
	 * Process-wide strobe runner from StrobeRunner.getInstance(). Its delayOn and delayOff set the
	 * LED rhythm, and its requestStop and isRunning flags are the stop signals this class sets.
	 */
	private static StrobeRunner runner;

	public Handler handlerForStrobRunner = new Handler();

	/**
	 * Strobe frequency in hertz, derived from the runner's delays and rewritten by
	 * setSeekbarFreqProgress.
	 */
	private double frequency;
	static int count = 1;
	private static final float ALPHA_DIM_VALUE = 0.1f;
	public Timer mTimer;
	public TimerTask mTimerTask;
	/**
	 * oneFlash is 1 after the main switch turned the light on and 0 after a screen-only single
	 * flash; flashLayout's tap closes the light only when it is 1.
	 */
	int oneFlash, id;
	public View fl;

	IntentFilter batteryLevelFilter;
	BroadcastReceiver batteryLevelReceiver;

	/**
	 * True when any permission checked by getMessageForRational is missing; on Android M and later
	 * each handler returns early while it is set.
	 */
	public static boolean requiredAnyPermission;
	/**
	 * Set after the store is opened; the next onStart clears it and returns before relighting the
	 * torch.
	 */
	public static boolean settingsActivity;
	public boolean requiredAnyPermission_should_rational = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash_main);

		isMainStart = 0;
		btnBackclick = 0;
		callFrom = 0;
		// Keeps the display on while this activity is visible, which the screen-light modes depend
		// on.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Private preference file reached by the static helpers through the static editor. Every
		// key used here lives in this one file, including "WidgetFlash", "ComeIsInUse" and
		// "AppFlash".
		sharedPreferences = this.getSharedPreferences("flash", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// Click sound for the light switch, played only when soundPref is 0.
		mp = MediaPlayer.create(FlashLighMainActivity.this, R.raw.light_switch_off);
		// 1 means this screen may use the camera; alertForCameraUserByAnotherApp sets it to 0.
		cameraState = 1;
		sosState = 0;
		appLocationService = new AppLocationService(FlashLighMainActivity.this);

		btnSwitch = (ImageButton) findViewById(R.id.main_img_flashLight);
		btnCamera = (ImageButton) findViewById(R.id.main_img_camera);
		btnStrob = (ImageButton) findViewById(R.id.main_img_stob);
		btnOneflash = (ImageButton) findViewById(R.id.main_img_oneClick);
		btnShake = (ImageButton) findViewById(R.id.main_img_shack);
		btnSos = (ImageButton) findViewById(R.id.main_img_sos);
		btnLocation = (ImageButton) findViewById(R.id.main_img_loc);
		btnBack = (ImageButton) findViewById(R.id.main_img_back);
		btnSound = (ImageButton) findViewById(R.id.main_img_sound);
		btnSetting = (ImageButton) findViewById(R.id.main_img_setting);
		btnMore = (ImageButton) findViewById(R.id.main_img_more);
		btnRate = (ImageButton) findViewById(R.id.main_img_rate);
		btnCompass = (ImageButton) findViewById(R.id.main_img_compass);
		strobBg = (ImageButton) findViewById(R.id.main_img_st);

		flashLayout = findViewById(R.id.flashView);
		mainLayout = (LinearLayout) findViewById(R.id.flashMain);
		seekLayout = (RelativeLayout) findViewById(R.id.seek);
		rapidMain = (RelativeLayout) findViewById(R.id.rapidmainlayout);
		locationView = (ImageView) findViewById(R.id.locationView);
		seekBar = (VerticalSeekBar) findViewById(R.id.vertical_Seekbar);
		mainStrobLayout = (LinearLayout) findViewById(R.id.strobMain);
		mProgressPieViewInverted = (ProgressPieView) findViewById(R.id.progressPieViewInverted);

		locationText = (TextView) findViewById(R.id.txtLocation);
		// The offset scales with screen height through scalingFactorY, e.g. 140 units at a factor
		// of 1.5 become 210 pixels.
		locationView.setPadding(0, (int) (140 * scalingFactorY), 0, 0);
		locationText.setPadding(0, (int) (140 * scalingFactorY), 0, 0);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		shakeDetector = new ShakeDetector(this);
		strobBg.getLayoutParams().width = (int) (100 * scalingFactorX);
		strobBg.getLayoutParams().height = (int) (340 * scalingFactorY);
		seekBar.getLayoutParams().height = (int) (300 * scalingFactorY);

		// The runner starts stopped (isRunning true) and reports to this activity through
		// controller; startStrobLight_for_strob clears the flags when a strobe begins.
		runner = StrobeRunner.getInstance();
		runner.isRunning = true;
		runner.controller = this;

		// Places the seek bar from the runner's current delays, e.g. 50 ms off plus 50 ms on gives
		// 10 Hz, which freqToSeek turns into position 19.
		frequency = freqFromDelays((float) runner.delayOff, (float) runner.delayOn);
		seekBar.setProgress(freqToSeek(frequency));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean arg2) {
				// Only records the new value; the strobe restarts at that rate when the finger
				// lifts.
				interruptThread();
				CommonActivity.progress = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				// While dragging, the screen light is hidden and the LED strobe thread and camera
				// are released, so the old rate stops; without an LED the screen timer is stopped
				// too.
				flashLayout.setVisibility(View.INVISIBLE);
				interruptThread();
				releaseCommonActivityCamera();

				if (!CommonActivity.hasFlash) {
					stoptimertask();
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Restarts the strobe at the chosen position: a StrobeRunner thread with an LED,
				// or the commonTimer screen strobe without one.
				interruptThread();
				if (CommonActivity.hasFlash) {
					releaseCommonActivityCamera();
					startStrobLight_for_strob(CommonActivity.progress);
				} else {
					startStrobLight_for_strob_NonFlash(CommonActivity.progress);
				}
			}

		});

		// The compass button appears only when the device reports the compass feature and also has
		// a magnetic field sensor; otherwise the sound button takes its place.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_SENSOR_COMPASS)) {
			btnSound.setVisibility(View.VISIBLE);
			btnCompass.setVisibility(View.GONE);
		} else {
			if (hasMagneticField()) {
				btnCompass.setVisibility(View.VISIBLE);
				btnSound.setVisibility(View.GONE);
			} else {
				btnSound.setVisibility(View.VISIBLE);
				btnCompass.setVisibility(View.GONE);
			}
		}

		hasFlashSupport();

		// Devices with a flash show the settings button; those without show the rate button in the
		// same slot.
		if (hasFlash) {
			btnSetting.setVisibility(View.VISIBLE);
			btnRate.setVisibility(View.GONE);
		} else {
			btnRate.setVisibility(View.VISIBLE);
			btnSetting.setVisibility(View.GONE);
		}

		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops a running LED strobe before the permission check, so the strobe no longer
				// holds the camera.
				interruptThread();
				call_for_runtimePermission("btnSwitch");

				if (runner != null) {
					runner.requestStop = true;
				}
				// On Android M and later, call_for_runtimePermission has just asked for or
				// explained a missing permission, so the press is dropped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
					return;
				}

				if (cameraState != 0) {
					// "WidgetFlash" "On" means the home-screen widget holds the light, so the
					// press shows the in-use alert, and alertForCameraUserByAnotherApp sets
					// cameraState 0 and hasFlash false.
					String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
					if (wgtFlash.equals("On")) {
						MyWidgetIntentReceiver.crashFromMyWidget = true;
						alertForCameraUserByAnotherApp();
						return;
					}

					hidePopup();
					oneFlash = 1;

					if (runner != null) {
						runner.requestStop = true;
					}

					// The steady light takes over from SOS, strobe and shake, and each of these is
					// switched off first.
					if (sosState == 1) {
						stopSOSTimer();
						btnSos.setImageResource(R.drawable.sos_but_off);
					}

					if (strobState == 1) {
						strobCam();
					}

					if (!shakeOff) {
						shakeONOFF();
					}

					// A player that is still playing is released and recreated, so start() replays
					// the click from the beginning.
					if (soundPref == 0) {
						if (mp.isPlaying()) {
							mp.release();
							mp = null;
							mp = MediaPlayer.create(FlashLighMainActivity.this,
									R.raw.light_switch_off);
						}
						mp.start();
					}

					// Toggles the LED. Turning it off also cancels the auto-off alarm, or, when
					// the widget state is not "Off", turns off the widget's light instead. Turning
					// it on schedules the alarm through startAlarm.
					if (isFlashOn) {
						btnSwitch.setImageResource(R.drawable.flashlight_but_off);

						if (hasFlash) {
							getCamera();

							wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
							if (wgtFlash.equals("Off")) {
								turnOffFlash();
								cancelAlarm();
							} else {
								widgetFlashOff(0);
								isFlashOn = false;
							}
						}

					} else {
						btnSwitch.setImageResource(R.drawable.flashlight_but_on);
						if (hasFlash) {
							getCamera();
							turnOnFlash();
							startAlarm();
						}
					}

					// Without an LED the switch only lights the screen view. turnOnView does
					// nothing when isFlashOn is already true, and tapping flashLayout turns the
					// view off.
					if (!hasFlash) {
						exitWithoutFlash = 0;
						btnSwitch.setImageResource(R.drawable.flashlight_but_on);
						turnOnView();
					}
				} else {
					alertForCameraUserByAnotherApp();
				}
			}
		});

		// Tapping the lit full-screen view turns it off in whichever mode lit it: shake, strobe
		// with the switch's light, SOS, or the switch's light alone.
		flashLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				interruptThread();

				if (runner != null) {
					runner.requestStop = true;
				}

				hidePopup();
				if (!shakeOff) {
					flashViewOff();
				}

				String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
				if (!wgtFlash.equals("Off")) {
					widgetFlashOff(0);
				}
				if (strobState == 1) {
					if (strobOnOff == 1 && oneFlash == 1) {
						flashViewOff();
						if (soundPref == 0) {
							if (mp.isPlaying()) {
								mp.release();
								mp = null;
								mp = MediaPlayer.create(FlashLighMainActivity.this,
										R.raw.light_switch_off);
							}
							mp.start();
						}
					}
				} else {
					// A running SOS timer is cancelled and the screen light closed even when
					// oneFlash is 0.
					if (timerSOS != null) {
						timerSOS.cancel();
						timerSOS = null;
						flashViewOff();
						btnSos.setImageResource(R.drawable.sos_but_off);
						sosState = 0;
					} else {
						if (oneFlash == 1) {
							flashViewOff();
							if (soundPref == 0) {
								if (mp.isPlaying()) {
									mp.release();
									mp = null;
									mp = MediaPlayer.create(FlashLighMainActivity.this, R.raw.light_switch_off);
								}
								mp.start();
							}
						}
					}
				}

				// Marks the screen light as closed, so a later stoptimertask or back press does
				// not animate it again.
				exitWithoutFlash = 1;
			}
		});

		// Consumes every touch on the main layout and closes the location popup on each press.
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();
					hidePopup();
				}
				return true;
			}
		});

		btnLocation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();

					call_for_runtimePermission("btnLocation");
					// Returning false from ACTION_DOWN stops the rest of this gesture from being
					// delivered. ACTION_UP repeats the permission check before acting.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (runner != null) {
						runner.requestStop = true;
					}

					btnLocation.setImageResource(R.drawable.location_but_on);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					// The address lookup runs on an AsyncTask; its onPreExecute shows the popup
					// before doInBackground starts.
					turnGPSOn();
					Getlocation location = new Getlocation();
					location.execute();
				}
				return true;
			}
		});

		btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interruptThread();
				call_for_runtimePermission("btnSound");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
					return;
				}

				if (runner != null) {
					runner.requestStop = true;
				}

				hidePopup();
				// Flips the stored click-sound setting and its button image.
				setSoundImage();
			}
		});

		btnSetting.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();
					call_for_runtimePermission("btnSetting");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}
					if (runner != null) {
						runner.requestStop = true;
					}
					btnSetting.setImageResource(R.drawable.settings_but_on);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}
					// Marks the settings screen as opened from here, so onPause keeps the auto-off
					// alarm and onStart does not schedule another one on return.
					isAppOpen = 1;
					isMainOpen = 1;
					isMainStart = 1;

					// startCamera false tells AdMobAdView that the ad comes before a screen other
					// than the camera. When an interstitial is due, load_interstitial_ad shows it
					// and callActivity opens the settings screen by class name.
					AdMobAdView.startCamera=false;
					if (AdMobAdView.shouldDisplayFullAd()) {
						Log.i("MMM" + Foreground.TAG, "Ad is ready, we should display");
						load_interstitial_ad();
						AdMobAdView.callActivity(FlashLighMainActivity.this, FlashSettingActivity.class.getName());
					} else {
						Log.i("MMM" + Foreground.TAG, "Ad is not ready, we cant display");
						startActivity(new Intent(FlashLighMainActivity.this, FlashSettingActivity.class));
					}
					btnSetting.setImageResource(R.drawable.settings_but_off);
				}
				return true;
			}
		});

		btnMore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();
					if (runner != null) {
						runner.requestStop = true;
					}
					btnMore.setImageResource(R.drawable.more_apps_but_on_rapid);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://search?q=pub:Sample+Apps")));
						// Lets the next onStart return early, so coming back from the store does
						// not relight the torch.
						settingsActivity = true;

					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://play.google.com/store/search?q=pub:Sample+Apps")));
						settingsActivity = true;
					}
					btnMore.setImageResource(R.drawable.more_apps_but_off_rapid);
				}
				return true;
			}
		});

		btnRate.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();

					if (runner != null) {
						runner.requestStop = true;
					}

					btnRate.setImageResource(R.drawable.rate_us_but_on);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Opens this package's page in the store app, and falls back to the web page
					// when no app handles the market scheme.
					Uri uri = Uri.parse("market://details?id="	+ getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id="
										+ getPackageName())));
					}
					btnRate.setImageResource(R.drawable.rate_us_but_off);
				}
				return true;
			}
		});

		btnCompass.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();

					if (runner != null) {
						runner.requestStop = true;
					}

					btnCompass.setImageResource(R.drawable.compass_but_on);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Same bookkeeping and ad choice as the settings button, but opens
					// CompassActivity instead.
					isAppOpen = 1;
					isMainOpen = 1;
					isMainStart = 1;
					AdMobAdView.startCamera=false;
					if (AdMobAdView.shouldDisplayFullAd()) {
						load_interstitial_ad();
						AdMobAdView.callActivity(FlashLighMainActivity.this, CompassActivity.class.getName());
					} else {
						Log.i("MMM" + Foreground.TAG, "Ad is not ready, we cant display");
						startActivity(new Intent(FlashLighMainActivity.this, CompassActivity.class));
					}
					btnCompass.setImageResource(R.drawable.compass_but_off);
				}

				return true;
			}
		});

		btnCamera.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();
					call_for_runtimePermission("btnCamera");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (runner != null) {
						runner.requestStop = true;
					}

					// The pressed image shows only while the camera is free; with the widget's
					// light on, returning false drops the gesture.
					if (cameraState != 0) {
						String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							return false;
						}
						btnCamera.setImageResource(R.drawable.camera_but_on);
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (cameraState != 0) {

						String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							alertForCameraUserByAnotherApp();
							return false;
						}

						// Everything that may hold the LED is switched off before the camera
						// screen opens: the steady light, the widget's light, strobe, SOS and
						// shake. Then the camera itself is released.
						hidePopup();
						stopFlash();
						wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (!wgtFlash.equals("Off")) {
							widgetFlashOff(0);
						}
						if (cameraState == 1) {
							if (strobState == 1) {
								strobCam();
								// strobCam already stops the strobe through stopStrob; strobState
								// is also set to 0 here.
								strobState = 0;
							}
							try {
								if (sosState == 1) {
									stopSOSTimer();
									btnSos.setImageDrawable(getResources().getDrawable(R.drawable.sos_but_off));
									sosState = 0;
								}
							} catch (Exception e) {}
							if (!shakeOff) {
								shakeONOFF();
							}
							// Keeps releaseCameraLock in onStop from releasing the camera once
							// while the camera screen is opening.
							cameraClickState = 1;
							if (hasFlash) {
								releaseCamera();
							}

							AdMobAdView.startCamera=true;
							if (AdMobAdView.shouldDisplayFullAd()) {
								Log.i("MMM" + Foreground.TAG, "Ad is ready, we should display");
								load_interstitial_ad();
								AdMobAdView.callActivity(FlashLighMainActivity.this, true);
							} else {
								// Opens the camera screen by its action with request code 0;
								// onActivityResult reads its "CamActivity" extra.
								startActivityForResult(new Intent("android.intent.action.CameraActivity"), 0);
							}
						} else {
							// Any nonzero cameraState other than 1 shows the alert without opening
							// the camera.
							alert();
							btnCamera.setImageResource(R.drawable.camera_but_off);
						}
					} else {
						alertForCameraUserByAnotherApp();
					}
				}
				return true;

			}
		});

		btnStrob.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();

					// Releases the camera held for the steady light before the strobe needs it;
					// cameraAlreadyRelease makes a second call do nothing.
					releaseCommonActivityCamera();
					call_for_runtimePermission("btnStrob");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (cameraState != 0) {
						String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							return false;
						}

						// Taps on the screen light are ignored while the strobe starts; stopStrob
						// makes the view clickable again.
						flashLayout.setClickable(false);
						// Forcing isFlashOn true makes stopFlash run in every case, turning off
						// the torch, cancelling its alarm and resetting the switch image.
						isFlashOn = true;
						hidePopup();
						stopFlash();

						if (sosState == 1) {
							stopSOSTimer();
							btnSos.setImageResource(R.drawable.sos_but_off);
						}

						if (!shakeOff) {
							shakeONOFF();
						}

						// Only when the strobe is off: shows the pressed image and schedules an
						// auto-off alarm, because ACTION_UP then starts the strobe through
						// strobCam.
						if (strobState == 0) {

							Log.v("ONSTOP", "STROB");
							btnStrob.setImageResource(R.drawable.strobe_but_on);
							startAlarm();
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (cameraState != 0) {
						String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							alertForCameraUserByAnotherApp();
							return false;
						}
						Log.e("STROMCAME", wgtFlash);
						// Clears the on-screen back flag and marks the light as open; strobCam
						// then toggles the strobe on or off.
						btnBackclick = 0;
						exitWithoutFlash = 0;
						wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (!wgtFlash.equals("Off")) {
							widgetFlashOff(0);
						}
						strobCam();

					} else {
						alertForCameraUserByAnotherApp();
					}
				}
				return true;

			}
		});

		btnBack.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Half alpha gives pressed feedback; full alpha restores it on release.
					btnBack.getBackground().setAlpha(128);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnBack.getBackground().setAlpha(255);
					// Shows the main buttons again without stopping the strobe; btnBackclick 1
					// makes the next system back press stop it and leave.
					mainLayout.setVisibility(View.VISIBLE);
					mainStrobLayout.setVisibility(View.GONE);
					btnBackclick = 1;
				}
				return true;
			}
		});

		btnOneflash.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.performClick();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					interruptThread();
					call_for_runtimePermission("btnOneflash");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (runner != null) {
						runner.requestStop = true;
					}

					if (cameraState != 0) {

						String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							return false;
						}

						// Marks the light as open and shows the pressed image until ACTION_UP
						// fires the flash.
						exitWithoutFlash = 0;
						btnOneflash.setImageResource(R.drawable.oneclick_but_on);

						hidePopup();
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
						return false;
					}

					if (cameraState != 0) {

						String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							alertForCameraUserByAnotherApp();
							return false;
						}
						btnOneflash.setImageResource(R.drawable.oneclick_but_off);
						// Ends every other mode first, so the single flash does not collide with
						// any of them.
						stopFlash();
						if (sosState == 1) {
							stopSOSTimer();
							btnSos.setImageResource(R.drawable.sos_but_off);
							sosState = 0;
						}
						if (strobState == 1) {
							strobCam();
						}
						if (!shakeOff) {
							shakeONOFF();
						}
						if (hasFlash) {
							if (cameraState == 1) {
								wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
								if (!wgtFlash.equals("Off")) {
									Log.e("COME WIDGET ONE FLASH", "YEs");
									widgetFlashOff(0);
								}

								// One flash with LED: the torch is switched on and straight back
								// off in one pass. Devices without a usable LED get oneFlashWithoutLed
								// instead.
								try {
									getCamera();
									if (camera != null) {
										try {
											param = camera.getParameters();
											param.setFlashMode(Parameters.FLASH_MODE_TORCH);
											camera.setParameters(param);
											camera.startPreview();
											param = camera.getParameters();
											param.setFlashMode(Parameters.FLASH_MODE_OFF);
											camera.setParameters(param);
											camera.stopPreview();
										} catch (Exception e) {
										}
									}

								} catch (RuntimeException e) {
								}
							} else {
								// With the camera unavailable, the single flash is shown on the
								// screen instead; oneFlash 0 keeps flashLayout's tap from treating
								// it as the switch's light.
								oneFlash = 0;
								oneFlashWithoutLed();
							}
						} else {
							oneFlash = 0;
							oneFlashWithoutLed();

						}
					} else {
						alertForCameraUserByAnotherApp();
					}
				}
				return true;

			}
		});

		btnSos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.d("SOSFlash", "btnSos clicked!");

				interruptThread();
				call_for_runtimePermission("btnSos");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
					return;
				}

				if (runner != null) {
					runner.requestStop = true;
				}

				if (cameraState != 0) {
					String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
					if (wgtFlash.equals("On")) {
						MyWidgetIntentReceiver.crashFromMyWidget = true;
						alertForCameraUserByAnotherApp();
						return;
					}

					// As in btnStrob, forcing isFlashOn true lets stopFlash turn off a steady
					// light and its alarm.
					isFlashOn = true;
					stopFlash();
					hidePopup();

					if (strobState == 1) {
						strobCam();
						Log.d("SOSFlash", "btnSos strobCam() executed!");
					}
					if (!shakeOff) {
						shakeONOFF();
						Log.d("SOSFlash", "btnSos shakeONOFF() executed!");
					}

					wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
					if (!wgtFlash.equals("Off")) {
						widgetFlashOff(0);
						Log.d("SOSFlash", "btnSos widgetFlashOff(0) executed!");
					}

					// Starts the SOS pattern at count 1, with ticks every 1000 ms starting now;
					// initializeSOSTimerTask changes the pace as the count advances.
					if (sosState == 0) {
						Log.d("SOSFlash", "SOS state : 0");
						exitWithoutFlash = 0;
						btnSos.setImageResource(R.drawable.sos_but_on);
						sosCount = 1;
						sosState = 1;

						try {
							timerSOS = new Timer();
							initializeSOSTimerTask();
							timerSOS.schedule(timerSOSTask, 0, 1000);
						} catch (Exception e) {
						}
					}
					else
					{
						Log.d("SOSFlash", "SOS state : 1");

						btnSos.setImageResource(R.drawable.sos_but_off);
						sosState = 0;
						stopSOSTimer();
						// Marks the screen light as closed after SOS ends.
						exitWithoutFlash = 1;
					}

				} else {
					alertForCameraUserByAnotherApp();
				}
			}
		});

		btnShake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interruptThread();
				call_for_runtimePermission("btnShake");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredAnyPermission) {
					return;
				}

				if (runner != null) {
					runner.requestStop = true;
				}

				if (cameraState != 0) {
					String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
					if (wgtFlash.equals("On")) {
						MyWidgetIntentReceiver.crashFromMyWidget = true;
						alertForCameraUserByAnotherApp();
						return;
					}
					hidePopup();

					// wgtFlash cannot be "On" here, so any value other than "Off" still turns off
					// the widget's light before shake takes over.
					if (!wgtFlash.equals("Off")) {
						Log.e("COME WIDGET ONE FLASH", "YEs");
						widgetFlashOff(0);
					}
					// The steady light is switched off, then shake detection is toggled; hearShake
					// turns the light on and off from then on.
					stopFlash();
					shakeONOFF();

				} else {
					alertForCameraUserByAnotherApp();
				}
			}
		});

		// The banner area stays hidden until load_interstitial_ad shows it. The interstitial is
		// requested now, so it may be loaded by the first settings, compass or camera press.
		adMobLayout = (RelativeLayout) findViewById(R.id.wifiutil_ADMOBLayout);
		adMobLayout.setVisibility(View.GONE);
		AdMobAdView.init(this);
		AdMobAdView.initInterstitialAd(getApplicationContext());
		AdMobAdView.requestNewInterstitial();

		// Registers for app foreground and background changes; onDestroy releases the binding.
		listenerBinding = Foreground.get(getApplication()).addListener(this);
		Log.d("MMM" + FlashLighMainActivity.class.getName(), "load_interstitial_ad() fired!");

		// The guided overlay runs once on devices with a flash; "IsSettingHelpShow" 1 stops it on
		// later starts.
		if (hasFlash) {
			int isSettingHelpShow = sharedPreferences.getInt("IsSettingHelpShow", 0);
			if (isSettingHelpShow == 0) {
				currentShowcase = 1;
				showcase();
				editor.putInt("IsSettingHelpShow", 1);
				editor.commit();
			}
		}

		// Asks for all four permissions at first start, because the empty name selects the full
		// list.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			call_for_runtimePermission("");
		}

	}

	/**
	 * Releases the camera at most once until cameraAlreadyRelease is cleared. The flag is set even
	 * when camera is already null. After a release, "ComeIsInUse" "No" records that this app no
	 * longer holds the camera.
	 */
	public void releaseCommonActivityCamera()
	{
		if(!cameraAlreadyRelease)
		{
			cameraAlreadyRelease = true;
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;

				markCameraReleased();
				CommonActivity.alertAlreadyShowing = false;
				editor.putString("ComeIsInUse", "No");
				editor.commit();

			}
		}

	}

	/**
	 * Static stop signal used before nearly every camera action. It sets both runner flags, as
	 * markCameraReleased also does, then interrupts the strobe thread and drops it so a later
	 * start creates a fresh one.
	 */
	public static void interruptThread() {
		if(runner != null){
			runner.requestStop = true;
			runner.isRunning = true;
		}
		if(thread != null)
		{
			Log.v("Strob ", "CURRENT THREAD IS ="+ thread.getId());
			thread.interrupt();
			thread = null;
			Log.v("Strob ", "*******************************************;");
			Log.v("Strob ", "THREAD IS INTERRRUPTED!;");
			Log.v("Strob ", "*******************************************;");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets isMainStart so the next onStart schedules the auto-off alarm, and records the
		// camera as not in use.
		isMainStart = 0;
		Log.d("MMM " + FlashLighMainActivity.class.getName(), " onDestroy() fired!");

		listenerBinding.unbind();


		CommonActivity.alertAlreadyShowing = false;
		editor.putString("ComeIsInUse", "No");
		editor.commit();
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Builds the guided overlay for currentShowcase: 1 targets the settings button and any other
	 * value the compass button. On a device with the compass feature, the first overlay uses
	 * view_custom_button2 as its end button.
	 */
	@SuppressWarnings("deprecation")
	private void showcase() {
		PackageManager pm = FlashLighMainActivity.this.getPackageManager();
		String title = getString(R.string.showcase_main_title);
		String text = getString(R.string.showcase_main_message);
		int endButtonLayout = R.layout.view_custom_button;
		int targetId = R.id.main_img_setting;

		if (currentShowcase == 1) {
			title = getString(R.string.showcase_main_title);
			text = getString(R.string.showcase_main_message);
			targetId = R.id.main_img_setting;

			if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
				endButtonLayout = R.layout.view_custom_button2;
			}

		} else {
			title = getString(R.string.showcase_main_title2);
			text = getString(R.string.showcase_main_message2);
			targetId = R.id.main_img_compass;
		}

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// 12 dp margins, e.g. 36 pixels at a density of 3.
		int margin = (int) (getResources().getDisplayMetrics().density * 12);
		lParams.setMargins(margin, margin, margin, margin);

		sv = new ShowcaseView.Builder(this).withMaterialShowcase()
				.setContentTitle(title).setContentText(title)
				.setContentText(text).setTarget(new ViewTarget(targetId, this))
				.setStyle(R.style.CustomShowcaseTheme2)
				.setShowcaseEventListener(new SimpleShowcaseEventListener() {
					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
						// When the first overlay closes on a device with both a magnetic sensor
						// and the compass feature, currentShowcase becomes 2 and the compass
						// overlay follows; after that the chain ends.
						if (currentShowcase > 1) {
						} else {
							if (hasMagneticField()) {
								PackageManager pm = FlashLighMainActivity.this.getPackageManager();
								if (pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
									currentShowcase++;
									showcase();
								} else {
								}

							}
						}
					}
				}).replaceEndButton(endButtonLayout).build();
		sv.setButtonPosition(lParams);
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onBecameForeground() {
		applicationInBackground = false;
		Log.i("MMM" + Foreground.TAG, getClass().getName() + " became foreground");
	}

	@Override
	public void onBecameBackground() {
		// Re-arms the interstitial, so after the app leaves the foreground the next settings,
		// compass or camera press may show an ad again.
		applicationInBackground = true;
		AdMobAdView.shouldDisplayAd = true;
		AdMobAdView.failedLoadAttempt = 0;
		Log.i("MMM" + Foreground.TAG, getClass().getName() + " went background");
	}

	/**
	 * Shows the ad only if it has already loaded; otherwise nothing happens here. The banner
	 * layout is made visible, and the ad is shown 200 ms later, after which shouldDisplayAd stays
	 * false until onBecameBackground.
	 */
	private void load_interstitial_ad() {
		if (AdMobAdView.mInterstitialAd != null) {
			Log.d("MMM" + FlashLighMainActivity.class.getName(), "AdMob Interestial Not Nulls");
			if (AdMobAdView.mInterstitialAd.isLoaded()) {
				Log.d("MMM" + FlashLighMainActivity.class.getName(), "Ad is Loaded, we can display it");
				adMobLayout.setVisibility(View.VISIBLE);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AdMobAdView.mInterstitialAd.show();
						AdMobAdView.shouldDisplayAd = false;
					}
				}, 200);
			}
		}
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
	}

	/**
	 * ShakeDetector calls this for each shake while shakeONOFF has it started. With an LED and
	 * cameraState 1 it toggles the torch and its auto-off alarm and records shakeLightState;
	 * otherwise shake() fades the screen light in or out.
	 */
	@SuppressLint({ "InlinedApi", "InlinedApi" })
	@Override
	public void hearShake() {
		if (hasFlash == true) {
			if (cameraState == 1) {
				getCamera();
				if (isFlashOn == true) {
					turnOffFlash();
					cancelAlarm();
					shakeLightState = 0;
				} else {
					turnOnFlash();
					startAlarm();
					shakeLightState = 1;
				}
			} else {
				shake();
			}
		} else {
			shake();
		}
	}

	/**
	 * Fetches a readable place for the location popup. onPreExecute shows the popup on the UI
	 * thread and reads GPS and network fixes through appLocationService, doInBackground turns them
	 * into text, and onPostExecute writes that text to locationText.
	 */
	class Getlocation extends AsyncTask<String, String, String> {

		double latitude, longitude;
		Location nwLocation, gpsLocation;
		StringBuilder result;

		@Override
		protected void onPreExecute() {
			locationText.setVisibility(View.VISIBLE);
			locationView.setVisibility(View.VISIBLE);
			locationText.setText(getString(R.string.location_text));
			gpsLocation = appLocationService
					.getLocation(LocationManager.GPS_PROVIDER);
			nwLocation = appLocationService
					.getLocation(LocationManager.NETWORK_PROVIDER);
		}

		@Override
		protected String doInBackground(String... params) {
			Address address;
			// The GPS fix is preferred, then the network fix; with neither, latitude and longitude
			// stay 0.0.
			if (gpsLocation != null) {
				latitude = gpsLocation.getLatitude();
				longitude = gpsLocation.getLongitude();
			} else {
				if (nwLocation != null) {
					Log.d("MMM", "NW Location");
					latitude = nwLocation.getLatitude();
					longitude = nwLocation.getLongitude();
				}
			}

			try {
				result = new StringBuilder();
				Geocoder geoCoder = new Geocoder(FlashLighMainActivity.this, Locale.getDefault());
				List<Address> addresses = null;
				try {
					// Asks the Geocoder for at most one address and uses its first address line.
					// An empty list, a null result or an IOException fall back to latitude and
					// longitude text on two lines.
					addresses = geoCoder.getFromLocation(latitude, longitude, 1);
				} catch (NullPointerException e) {

				}
				if (addresses != null) {
					if (addresses.size() > 0) {
						address = addresses.get(0);
						result.append(address.getAddressLine(0));
					} else {
						result.append("Latitude: " + latitude + "\n" + "Longitude: " + longitude);
					}

				} else {
					result.append("Latitude: " + latitude + "\n" + "Longitude: " + longitude);
				}
			} catch (IOException ex) {
				result.append("Latitude: " + latitude + "\n" + "Longitude: " + longitude);
			}

			return result.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			locationText.setText(result);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MMM " + FlashLighMainActivity.class.getName(), " onResume() fired!");
		// Any LED strobe thread is told to stop when the screen comes back.
		if (runner != null){
			runner.requestStop = true;
		}
		// Closes a dialog left open by the shared base activity, unless this activity is
		// finishing.
		if (!isFinishing()) if (CommonActivity.alertDialog != null && CommonActivity.alertDialog.isShowing()) {
			CommonActivity.alertDialog.dismiss();

		}

		adMobLayout.setVisibility(View.GONE);

		// On Android M and later, requiredAnyPermission is recomputed from scratch over all four
		// permissions; when all are granted, the dialog from call_for_runtimePermission is
		// dismissed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionlistener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
				}

				@Override
				public void onPermissionDenied(ArrayList<String> deniedPermissions) {
					anyPermissionDenied = true;
					Log.d("MMM" + FlashLighMainActivity.this, "anyPermissionDenied[0] = " + anyPermissionDenied);
				}
			};

			requiredAnyPermission = false;
			getMessageForRational(new String[] { Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.ACCESS_FINE_LOCATION });

			if (!requiredAnyPermission) {
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		}

		Log.v("ONSTOP", "RESUME" + " " + isMainOpen + " " + isAppOpen);
		// Coming back from one of this app's screens (isAppOpen still 1) clears isMainOpen. After
		// leaving the app, onPause set isAppOpen to 0, and this sets it back to 1.
		if (isAppOpen == 1) {
			isMainOpen = 0;
		} else {
			isAppOpen = 1;
		}

		// After 200 ms the shared banner view moves into rapidMain. It is first removed from its
		// former parent, because a view can have only one parent.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				if (AdMobAdView.adView != null) {
					if (AdMobAdView.adView.getParent() != null) {
						((ViewGroup) AdMobAdView.adView.getParent()).removeView(AdMobAdView.adView);
					}
					try {
						rapidMain.addView(AdMobAdView.adView, lParams);
					} catch (Exception e) {
					}
				}
			}
		}, 200);

		// onResumeState 0 lets the next battery broadcast redraw the pie once.
		sosBackClick = 0;
		onResumeState = 0;

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A new partial wake lock is acquired on every resume and released in releaseCameraLock or
		// offFlashReceiver; one still held from before the app was left is released first.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MyWakelockTag");
		wakeLock.acquire();
		// The battery receiver registered here is unregistered in onPause, so each resume and
		// pause must stay paired.
		hasFlashSupport();
		getBatteryPercentage();
	}

	/**
	 * Counts the missing permissions among requiredPermission and builds a list of their names.
	 * Example: with camera and location missing, permissionCounter is 2 and the text is the camera
	 * name and the location name, each followed by " , ", before RuntimePermission.getRationalText
	 * formats it. It only ever sets requiredAnyPermission to true, so callers reset it first. With
	 * nothing missing it returns "".
	 */
	private String getMessageForRational(String[] requiredPermission) {

		permissionCounter = 0; permissionCounterWithoutRational = 0; permissionCounterShouldRational = 0;
		String message = "";

		for (String singlePermission : requiredPermission) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(singlePermission) != PackageManager.PERMISSION_GRANTED) {
					permissionCounter++;
					requiredAnyPermission = true;

					if (singlePermission == Manifest.permission.CAMERA) {
						message = message + getString(R.string.permission_CAMERA) + " , ";
					} else if (singlePermission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
						message = message + getString(R.string.permission_WRITE_EXTERNAL_STORAGE) + " , ";
					} else if (singlePermission == Manifest.permission.READ_PHONE_STATE) {
						message = message + getString(R.string.permission_READ_PHONE_STATE) + " , ";
					} else if (singlePermission == Manifest.permission.ACCESS_FINE_LOCATION) {
						message = message + getString(R.string.permission_YOUR_LOCATION) + " , ";
					}

					// Missing permissions are split by shouldShowRequestPermissionRationale into
					// permissionCounterShouldRational and permissionCounterWithoutRational, which
					// decide how call_for_runtimePermission asks.
					if (shouldShowRequestPermissionRationale(singlePermission)) {
						requiredAnyPermission_should_rational = true;
						permissionCounterShouldRational++;
					} else permissionCounterWithoutRational++;
				}
			}
		}

		if (requiredAnyPermission) message = RuntimePermission.getRationalText(message);
		return message;
	}

	private void toggleButtonImage() {
		if (isFlashOn) {
			btnSwitch.setImageResource(R.drawable.flashlight_but_on);
		} else {
			btnSwitch.setImageResource(R.drawable.flashlight_but_off);
		}
	}

	@SuppressLint({ "InlinedApi", "InlinedApi" })
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MMM " + FlashLighMainActivity.class.getName(), " onStart() fired!");
		Log.d("Strob", "onStart() fired!");
		String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
		// While the widget holds the light, onStart only shows the switch as off and leaves the
		// camera alone.
		if (wgtFlash.equals("On")) {
			MyWidgetIntentReceiver.crashFromMyWidget = true;
			isFlashOn = false;
			toggleButtonImage();
			return;
		}

		// soundState defaults to 0, so the click sound is on until setSoundImage stores 1.
		soundState = sharedPreferences.getInt("soundState", 0);
		soundPref = soundState;
		if (soundPref == 0) {
			btnSound.setImageResource(R.drawable.sound_on_button);
		} else {
			btnSound.setImageResource(R.drawable.sound_off_button);
		}

		hasFlashSupport();
		if (hasFlash) {
			try {
				getCamera();
			} catch (RuntimeException e) {
				Log.v("ONACTIVITY ERROR", "YES");
			}
		}

		if (hasFlash) {
			Log.d("MMM " + FlashLighMainActivity.class.getName(), " settingsActivity = " + settingsActivity);
			// Set by the more-apps button; the first onStart after it is used up here without
			// relighting the torch.
			if (settingsActivity) {
				settingsActivity = false;
				return;
			} else {

				// strobOnOff 1 means the strobe layout is not showing; with SOS running, the
				// screen is left as it is.
				if (strobOnOff == 1) {
					if (sosState != 1) {
						mainLayout.setVisibility(View.VISIBLE);
						mainStrobLayout.setVisibility(View.GONE);
						btnStrob.setImageResource(R.drawable.strobe_but_off);
						btnSos.setImageResource(R.drawable.sos_but_off);
						wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (wgtFlash.equals("Off")) {
							isFlashOn = false;
						}
						if (soundPref == 0) {
							if (mp.isPlaying()) {
								mp.release();
								mp = null;
								mp = MediaPlayer.create(FlashLighMainActivity.this, R.raw.light_switch_off);
							}
							mp.start();
						}

						// In this branch the torch comes on unless the camera screen reported back
						// (callFrom 1). The alarm is scheduled only when no other screen of this
						// app was opened from here (isMainStart 0), since the earlier alarm is
						// still pending in that case.
						if (callFrom == 0) {
							turnOnFlash();
							if (isMainStart == 0) {
								Log.v("ONSTOP START", "YES");
								startAlarm();
							}
							toggleButtonImage();

							// On versions newer than M, two clicks run the full switch path twice,
							// which leaves the light in its current state.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
								btnSwitch.performClick();
								btnSwitch.performClick();
							}
						}

					} else {
						Log.e("STROBSOS", "YES");
					}
				} else {
					// The strobe layout was showing when the screen stopped, so the strobe is
					// stopped and the main layout restored.
					Log.d("Strob", "onStart() strobOnOff == 0 and has flash");
					mainStrobLayout.setVisibility(View.GONE);
					mainLayout.setVisibility(View.VISIBLE);
					strobOnOff = 1;
					backState = 0;
					stopStrob();
				}

			}

		} else {
			// Without a flash, a strobe left running (strobOnOff 0) is restarted at the seek
			// bar's current rate.
			if (strobOnOff == 0) {
				Log.d("Strob", "onStart() strobOnOff == 0");
				progress = seekBar.getProgress();
				startStrobLight_for_strob_NonFlash(progress);
			}
		}
		btnCamera.setImageResource(R.drawable.camera_but_off);

	}

	/**
	 * Fades the screen light in over 400 ms; it does nothing if isFlashOn is already true.
	 */
	public void turnOnView() {
		if (isFlashOn == false) {
			Animation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(400);
			flashLayout.startAnimation(alpha);
			flashLayout.setVisibility(View.VISIBLE);
			isFlashOn = true;
		}
	}

	/**
	 * Acts only with an LED: it turns off the torch, then releases the camera and records it as
	 * free, and markCameraReleased also tells the strobe runner to stop.
	 */
	public void releaseCamera() {
		if (hasFlash) {
			turnOffFlash();

			if (camera != null) {
				Log.e("Come Rel", "YES");
				camera.release();
				camera = null;

				markCameraReleased();
				alertAlreadyShowing = false;
				editor.putString("ComeIsInUse", "No");
				editor.commit();
			}
		}

	}

	/**
	 * Decides who owns the light once this screen stops. While the widget holds it, nothing
	 * changes. Otherwise the running mode is written to "AppFlash", "StrobFlash" and "SosFlash"
	 * and handed to the widget by widgetFlashOff(1), or, with no mode running, the camera and wake
	 * lock are released. If the method gets that far, shake detection ends.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("MMM " + FlashLighMainActivity.class.getName(), " onStop() fired!");

		String widgetFlash = sharedPreferences.getString("WidgetFlash", "Off");
		if (widgetFlash.equals("On")) {
			MyWidgetIntentReceiver.crashFromMyWidget = true;
			return;
		}

		// In the background a "ComeIsInUse" value of "Yes" is kept; when another screen of this
		// app took over, it is reset to "No".
		if (applicationInBackground) {
			widgetFlash = sharedPreferences.getString("ComeIsInUse", "No");
			if (widgetFlash.equals("Yes")) {
				alertAlreadyShowing = false;
				editor.putString("ComeIsInUse", "Yes");
				editor.commit();
			}
		} else {
			alertAlreadyShowing = false;
			editor.putString("ComeIsInUse", "No");
			editor.commit();
		}

		// pauseFlash 1 comes from onPause when the steady light was on and back was not pressed.
		if (pauseFlash == 1) {
			widgetFlash = sharedPreferences.getString("WidgetFlash", "Off");
			if (widgetFlash.equals("On")) {
				MyWidgetIntentReceiver.crashFromMyWidget = true;
				return;
			}
			editor.putString("AppFlash", "On");
			editor.putString("StrobFlash", "Off");
			editor.putString("SosFlash", "Off");
			editor.commit();
			widgetFlashOff(1);
		} else {
			if (strobState == 1 || sosState == 1) {
				if (sosState == 1) {
					// After a back press, SOS is stopped and the camera released instead of being
					// handed over.
					if (sosBackClick == 1) {
						stopSOSTimer();
						releaseCameraLock();
					} else {
						widgetFlash = sharedPreferences.getString("WidgetFlash", "Off");
						if (widgetFlash.equals("On")) {
							MyWidgetIntentReceiver.crashFromMyWidget = true;
							return;
						}

						editor.putString("AppFlash", "On");
						// The strobe takes priority over SOS when both flags are set.
						if (strobState == 1) {
							editor.putString("StrobFlash", "On");
							editor.putString("SosFlash", "Off");
						} else if (sosState == 1) {
							editor.putString("StrobFlash", "Off");
							editor.putString("SosFlash", "On");
						}
						editor.commit();
						widgetFlashOff(1);
					}
				} else {
					widgetFlash = sharedPreferences.getString("WidgetFlash", "Off");
					if (widgetFlash.equals("On")) {
						MyWidgetIntentReceiver.crashFromMyWidget = true;
						return;
					}
					editor.putString("AppFlash", "On");
					if (strobState == 1) {
						editor.putString("StrobFlash", "On");
						editor.putString("SosFlash", "Off");
					} else if (sosState == 1) {
						editor.putString("StrobFlash", "Off");
						editor.putString("SosFlash", "On");
					}
					editor.commit();
					widgetFlashOff(1);
				}
			} else {
				releaseCameraLock();
			}
		}
		shakeDetector.stop();
		btnShake.setImageResource(R.drawable.shake_but_off);
		shakeOff = true;
	}

	/**
	 * Releases the camera unless cameraClickState shows the camera screen is opening, then
	 * releases the wake lock and tells the widget the app light is "Off". The Throwable catch
	 * covers a wake lock that is no longer held, whose release throws.
	 */
	private void releaseCameraLock() {
		if (camera != null) {
			if (cameraClickState != 1) {
				camera.release();
				camera = null;
				markCameraReleased();
				alertAlreadyShowing = false;
				editor.putString("AppFlash", "Off");
				editor.putString("ComeIsInUse", "No");
				editor.commit();
				Log.e("RELEASE", "CALL");
				Log.e("RELEASE", "CALL 1");
			} else {
				Log.e("RELEASE", "CALL 2");
				cameraClickState = 0;
			}
		}

		if (wakeLock != null) {
			try {
				wakeLock.release();
				String widgetFlash = sharedPreferences.getString("WidgetFlash", "Off");
				if (widgetFlash.equals("On")) {
					MyWidgetIntentReceiver.crashFromMyWidget = true;
					return;
				}
				editor.putString("AppFlash", "Off");
				editor.commit();
				widgetFlashOff(1);
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Builds a task that posts to the UI handler on each run: with an LED it fetches the camera
	 * and flips the torch, and otherwise it flips the screen view.
	 */
	public void initializeStrobTask() {
		sosTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {

						if (hasFlash) {
							if (hasFlash) {
								getCamera();
							}
							flipFlashLight();
						} else {
							flipFlash();
						}
					}
				});
			}
		};
	}

	/**
	 * isLightOn true shows the screen view and clears the flag; false hides the view and sets the
	 * flag, so successive calls alternate.
	 */
	public void flipFlash() {
		if (isLightOn) {
			flashLayout.setVisibility(View.VISIBLE);
			isLightOn = false;
		} else {
			flashLayout.setVisibility(View.INVISIBLE);
			isLightOn = true;
		}
	}

	/**
	 * Toggles the strobe. Starting needs FEATURE_CAMERA; without it nothing changes, so strobState
	 * stays 0. Starting switches to the strobe layout, and strobOnOff 0 marks that layout as
	 * showing.
	 */
	public void strobCam() {
		hasFlashSupport();
		if (runner != null) {
			runner.requestStop = true;
		}
		if (strobState == 0) {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				// The camera held for the steady light is released first, because the strobe
				// reopens it.
				if (hasFlash)
					releaseCamera();
				flashStrob = 0;
				if (mainLayout != null) {
					mainLayout.setVisibility(View.GONE);
					mainStrobLayout.setVisibility(View.VISIBLE);
				}
				strobRunning = 1;
				if (seekBar != null) {

					// With an LED, the runner thread is started at the seek bar's rate; without
					// one, commonTimer flips the screen view.
					if (hasFlash) {
						Log.d("Strob", "strobCam() has flash support!");
						progress = seekBar.getProgress();

						interruptThread();
						releaseCommonActivityCamera();
						startStrobLight_for_strob(progress);
					} else {
						Log.d("Strob", "strobCam() has NOT flash support!");
						progress = seekBar.getProgress();
						startStrobLight_for_strob_NonFlash(progress);
					}
				}
				strobOnOff = 0;
				strobState = 1;
			}
		} else {
			stopStrob();
		}
	}

	/**
	 * Static so offFlashReceiver can stop a strobe without an activity instance. It always ends
	 * with strobState 0, strobOnOff 1 and exitWithoutFlash 1, whether or not the camera could be
	 * released.
	 */
	public static void stopStrob() {
		if (btnStrob != null)
			btnStrob.setImageResource(R.drawable.strobe_but_off);
		// stoptimertask cancels the screen timer and turns off a steady light before the camera is
		// released below.
		stoptimertask();

		if (hasFlash) {
			if (camera != null) {
				try {
					param = camera.getParameters();
					param.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(param);
					camera.stopPreview();
					camera.release();
					camera = null;
					markCameraReleased();
					alertAlreadyShowing = false;
					editor.putString("ComeIsInUse", "No");
					editor.commit();
				} catch (Exception e) {
				}
			}
		} else {
			if (flashLayout != null)
				flashLayout.setVisibility(View.GONE);
		}
		if (flashLayout != null)
			flashLayout.setClickable(true);
		exitWithoutFlash = 1;

		strobState = 0;
		strobOnOff = 1;

	}

	public void shakeONOFF() {

		// shakeOff is true while shake detection is off. Turning it on first stops strobe and SOS,
		// so a shake does not fight them over the light.
		if (shakeOff) {

			if (strobState == 1) {
				stoptimertask();
				btnStrob.setImageResource(R.drawable.strobe_but_off);
				strobState = 0;
			}

			if (sosState == 1) {
				stopSOSTimer();
				btnSos.setImageResource(R.drawable.sos_but_off);
				sosState = 0;
			}

			btnShake.setImageResource(R.drawable.shake_but_on);
			// ShakeDetector listens through the sensor manager and calls hearShake on each shake
			// until stop() is called.
			shakeDetector.start(sensorManager);
			shakeOff = false;
		} else {
			btnShake.setImageResource(R.drawable.shake_but_off);
			shakeDetector.stop();
			shakeOff = true;
		}
	}

	/**
	 * Fades the screen light out over 300 ms and shows the main buttons; the LED is not touched.
	 */
	public void flashViewOff() {
		btnSwitch.setImageResource(R.drawable.flashlight_but_off);
		Animation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(300);
		flashLayout.startAnimation(alpha);
		flashLayout.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);

		isFlashOn = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("MMM " + FlashLighMainActivity.class.getName(), " onPause() fired!");
		askedForPermissionAlready = false;
		// Tells the LED strobe thread to stop whenever the screen pauses.
		if(runner != null) {
			runner.isRunning = true;
			runner.requestStop = true;
		}
		String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
		if (wgtFlash.equals("On")) {
			MyWidgetIntentReceiver.crashFromMyWidget = true;
			// The receiver registered in onResume is also unregistered on this early return.
			unregisterReceiver(batteryLevelReceiver);
			return;
		}
		Log.v("ONSTOP", "PAUSE" + " " + isMainOpen + " " + isAppOpen);
		// Leaving the app, rather than opening one of its own screens, cancels the auto-off alarm
		// and clears isMainStart, so the next onStart schedules a fresh alarm.
		if (isMainOpen == 0) {
			if (isAppOpen == 1) {
				Log.v("ONSTOP", "PAUSE");
				isAppOpen = 0;
				cancelAlarm();
				isMainStart = 0;
			}
		}

		// Clears the camera-screen result so a later onStart relights the torch.
		callFrom = 0;

		// pauseFlash 1 means the light was on when the app was left other than by the back button.
		// onStop then stores the app flash as on and hands it over.
		if (isFlashOn) {
			if (backState == 1) {
				pauseFlash = 0;
			} else {
				pauseFlash = 1;
			}
		} else {
			pauseFlash = 0;
		}

		// Only the screen-light strobe is stopped here; an LED strobe thread was already told to
		// stop above.
		if (strobOnOff == 0) {
			if (!hasFlash) {
				stoptimertask();
			}
		}

		// SOS is stopped on pause only without an LED; with one, onStop hands SOS to the widget.
		if (sosState == 1) {
			if (!hasFlash) {
				if (timerSOS != null) {
					timerSOS.cancel();
					timerSOS = null;
				}

				if (hasFlash) {
					try {
						if (camera != null) {
							param = camera.getParameters();
							param.setFlashMode(Parameters.FLASH_MODE_OFF);
							camera.setParameters(param);
							camera.stopPreview();
						}
					} catch (Exception e) {
					}
				} else {
					flashLayout.setVisibility(View.GONE);
				}

				sosState = 0;
				btnSos.setImageResource(R.drawable.sos_but_off);
			}
		}

		// A screen light lit by shake is closed when there is no LED.
		if (!shakeOff) {
			hasFlashSupport();
			if (!hasFlash) {
				flashViewOff();
			}
		}
		unregisterReceiver(batteryLevelReceiver);
	}

	@Override
	public void onBackPressed() {
		// With the widget holding the light, back shows the switch as off and leaves.
		String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
		if (wgtFlash.equals("On")) {
			MyWidgetIntentReceiver.crashFromMyWidget = true;
			isFlashOn = false;
			toggleButtonImage();
			super.onBackPressed();
			return;
		}

		// Tells onStop that the screen was left by back, so a running SOS is stopped instead of
		// handed to the widget.
		sosBackClick = 1;

		// strobOnOff 0 means the strobe screen is showing. Back returns to the main screen unless
		// the on-screen back button was tapped first (btnBackclick 1), in which case the strobe
		// stops and the activity is left.
		if (strobOnOff == 0) {
			if (btnBackclick == 1) {
				btnBackclick = 0;
				strobOnOff = 1;
				backState = 0;
				if (strobOnOff == 1) {
					if (backState == 0) {
						strobState = 0;
					}
					stoptimertask();
				}
				super.onBackPressed();
			} else {
				mainStrobLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				strobOnOff = 1;
				backState = 0;
			}
		} else if (strobOnOff == 1) {
			// backState 0 means the previous back press did not leave, so the strobe flag is
			// cleared before stoptimertask.
			if (backState == 0) {
				strobState = 0;
			}
			stoptimertask();

			// When stoptimertask or flashOFF found the light on, lightWasOn is 1. The back press
			// then only turns the light off; the next press, with the light off, leaves the
			// activity.
			if (!(lightWasOn == 1)) {
				backState = 1;
				super.onBackPressed();
			}
		} else {

			if (!(lightWasOn == 1)) {
				backState = 1;
				super.onBackPressed();
			}

		}
	}

	/**
	 * Each tick lights the torch or the screen view, and on counts 1 to 3 and 7 to 9 switches it
	 * straight off again, giving short flashes; counts 4 to 6 leave it lit until the next tick.
	 * Counts 1 to 3 tick every 1000 ms, count 4 reschedules the ticks every 2000 ms for the long
	 * flashes, count 7 returns to 1000 ms, and after 9 the count wraps back to 1.
	 */
	public void initializeSOSTimerTask() {
		timerSOSTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						int delayTime = 0;
						if (hasFlash) {
							if (cameraState == 1) {
								// With an LED, the camera is released and fetched again on every
								// tick; releaseCamera's turnOffFlash also turns off a torch left
								// lit by the previous long flash.
								releaseCamera();
								getCamera();
								if (camera != null) {
									try {
										param.setFlashMode(Parameters.FLASH_MODE_TORCH);
										camera.setParameters(param);
										camera.startPreview();
									} catch (Exception e) {
									}
									if (sosCount <= 3 || sosCount >= 7) {
										try {
											param = camera.getParameters();
											param.setFlashMode(Parameters.FLASH_MODE_OFF);
											camera.setParameters(param);
											camera.stopPreview();
										} catch (Exception e) {
										}
									}
								}
							} else {
								flashLayout.setVisibility(View.VISIBLE);
								Animation alpha = new AlphaAnimation(0, 1);
								alpha.setDuration(500);
								flashLayout.startAnimation(alpha);
								if (sosCount <= 3 || sosCount >= 7)
									flashLayout.setVisibility(View.INVISIBLE);
							}
						} else {
							flashLayout.setVisibility(View.VISIBLE);
							Animation alpha = new AlphaAnimation(0, 1);
							alpha.setDuration(500);
							flashLayout.startAnimation(alpha);
							if (sosCount <= 3 || sosCount >= 7)
								flashLayout.setVisibility(View.INVISIBLE);
						}

						// The count advances before the pace checks, so the change to 2000 ms
						// comes after the third short flash. Example: counts 1, 2 and 3 come 1 s
						// apart, then counts 4, 5 and 6 come 2 s apart, starting 1 s after the
						// change.
						sosCount = sosCount + 1;

						if (sosCount == 4) {
							try {
								if (timerSOS != null) {
									timerSOS.cancel();
									timerSOS = null;
									delayTime = 2000;
								}
								timerSOS = new Timer();
								initializeSOSTimerTask();
								timerSOS.schedule(timerSOSTask, 1000, delayTime);
							} catch (Exception e) {
							}
						}

						if (sosCount == 7) {
							try {
								// Pauses the UI thread for 100 ms before going back to the 1000 ms
								// pace.
								Thread.sleep(100);

								if (timerSOS != null) {
									timerSOS.cancel();
									timerSOS = null;
									delayTime = 1000;
								}
								timerSOS = new Timer();
								initializeSOSTimerTask();
								timerSOS.schedule(timerSOSTask, 1000, delayTime);
							} catch (Exception e) {
							}
						}

						if (sosCount > 9) {
							sosCount = 1;
						}

					}
				});
			}
		};
	}

	/**
	 * Cancels the SOS timer and, with an LED, releases the camera and records it as free. It does
	 * not change sosState, so callers reset that themselves.
	 */
	public void stopSOSTimer() {
		if (timerSOS != null)
			timerSOS.cancel();
		timerSOS = null;

		if (hasFlash) {
			if (camera != null) {
				Log.e("Sos Cancel", "Come");
				try {
					camera.release();
					camera = null;
					markCameraReleased();
					alertAlreadyShowing = false;
					editor.putString("ComeIsInUse", "No");
					editor.commit();
					turnOffFlash();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Acts only while isFlashOn is true: it turns off the torch, cancels the auto-off alarm and
	 * resets the switch image. Callers that need it to run in every case set isFlashOn to true
	 * first.
	 */
	public void stopFlash() {
		Log.v("Locked Stop MAin", "Flash");
		if (isFlashOn) {
			turnOffFlash();
			cancelAlarm();
			isFlashOn = false;
			toggleButtonImage();
		}
	}

	/**
	 * Static so stopStrob and offFlashReceiver can use it. When it turns the light off it
	 * records lightWasOn = 1, otherwise 0. With a usable flash it switches the LED off and releases
	 * the camera; otherwise it hides the screen light unless exitWithoutFlash is already 1.
	 */
	public static void stoptimertask() {

		try {
			// A running commonTimer means the screen strobe or startStrobLight was on; this branch
			// also turns off a steady LED and releases the camera.
			if (commonTimer != null) {
				commonTimer.cancel();
				commonTimer = null;

				if (hasFlash) {
					if (isFlashOn) {
						if (btnSwitch != null)
							btnSwitch.setImageResource(R.drawable.flashlight_but_off);
						isFlashOn = false;
						lightWasOn = 1;
					} else {
						lightWasOn = 0;
					}

					if (cameraState == 1) {

						try {
							getCamera();
							if (camera != null) {
								try {
									param = camera.getParameters();
									param.setFlashMode(Parameters.FLASH_MODE_OFF);
									camera.setParameters(param);
									camera.stopPreview();
									camera.release();
									camera = null;

									markCameraReleased();
									alertAlreadyShowing = false;
									editor.putString("ComeIsInUse", "No");
									editor.commit();
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
							if (camera != null) {
								camera.stopPreview();
								camera.release();
								camera = null;

								markCameraReleased();
								alertAlreadyShowing = false;
								editor.putString("ComeIsInUse", "No");
								editor.commit();
							}
						}

						strobRunning = 0;
						camera = null;
					} else {
						if (exitWithoutFlash != 1) {
							flashOFF();
						}
					}
				} else {
					if (exitWithoutFlash != 1) {
						flashOFF();
					}
				}
			} else {
				// With no timer and no LED, only the screen light needs closing.
				if (!hasFlash) {
					if (exitWithoutFlash != 1) {
						flashOFF();
					}
					return;
				}

				if (isFlashOn) {

					if (btnSwitch != null)
						btnSwitch.setImageResource(R.drawable.flashlight_but_off);
					String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
					if (!wgtFlash.equals("Off")) {
						widgetFlashOff(0);
					}
					isFlashOn = false;
					lightWasOn = 1;
				} else {
					lightWasOn = 0;
				}

				// The camera must be fetched before its flash mode can be set to off; with none
				// available, the method returns early.
				if (cameraState == 1) {
					getCamera();
					if (camera == null)
						return;
				} else {
					if (exitWithoutFlash != 1) {
						flashOFF();
					}
					return;
				}

				try {
					param = camera.getParameters();
					param.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(param);
					camera.stopPreview();
					camera.release();
					strobRunning = 0;
					camera = null;

					markCameraReleased();
					alertAlreadyShowing = false;
					editor.putString("ComeIsInUse", "No");
					editor.commit();
				} catch (Exception e) {
				}

			}

		} catch (Exception e) {
			// On any failure, the app light is handed to the widget as off, unless the widget
			// holds the light.
			String wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
			if (wgtFlash.equals("Off")) {
				wgtFlash = sharedPreferences.getString("WidgetFlash", "Off");
				if (wgtFlash.equals("On")) {
					MyWidgetIntentReceiver.crashFromMyWidget = true;
					return;
				}
				widgetFlashOff(1);
				isFlashOn = false;
			}
		}

	}

	/**
	 * Alternates the strobe light. With an LED and cameraState 1, isLightOn true switches the
	 * torch off and false switches it on; otherwise the screen view is made visible or invisible.
	 * Either way, isLightOn then flips.
	 */
	public void flipFlashLight() {

		if (isLightOn) {

			// cameraState is 0 when another application holds the camera
			if (hasFlash && cameraState == 1) {
				// Needs camera and param already obtained by the timer task. With either missing
				// the LED step is skipped, but isLightOn still flips.
				if (camera != null && param != null) {
					param.setFlashMode(Parameters.FLASH_MODE_OFF);
					if (camera != null && param != null) {
						camera.setParameters(param);
					}
				}
			} else {
				flashLayout.setVisibility(View.VISIBLE);
				if (hasFlash) {
					Log.v("Strob ", "isLightOn = true; ### hasFlash = true ### and cameraState == else");
				} else {
					Log.v("Strob ", "isLightOn = true; ### hasFlash = false ### else");
				}
			}
			isLightOn = false;
		} else {
			try {
				if (hasFlash && cameraState == 1) {
					if (camera != null && param != null) {
						param.setFlashMode(Parameters.FLASH_MODE_TORCH);
						if (camera != null && param != null) {
							camera.setParameters(param);
						}
					}
				} else {
					flashLayout.setVisibility(View.INVISIBLE);
					if (hasFlash) {
						Log.v("Strob ", "isLightOn = false; ### hasFlash = true ### and cameraState == else");
					} else {
						Log.v("Strob ", "isLightOn = false; ### hasFlash = false ### else");
					}
				}
				isLightOn = true;

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Creates the task that commonTimer runs. Each run is posted to a handler created here on the
	 * calling UI thread, since views and the camera are touched. With an LED and strobRunning 1,
	 * the camera gets a SurfaceTexture as its preview target and the preview starts before
	 * flipFlashLight sets the flash mode.
	 */
	public void initializeCommonTimerTask() {
		commonTimerTask = null;
		handler = new Handler();
		commonTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (hasFlash && cameraState == 1) {
							flashLayout.setVisibility(View.GONE);

							// strobRunning is 1 only while a strobe is running (set by strobCam,
							// cleared by stoptimertask), so late ticks after a stop do nothing.
							if (strobRunning == 1) {
								getCamera();
								if (camera == null || param == null) {
									getCamera();
								}
								try {
									if (camera != null) {
										camera.setPreviewTexture(new SurfaceTexture(0));

										param = null;

										param = camera.getParameters();
										camera.startPreview();
									}
								} catch (Exception e) {
								}
							}
						}

						if (strobRunning == 1) {
							Log.v("Strob ", "cameraState = " + cameraState);
							flipFlashLight();
						}
					}
				});
			}
		};
	}

	/**
	 * Schedules commonTimer with a period of 1250 ms minus the seek bar position, e.g. position 20
	 * gives 1230 ms; without a seek bar the period is 50 ms. Any earlier timer is cancelled first.
	 */
	public void startStrobLight(int pro) {
		try {
			if (seekBar != null) {
				progress = 1250 - seekBar.getProgress();
			} else {
				progress = 50;
			}

			Log.v("Strob Progreaaa", progress + "");

			if (commonTimer != null) {
				commonTimer.cancel();
				commonTimer = null;
			}

			commonTimer = new Timer();
			initializeCommonTimerTask();
			commonTimer.schedule(commonTimerTask, 0, progress);
		} catch (Exception e) {
		}
	}

	/**
	 * The period is 2050 ms minus 100 ms per seek step: position 0 gives 2050 ms, 15 gives 550 ms
	 * and 20 gives 50 ms between flips, so one on-off cycle takes twice the period.
	 */
	public void startStrobLight_for_strob_NonFlash(int pro) {
		try {
			if (seekBar != null) {
				progress = 2050 - seekBar.getProgress() * 100;
			} else {
				progress = 50;
			}

			Log.v("Strob Progreaaa", progress + "");

			if (commonTimer != null) {
				commonTimer.cancel();
				commonTimer = null;
			}

			commonTimer = new Timer();
			initializeCommonTimerTask();
			commonTimer.schedule(commonTimerTask, 0, progress);
		} catch (Exception e) {
		}
	}


	public long currentThreadID = 0;
	/**
	 * Rescales the runner's delays to the field progress through setSeekbarFreqProgress and
	 * replaces any running strobe thread with a new one on the same runner. It then clears
	 * requestStop and isRunning; interruptThread and markCameraReleased set them again to stop the
	 * strobe.
	 */
	public void startStrobLight_for_strob(int pro)
	{
		try {
			Log.v("Strob ", "startStrobLight_for_strob();");
			Log.v("Strob ", "progress = "+progress );
			setSeekbarFreqProgress(progress);

			interruptThread();
			thread = new Thread(runner);
			thread.start();
			currentThreadID = thread.getId();
			if (runner != null) {
				runner.isRunning = false;
				runner.requestStop = false;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Registers a receiver for the battery broadcast, which the system delivers at once because it
	 * is sticky. Only the first delivery after each onResume animates the pie. The level is scaled
	 * to a percentage, e.g. level 45 on a scale of 50 gives 90, and missing extras give -1.
	 */
	private void getBatteryPercentage() {
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (onResumeState == 0) {
					mProgressPieViewInverted.setProgress(0);

					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

					int batteryPct = -1;
					if (level >= 0 && scale > 0) {
						batteryPct = level * 100 / scale;
					}
					mProgressPieViewInverted.setAnimationSpeed(50);
					mProgressPieViewInverted.animateProgressFill(batteryPct);
					onResumeState = 1;
				}
			}
		};
		batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	/**
	 * Flips the stored sound setting: 0 (sound on) becomes 1 and shows the off image, and any
	 * other value becomes 0. Both "soundState" and "state" get the new value, and soundPref
	 * follows it.
	 */
	public void setSoundImage() {
		soundState = sharedPreferences.getInt("soundState", 0);
		soundPref = soundState;
		if (soundState == 0) {
			btnSound.setImageResource(R.drawable.sound_off_button);
			editor.putInt("soundState", 1);
			editor.putInt("state", 1);
			soundPref = 1;
		} else {
			btnSound.setImageResource(R.drawable.sound_on_button);
			editor.putInt("soundState", 0);
			editor.putInt("state", 0);
			soundPref = 0;
		}
		editor.commit();

	}

	/**
	 * Closes the location popup and resets the location button image.
	 */
	public void hidePopup() {
		btnLocation.setImageResource(R.drawable.location_but_off);
		locationText.setVisibility(View.INVISIBLE);
		locationView.setVisibility(View.INVISIBLE);
	}

	public static void flashOFF() {
		// The fade-out runs only if the light was not already recorded as on by lightWasOn.
		// lightWasOn is then reset from isFlashOn for the next back press.
		if (!(lightWasOn == 1)) {
			Animation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			flashLayout.startAnimation(alpha);
			flashLayout.setVisibility(View.INVISIBLE);
			flashLayout.setVisibility(View.GONE);
		}

		if (isFlashOn) {
			btnSwitch.setImageResource(R.drawable.flashlight_but_off);
			isFlashOn = false;
			lightWasOn = 1;
		} else {
			lightWasOn = 0;
		}
	}

	/**
	 * Runs when the auto-off alarm from startAlarm fires. It uses only static state, so it works
	 * whether or not the screen is showing, and it acts only while isAppOpen is 1 and hasFlash is
	 * true. A running strobe is stopped and the main layout restored, then the torch is turned
	 * off. With no switch button in this process, the wake lock is released and "AppFlash" is
	 * stored as "Off".
	 */
	public static class offFlashReceiver extends BroadcastReceiver {
		@SuppressLint({ "InlinedApi", "InlinedApi" })
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAppOpen == 1) {
				if (hasFlash) {

					if (strobState == 1) {
						mainLayout.setVisibility(View.VISIBLE);
						mainStrobLayout.setVisibility(View.GONE);
						// btnBackclick 1 makes the next system back press leave the activity
						// instead of returning from the strobe layout.
						btnBackclick = 1;

						try {
							stopStrob();
							interruptThread();
							turnOffFlash();
							isFlashOn = false;
						} catch (Exception e) {
						}
					} else {
						turnOffFlash();
						isFlashOn = false;
					}
					if (!shakeOff) {
						shakeLightState = 0;
					}
					if (btnSwitch != null) {
						btnSwitch.setImageResource(R.drawable.flashlight_but_off);
					} else {
						if (wakeLock != null) {
							try {
								wakeLock.release();
								editor.putString("AppFlash", "Off");
								editor.commit();
							} catch (Throwable th) {

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Screen-light toggle used by hearShake without an LED: it fades the view out over 500 ms when
	 * lit, and otherwise turnOnView fades it in.
	 */
	public void shake() {
		if (isFlashOn == true) {
			Animation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			flashLayout.startAnimation(alpha);
			flashLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			isFlashOn = false;
		} else {
			turnOnView();
		}
	}

	/**
	 * Shows a single flash on the screen: the view gets a 1000 ms fade-in, then a 500 ms fade-out
	 * starts and the view ends GONE. exitWithoutFlash is 0 during the flash and 1 after it.
	 */
	public void oneFlashWithoutLed() {
		exitWithoutFlash = 0;
		flashLayout.setVisibility(View.VISIBLE);
		Animation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(1000);
		flashLayout.startAnimation(alpha);

		Animation alpha1 = new AlphaAnimation(1, 0);
		alpha1.setDuration(500);
		flashLayout.startAnimation(alpha1);
		flashLayout.setVisibility(View.GONE);
		exitWithoutFlash = 1;
	}

	/**
	 * Releases the torch and camera, then the wake lock, which also hands "AppFlash" "Off" to the
	 * widget.
	 */
	public void CalFunction() {

		releaseCamera();
		releaseCameraLock();

	}

	/**
	 * Forces hasFlash true before toggling the strobe, so strobCam takes the LED path.
	 */
	public void CalStrobFunction() {
		hasFlash = true;
		strobCam();

	}

	/**
	 * Forces hasFlash true so stopSOSTimer releases the camera, then marks SOS as stopped.
	 */
	public void CalSosFunction() {
		hasFlash = true;
		stopSOSTimer();
		sosState = 0;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are read: "Come" in "CamActivity" sets callFrom to 1, and any
		// other value sets it to 0.
		if (resultCode == RESULT_OK) {
			String camActivity = data.getExtras().getString("CamActivity");
			if (camActivity.equals("Come")) {
				callFrom = 1;
				// A stopped caller gets its result after onStart, which has lit the torch again.
				stopFlash();
			} else {
				callFrom = 0;
			}
		}

	}

	public void turnGPSOn() {
	}

	/**
	 * Schedules offFlashReceiver after "FlashOffTime" seconds, and a value of 0 turns auto-off
	 * off. Example: 30 makes the alarm fire 30000 ms from now and wake the device. From KitKat on,
	 * set() is inexact, so setExact is used there. The shared pendingIntent lets cancelAlarm
	 * cancel this alarm.
	 */
	public void startAlarm() {
		final int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		int flashOff = sharedPreferences.getInt("FlashOffTime", 0);
		if (flashOff != 0) {
			Log.v("ONSTOP SET", "CALL");
			Intent myIntent = new Intent(FlashLighMainActivity.this,offFlashReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(FlashLighMainActivity.this,0, myIntent,0);
			manager = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (currentApiVersion < Build.VERSION_CODES.KITKAT) {
				manager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + (flashOff * 1000), pendingIntent);
			}else{
				manager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + (flashOff * 1000), pendingIntent);
			}
		}
	}

	/**
	 * Static so the static helpers can call it; it does nothing until startAlarm has set manager.
	 */
	public static void cancelAlarm() {
		Log.v("ONSTOP CANCEL", "CALL");
		if (manager != null) {
			manager.cancel(pendingIntent);
		}

	}

	/**
	 * 1 hands the app's light state, just stored in "AppFlash", over to the widget; 0 turns off
	 * the light the widget holds before the app takes it.
	 */
	private static void widgetFlashOff(int i) {
		if (i == 1) {
			editor.putString("ComeFromFlash", "Yes");
			editor.commit();
			context.sendBroadcast(new Intent("com.lorlalin.flashlight.intent.action.CHANGE_PICTURE"));
		} else {
			new MyWidgetIntentReceiver().turnOffFlash();
			updateImageButton(0);
		}
	}

	/**
	 * True when the device reports a default magnetic field sensor.
	 */
	public boolean hasMagneticField() {
		SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor sensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensor != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Called after each camera release in this class: it sets cameraAlreadyRelease and tells the
	 * strobe runner to stop.
	 */
	public static void markCameraReleased() {
		cameraAlreadyRelease = true;
		if(runner != null) {
			runner.requestStop = true;
			runner.isRunning = true;
		}

	}

	/**
	 * Shows the in-use alert and drops to screen-light mode: cameraState 0 sends later presses to
	 * the alert, and hasFlash false sends the light paths to flashLayout.
	 */
	public void alertForCameraUserByAnotherApp() {
		alert();
		cameraState = 0;
		hasFlash = false;
	}

	/**
	 * Delays are in milliseconds, so 1000 divided by their sum is the frequency in hertz, e.g. 200
	 * ms off and 300 ms on give 2 Hz; a sum of zero or less gives 0.
	 */
	private double freqFromDelays(double offDelay, double onDelay) {
		double totalDelay = offDelay + onDelay;
		return totalDelay <= 0 ? 0 : 1000.0 / totalDelay;
	}

	/**
	 * Positions 0 to 9 map to 0.1 to 1.0 Hz in tenths, and positions from 10 up map to whole hertz
	 * from 1, e.g. 4 gives 0.5 Hz and 14 gives 5 Hz. Negative positions count as 0.
	 */
	private double seekToFreq(int v) {
		if (v < 0)
			v = 0;

		double freq = (v <= 9) ? (v / 10.0 + 0.1) : (v - 10.0 + 1);
		return freq;
	}

	private int freqToSeek(double freq) {
		// The inverse of seekToFreq: below 0.94 Hz the result is round(freq * 10) - 1, so 0.3 Hz
		// gives 2. Above 0.94 Hz the result is round(freq) + 9, so 10 Hz gives 19. The result is
		// clamped to 0..20.
		int v = (freq <= 0.94) ? ((int) Math.round(freq * 10) - 1)
				: ((int) Math.round(freq) + 9);

		if (v < 0)
			v = 0;
		if (v > maxSeekFreq)
			v = maxSeekFreq;

		return v;
	}

	/**
	 * Sets the runner's delays for the new frequency while keeping its off-to-on ratio. Example:
	 * 100 ms off and 300 ms on give r = 1/3 and a duty of 0.25; position 14 means 5 Hz, a 200 ms
	 * cycle, so 50 ms off and 150 ms on. A delayOn of zero or less is first set to 1, so the ratio
	 * stays finite.
	 */
	private void setSeekbarFreqProgress(int progressValue) {
		frequency = seekToFreq(progressValue);
		if (frequency <= 0)
			frequency = 1;

		if (runner != null) {
			if (runner.delayOn <= 0)
				runner.delayOn = 1;

			double r = runner.delayOff / runner.delayOn;
			double dutyCycle = r / (r + 1);
			double cycle = 1000 / frequency;
			runner.delayOff = cycle * dutyCycle;
			runner.delayOn = cycle * (1 - dutyCycle);
		}

	}

	/**
	 * Listener handed to TedPermission; it is replaced on every permission check.
	 */
	public PermissionListener permissionlistener;
	/**
	 * Filled by getMessageForRational: the number of missing permissions, and how many of those do
	 * or do not need a rationale.
	 */
	public int permissionCounter = 0, permissionCounterWithoutRational = 0, permissionCounterShouldRational = 0;
	/**
	 * Set by the first permission request; later checks that find missing permissions show the
	 * settings dialog instead.
	 */
	public boolean alreadyAsked = false;
	/**
	 * Upper clamp for freqToSeek.
	 */
	private final int maxSeekFreq = 20;

	boolean anyPermissionDenied = false;
	private boolean askedForPermissionAlready = false;

	/**
	 * On Android M and later, picks the permissions a control needs and asks for the missing ones.
	 * Flash controls need only CAMERA, the camera button adds storage, location needs fine
	 * location, and settings or any other name, including "", needs all four. The result ends up
	 * in requiredAnyPermission, which callers check right after to drop the press.
	 */
	private void call_for_runtimePermission(String called_Method_name) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionlistener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					try {
						getCamera();

					} catch (Exception ex) {
					}
				}

				@Override
				public void onPermissionDenied(ArrayList<String> deniedPermissions) {
					try {
						getCamera();
					} catch (Exception ex) {
					}
					anyPermissionDenied = true;
					Log.d("MMM" + FlashLighMainActivity.this, "anyPermissionDenied[0] = " + anyPermissionDenied);
				}
			};

			String[] getPermission_from_here = null;

			requiredAnyPermission = false;

			if (called_Method_name.equalsIgnoreCase("btnOneflash") || called_Method_name.equalsIgnoreCase("btnStrob") || called_Method_name.equalsIgnoreCase("btnSwitch")
					|| called_Method_name.equalsIgnoreCase("btnSos") || called_Method_name.equalsIgnoreCase("btnSos") || called_Method_name.equalsIgnoreCase("btnShake")) {
				getPermission_from_here = new String[]{Manifest.permission.CAMERA};
			} else if (called_Method_name.equalsIgnoreCase("btnCamera")) {
				getPermission_from_here = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			} else if (called_Method_name.equalsIgnoreCase("btnLocation")) {
				getPermission_from_here = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
			} else if (called_Method_name.equalsIgnoreCase("btnSetting")) {
				getPermission_from_here = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
			} else {
				getPermission_from_here = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
			}

			String needPermissionForText = getString(R.string.permission_extra_rational_string);
			if (getPermission_from_here[0] != null) {
				needPermissionForText = getMessageForRational(getPermission_from_here);
			}

			Log.d("MMM" + this, "requiredAnyPermission = " + requiredAnyPermission);
			if (requiredAnyPermission) {
				if (alreadyAsked == false) {
					alreadyAsked = true;
					// On the first request, when every requested permission is missing, the
					// request is made without a rationale. When only some are missing and at least
					// one needs a rationale, the rationale message names them.
					if (permissionCounter == getPermission_from_here.length) {

						new TedPermission(this)
								.setPermissionListener(permissionlistener)
								.setGotoSettingButtonText(getString(R.string.text_Settings))
								.setPermissions(getPermission_from_here).check();

					} else if (permissionCounterShouldRational >= 1) {
						new TedPermission(this)
								.setPermissionListener(permissionlistener)
								.setRationaleMessage(getString(R.string.permission_RATIONAL) + " " + needPermissionForText)
								.setGotoSettingButtonText(getString(R.string.text_Settings))
								.setPermissions(getPermission_from_here).check();
					}
				} else {

					// After the first request, missing permissions lead to a dialog whose settings
					// button opens this app's details page; the other button only closes it.
					if (requiredAnyPermission_should_rational) anyPermissionDenied = true;
					Log.d("MMM" + this, "check value of requiredAnyPermission_should_rational = " + requiredAnyPermission_should_rational);
					Log.d("MMM" + this, "check value of anyPermissionDenied[0] = " + anyPermissionDenied);

					if (builder == null) {
						builder = new AlertDialog.Builder(this);
					}
					builder.setMessage(getString(R.string.permission_SETTINGS))
							.setPositiveButton(getString(R.string.text_Dashboard),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									})
							.setNegativeButton(getString(R.string.text_Settings),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent();
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts("package", getPackageName(), null);
											intent.setData(uri);
											startActivity(intent);
											dialog.cancel();
										}
									})
							.setCancelable(true)
							.create();

					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
					alertDialog = builder.create();
					alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							AlertDialog dialog = (AlertDialog) dialogInterface;
							// Clearing the transformation method shows the button labels as
							// written instead of in capitals.
							dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTransformationMethod(null);
							dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTransformationMethod(null);
						}
					});
					if (alertDialog != null) alertDialog.show();
				}
			} else {
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		}
	}


}
