/*
 * Shows the flash-alert settings as a sectioned list, saves each toggle and the flash-off delay to
 * the "flash" preferences, and schedules the alarm that turns the flash off. onCreate fills the
 * adapter with header and item rows in a fixed order. Both the click listener and getView pick
 * their behaviour by list position, so those positions must stay in step with that order. The
 * lifecycle methods combine static flags on FlashLighMainActivity with this screen's own state
 * fields to decide when the off alarm is restarted. permissionAccess sends the user back to the
 * main screen while any of four runtime permissions is missing.
 */
package com.lorlalin.flashlight;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlalin.flashlight.admob.AdMobAdView;
import com.lorlalin.flashlight.f_utils.RuntimePermission;

import java.util.ArrayList;
import java.util.TreeSet;

public class FlashSettingActivity extends Activity {
    /**
     * Static so the alarm scheduled here stays reachable after this activity finishes; startAlarm
     * overwrites both each time it schedules.
     */
    public static AlarmManager manager;
    public static PendingIntent pendingIntent;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    /**
     * 0 while the screen is in the foreground; set to 1 just before a deliberate exit so onPause
     * does not mark the app as closed.
     */
    public int state = 0;
    /**
     * Becomes 1 once startAlarm schedules an alarm, so leaving by back does not schedule a second
     * one; onCreate resets it to 0.
     */
    public int isStartAlarm = 0;
    /**
     * Shared with IncomingCall through the same "flash" file: the call, normal, vibrate and silent
     * toggles written here are what that receiver reads when a call rings.
     */
    static SharedPreferences sharedPreferences;
    static SharedPreferences.Editor editor;
    private LinearLayout rapidMain;
    private ListView settingListView;
    private CustomSettingListAdapter listAdapter;
    private ImageButton backButton;
    /**
     * Backing data for the adapter; headers and items share it, and an entry's index is the
     * position that the click listener and getView test.
     */
    private ArrayList<String> settingitemList = new ArrayList<String>();
    /**
     * Filled in by getMessageForRational: requiredAnyPermission turns true when any of the four
     * checked permissions is not granted, and the counters split the missing ones by whether a
     * rationale should be shown.
     */
    public boolean requiredAnyPermission = false;
    public int permissionCounter = 0;
    public int permissionCounterWithoutRational = 0;
    public int permissionCounterShouldRational = 0;
    /**
     * Keeps onCreate and the onResume that follows it from both running the permission check;
     * onPause clears it, so each return to the screen checks again.
     */
    private boolean askedForPermissionAlready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        if (!askedForPermissionAlready) {
            askedForPermissionAlready = true;
            Log.d("MMM" + FlashSettingActivity.this, "onCreate()  permissionAccess();  fired!");
            permissionAccess();
        }

        // A fresh instance has not scheduled any alarm yet.
        isStartAlarm = 0;
        sharedPreferences = getSharedPreferences("flash", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        rapidMain = (LinearLayout) findViewById(R.id.mainLayout);
        settingListView = (ListView) findViewById(R.id.settingListView);
        settingListView.setOnItemClickListener(newItemClickListener);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking a deliberate exit keeps onPause from setting isAppOpen to 0 as the
                // screen finishes.
                state = 1;
                FlashLighMainActivity.isAppOpen = 1;
                if (isStartAlarm == 0) {
                    startAlarm();
                }
                finish();
            }
        });

        // Entries land at fixed positions: headers at 0, 2, 6, 8, 10 and 13, the call toggle at 1,
        // the normal, vibrate and silent toggles at 3 to 5, the flash-off time at 7, sound at 9,
        // about at 11 and rate at 12. The position checks elsewhere rely on this order.
        listAdapter = new CustomSettingListAdapter();
        listAdapter.addSectionHeaderItem(getString(R.string.setting_item_status));
        listAdapter.addItem(getString(R.string.setting_item_call));

        listAdapter.addSectionHeaderItem(getString(R.string.setting_item_flashalert));
        listAdapter.addItem(getString(R.string.setting_item_normal));
        listAdapter.addItem(getString(R.string.setting_item_vibrate));
        listAdapter.addItem(getString(R.string.setting_item_silent));

        listAdapter.addSectionHeaderItem(getString(R.string.setting_item_flashoff_head));
        listAdapter.addItem(getString(R.string.setting_item_flashofftime));

        listAdapter.addSectionHeaderItem(" ");
        listAdapter.addItem(getString(R.string.setting_item_sound));

        listAdapter.addSectionHeaderItem(" ");
        listAdapter.addItem(getString(R.string.setting_item_about));
        listAdapter.addItem(getString(R.string.setting_item_rate));
        listAdapter.addSectionHeaderItem(" ");

        settingListView.setAdapter(listAdapter);

        // Tells the main activity that the settings screen was opened, but only when that activity
        // has set its static context.
        if (FlashLighMainActivity.context != null) {
            FlashLighMainActivity.settingsActivity = true;
        }


    }


    @Override
    protected void onPause() {
        super.onPause();

        // Cleared so that the next onResume runs the permission check again.
        askedForPermissionAlready = false;
        Log.d("MMM" + FlashSettingActivity.this, "onPause();  fired!");

        Log.v("ONSTOP", "PAUSE ");
        // A pause with state still 0 means the screen was left some other way than back or the
        // back button, so the app is recorded as not open.
        if (state == 0) {
            FlashLighMainActivity.isAppOpen = 0;
        }
    }


    @Override
    public void onBackPressed() {
        Log.v("ONSTOP", "BACK ");
        state = 1;
        FlashLighMainActivity.isAppOpen = 1;

        // Schedules the flash-off alarm on leaving, unless this instance already scheduled one.
        if (isStartAlarm == 0) {
            startAlarm();
        }
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!askedForPermissionAlready) {
            askedForPermissionAlready = true;
            Log.d("MMM" + FlashSettingActivity.this, "onResume()  permissionAccess();  fired!");
            permissionAccess();
        }

        // Reset so that a later pause which is not a deliberate exit marks the app as closed.
        state = 0;
        // isAppOpen 0 means the app was in the background; on coming back, the pending off alarm
        // is cancelled and a new one starts counting from now.
        if (FlashLighMainActivity.isAppOpen == 0) {
            FlashLighMainActivity.isAppOpen = 1;
            FlashLighMainActivity.cancelAlarm();
            startAlarm();
        }
        // After 200 ms, moves the shared ad view into this screen's layout. A view can have only
        // one parent, so it is first removed from whichever layout holds it; a failure to add it
        // is ignored.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (AdMobAdView.adView != null) {
                    if (AdMobAdView.adView.getParent() != null) {
                        ((ViewGroup) AdMobAdView.adView.getParent()).removeView(AdMobAdView.adView);
                    }
                    try {
                        rapidMain.addView(AdMobAdView.adView);
                    } catch (Exception e) {
                    }
                }
            }
        }, 200);
    }


    AdapterView.OnItemClickListener newItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final int wantedPosition = position;
            final int firstPosition = settingListView.getFirstVisiblePosition(); // This is the same as child #0
            // ListView children cover only the visible rows, so the adapter position is offset by
            // the first visible position; with rows 3 to 12 visible, a tap on position 5 gives
            // child 2.
            final int wantedChild = wantedPosition - firstPosition;

            final View childView = parent.getChildAt(wantedChild);
            // Each toggle row flips its own switch and stores the new state at once; the string
            // settings are stored as "On" or "Off".
            if (position == 1) {
                Switch s = (Switch) childView.findViewById(R.id.settingSwitch);
                if (s.isChecked()) {
                    s.setChecked(false);
                    editor.putString("InComningCallFlash", "Off");
                } else {
                    s.setChecked(true);
                    editor.putString("InComningCallFlash", "On");
                }
                editor.commit();
            } else if (position == 3) {
                Switch s = (Switch) childView.findViewById(R.id.settingSwitch);
                if (s.isChecked()) {
                    s.setChecked(false);
                    editor.putString("NormalMode", "Off");
                } else {
                    s.setChecked(true);
                    editor.putString("NormalMode", "On");
                }
                editor.commit();
            } else if (position == 4) {
                Switch s = (Switch) childView.findViewById(R.id.settingSwitch);
                if (s.isChecked()) {
                    s.setChecked(false);
                    editor.putString("VibrateMode", "Off");
                } else {
                    s.setChecked(true);
                    editor.putString("VibrateMode", "On");
                }
                editor.commit();
            } else if (position == 5) {
                Switch s = (Switch) childView.findViewById(R.id.settingSwitch);
                if (s.isChecked()) {
                    s.setChecked(false);
                    editor.putString("SilentMode", "Off");
                } else {
                    s.setChecked(true);
                    editor.putString("SilentMode", "On");
                }

                editor.commit();
            } else if (position == 7) {
                setFlashOffTime();
            } else if (position == 9) {
                // The sound toggle is stored inverted: a checked switch means soundState 0 and an
                // unchecked one means 1, matching how getView reads it.
                Switch s = (Switch) childView.findViewById(R.id.settingSwitch);
                if (s.isChecked()) {
                    s.setChecked(false);
                    editor.putInt("soundState", 1);
                } else {
                    s.setChecked(true);
                    editor.putInt("soundState", 0);
                }

                editor.commit();
            } else if (position == 11) {
                Intent aboutIntent = new Intent(FlashSettingActivity.this, AboutAppActivity.class);
                startActivity(aboutIntent);
            } else if (position == 12) {
                // Opens the app's store page through the market scheme, and falls back to the web
                // page when no activity handles that scheme.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        }
    };

    /**
     * Draws the settings list from settingitemList, using one layout for header rows and another
     * for item rows. Each item row's switch or time label is set from the stored preferences.
     */
    class CustomSettingListAdapter extends BaseAdapter {
        /**
         * Indexes of header entries, recorded as they are added, so that getItemViewType can tell
         * headers from items.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
        private LayoutInflater mInflater;

        public CustomSettingListAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return settingitemList.size();
        }

        @Override
        public int getViewTypeCount() {
            // Item view types 1 and 2 must stay below this count, which holds while the list has
            // at least three entries; the screen builds fourteen.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            int T_ITEM = 2;
            int T_SECTION_HEADER = 1;
            return sectionHeader.contains(position) ? T_SECTION_HEADER : T_ITEM;
        }

        @Override
        public String getItem(int position) {
            return settingitemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void addItem(final String item) {
            settingitemList.add(item);
        }

        /**
         * Records the new entry's index as a header; for example, the first header added lands at
         * index 0.
         */
        public void addSectionHeaderItem(final String item) {
            settingitemList.add(item);
            sectionHeader.add(settingitemList.size() - 1);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView comes from a row of the same view type, so its tag holds a
            // ViewHolder with the fields that row type filled in.
            try {
                ViewHolder holder = null;


                int rowType = getItemViewType(position);
                if (convertView == null) {
                    holder = new ViewHolder();
                    switch (rowType) {
                        case 1:
                            convertView = mInflater.inflate(R.layout.setting_header, null);
                            holder.headerText = (TextView) convertView.findViewById(R.id.seting_Header);
                            break;
                        case 2:
                            if (position == 6) {
                                convertView = mInflater.inflate(R.layout.setting_item2, null);
                                holder.headerText = (TextView) convertView.findViewById(R.id.itemName);
                                holder.smsBlinkTimeText = (TextView) convertView.findViewById(R.id.secondsTimeTextView);
                                holder.blinkSeekBar = (SeekBar) convertView.findViewById(R.id.smsBlickSeekbar);
                            } else {
                                convertView = mInflater.inflate(R.layout.setting_item, null);
                                holder.headerText = (TextView) convertView.findViewById(R.id.itemName);
                                holder.settingSwitch = (Switch) convertView.findViewById(R.id.settingSwitch);
                                holder.flashOffTime = (TextView) convertView.findViewById(R.id.flashOffTime);

                            }
                            break;
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }


                boolean checked = false;

                // The flash-off, about and rate rows hide the switch. The flash-off row shows the
                // stored seconds as minutes and seconds instead, so 125 gives "02:05".
                if (position == 7 || position == 11 || position == 12) {
                    holder.settingSwitch.setVisibility(View.INVISIBLE);
                    holder.flashOffTime.setVisibility(View.GONE);
                    if (position == 7) {
                        holder.settingSwitch.setVisibility(View.GONE);
                        holder.flashOffTime.setVisibility(View.VISIBLE);
                        int flashOffSeconds = sharedPreferences.getInt("FlashOffTime", 0);
                        holder.flashOffTime.setText(String.format("%02d", ((flashOffSeconds / 60))) + ":" + String.format("%02d", (flashOffSeconds % 60)));
                    }
                } else if (position == 0 || position == 2 || position == 6 || position == 7 || position == 8 || position == 10 || position == 11 || position == 12 || position == 13) {
                } else {
                    // Header rows fall into the empty branch above, which keeps them away from
                    // settingSwitch, a field their holder never sets. The remaining rows are
                    // toggles, checked when the stored value is "On" (also the default when unset)
                    // or, for sound, when soundState is 0.
                    holder.settingSwitch.setVisibility(View.VISIBLE);
                    holder.flashOffTime.setVisibility(View.GONE);
                    if (position == 1) {
                        if (sharedPreferences.getString("InComningCallFlash", "On").equals("On"))
                            checked = true;
                    } else if (position == 3) {
                        if (sharedPreferences.getString("NormalMode", "On").equals("On"))
                            checked = true;
                    } else if (position == 4) {
                        if (sharedPreferences.getString("VibrateMode", "On").equals("On"))
                            checked = true;
                    } else if (position == 5) {
                        if (sharedPreferences.getString("SilentMode", "On").equals("On"))
                            checked = true;
                    } else if (position == 9) {
                        if (sharedPreferences.getInt("soundState", 0) == 0)
                            checked = true;
                    }
                    holder.settingSwitch.setChecked(checked);
                }

                // Both layouts fill headerText, so every row shows its entry text; any exception
                // in this method is swallowed, and the view is returned as it stands.
                holder.headerText.setText(settingitemList.get(position));
            } catch (Exception e) {
            }
            return convertView;
        }

        /**
         * Caches a row's child views in the row's tag, so getView does not look them up again when
         * the row is reused; header rows set only headerText.
         */
        public class ViewHolder {
            TextView headerText;
            Switch settingSwitch;
            TextView flashOffTime;
            SeekBar blinkSeekBar;
            TextView smsBlinkTimeText;
        }
    }


    /**
     * On Android 6.0 and later, checks the four permissions. If any is not granted, it opens the
     * main activity, closes any dialog held in alertDialog and finishes this screen. Earlier
     * versions grant permissions at install, so nothing is checked there.
     */
    private void permissionAccess() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requiredAnyPermission = false;
            permissionCounter = 0;
            permissionCounterWithoutRational = 0;
            permissionCounterShouldRational = 0;
            String[] permissions = {android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION};

            getMessageForRational(permissions);


            Log.d("MMM" + FlashSettingActivity.this, "onResume() requiredAnyPermission = " + requiredAnyPermission);

            // isFinishing keeps a screen that is already closing from starting the main activity
            // again.
            if (requiredAnyPermission && !isFinishing()) {

                Intent intent = new Intent(FlashSettingActivity.this, FlashLighMainActivity.class);
                startActivity(intent);

                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

                finish();
            }
        }
    }


    /**
     * Builds a list of the missing permissions' labels, each followed by " , ", and counts each
     * missing permission as needing a rationale or not. With the camera and location missing, for
     * example, both labels are added and permissionCounter becomes 2. It only ever sets
     * requiredAnyPermission to true, so the caller resets it first.
     */
    private String getMessageForRational(String[] permissions) {
        Log.d("MMM" + FlashSettingActivity.this, "getMessageForRational() fired!");
        permissionCounter = 0;
        permissionCounterWithoutRational = 0;
        permissionCounterShouldRational = 0;
        String message = "";

        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCounter = permissionCounter + 1;
                requiredAnyPermission = true;

                // These identity comparisons match because the array holds the same constant
                // strings, which Java interns.
                if (permission == android.Manifest.permission.CAMERA) {
                    message += getString(R.string.permission_CAMERA) + " , ";
                } else if (permission == android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    message += getString(R.string.permission_WRITE_EXTERNAL_STORAGE) + " , ";
                } else if (permission == android.Manifest.permission.READ_PHONE_STATE) {
                    message += getString(R.string.permission_READ_PHONE_STATE) + " , ";
                } else if (permission == android.Manifest.permission.ACCESS_FINE_LOCATION) {
                    message += getString(R.string.permission_YOUR_LOCATION) + " , ";
                }


                if (shouldShowRequestPermissionRationale(permission)) {
                    permissionCounterShouldRational += 1;
                } else {
                    permissionCounterWithoutRational += 1;
                }
            }
        }

        Log.d("MMM" + FlashSettingActivity.this, "getMessageForRational() requiredAnyPermission = " + requiredAnyPermission);
        if (requiredAnyPermission) {
            // The joined labels pass through RuntimePermission.getRationalText only when something
            // is missing; otherwise the empty message is returned.
            message = RuntimePermission.getRationalText(message);
        }

        return message;

    }

    /**
     * Shows a minute and second picker seeded from the stored FlashOffTime. Done saves the total
     * seconds, redraws the list and replaces the off alarm; Cancel leaves everything unchanged.
     */
    private void setFlashOffTime() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FlashSettingActivity.this);
        builder.setTitle("Set Time");
        final View timePicker = getLayoutInflater().inflate(R.layout.flashoff_time_picker, null);
        final NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(R.id.minutePicker);
        minutePicker.setMinValue(0);
        // Minutes go up to 25, so the longest delay that can be stored is 25 × 60 + 59 = 1559
        // seconds.
        minutePicker.setMaxValue(25);
        final NumberPicker secondPicker = (NumberPicker) timePicker.findViewById(R.id.secondPicker);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);

        builder.setView(timePicker);
        // Splits the stored seconds back into the two pickers; for example, 125 becomes 2 minutes
        // and 5 seconds.
        int minute = sharedPreferences.getInt("FlashOffTime", 0) / 60;
        int second = sharedPreferences.getInt("FlashOffTime", 0) % 60;
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
        builder.setPositiveButton("Done",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        int time = ((minutePicker.getValue() * 60) + secondPicker.getValue());
                        editor.putInt("FlashOffTime", time);
                        editor.commit();
                        // Redraws the rows so that position 7 shows the new time.
                        listAdapter.notifyDataSetChanged();
                        // Any alarm already pending is cancelled. A new one is scheduled only
                        // while the flash is on, and a time of 0 schedules none.
                        FlashLighMainActivity.cancelAlarm();
                        if (FlashLighMainActivity.isFlashOn) {
                            startAlarm();
                        }
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        paramDialogInterface.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so it closes through its buttons or back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Schedules a one-shot broadcast to offFlashReceiver FlashOffTime seconds from now. A stored 0
     * means no timer: nothing is scheduled, and isStartAlarm keeps its value.
     */
    public void startAlarm() {
        int flashOffTime = sharedPreferences.getInt("FlashOffTime", 0);
        if (flashOffTime != 0) {
            isStartAlarm = 1;
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, FlashLighMainActivity.offFlashReceiver.class), 0);
            manager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Before KitKat, set fires at the given time; from KitKat on, set may be deferred, so
            // setExact is used there. With the 1559-second cap, the millisecond offset stays well
            // within int range.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (flashOffTime * 1000), pendingIntent);
            } else {
                manager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (flashOffTime * 1000), pendingIntent);
            }
        }
    }
}
