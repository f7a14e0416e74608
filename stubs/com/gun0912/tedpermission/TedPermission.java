// Stand-in for the outside TedPermission library (com.gun0912.tedpermission), written for this project.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;

public class TedPermission {

    private static final String FRAGMENT_TAG = "com.gun0912.tedpermission.TedPermission";
    private static final int REQUEST_CODE = 2017;

    private final Context context;
    private PermissionListener listener;
    private String rationaleMessage;
    private String gotoSettingButtonText;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setRationaleMessage(String rationaleMessage) {
        this.rationaleMessage = rationaleMessage;
        return this;
    }

    public TedPermission setGotoSettingButtonText(String gotoSettingButtonText) {
        this.gotoSettingButtonText = gotoSettingButtonText;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    /**
     * With no listener this stub just returns, and with no permissions it reports granted; the
     * TedPermission library throws a NullPointerException in both cases.
     */
    public void check() {
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (permission != null
                        && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
            return;
        }
        // Here a context that is not an Activity gets an immediate onPermissionDenied for every
        // missing permission; the library instead starts its own activity to ask, which works from
        // any context.
        if (!(context instanceof Activity)) {
            if (listener != null) {
                listener.onPermissionDenied(missing);
            }
            return;
        }
        final Activity activity = (Activity) context;
        final String[] toRequest = missing.toArray(new String[0]);
        if (rationaleMessage != null) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request(activity, toRequest);
                        }
                    })
                    .show();
        } else {
            request(activity, toRequest);
        }
    }

    private void request(Activity activity, String[] toRequest) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        fragment.permissions = toRequest;
        fragment.gotoSettingButtonText = gotoSettingButtonText;
        activity.getFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
        activity.getFragmentManager().executePendingTransactions();
    }

    public static class PermissionFragment extends Fragment {

        PermissionListener listener;
        String[] permissions;
        String gotoSettingButtonText;
        private boolean requested;

        public PermissionFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null || permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                removeSelf();
                return;
            }
            if (!requested) {
                requested = true;
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            ArrayList<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = false;
                for (int j = 0; j < asked.length && j < grantResults.length; j++) {
                    if (permissions[i].equals(asked[j])) {
                        granted = grantResults[j] == PackageManager.PERMISSION_GRANTED;
                        break;
                    }
                }
                if (!granted) {
                    denied.add(permissions[i]);
                }
            }
            Activity activity = getActivity();
            PermissionListener l = listener;
            removeSelf();
            if (l == null) {
                return;
            }
            if (denied.isEmpty()) {
                l.onPermissionGranted();
                return;
            }
            l.onPermissionDenied(denied);
            if (gotoSettingButtonText != null && activity != null && !activity.isFinishing()) {
                showSettingsDialog(activity, gotoSettingButtonText);
            }
        }

        private void removeSelf() {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        private static void showSettingsDialog(final Activity activity, String buttonText) {
            new AlertDialog.Builder(activity)
                    .setMessage("Permissions are denied. You can grant them in the app settings.")
                    .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Close", null)
                    .show();
        }
    }
}
