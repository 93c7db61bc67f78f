/*
 * Stand-in for the TedPermission library: checks runtime permissions and, when some are missing
 * and the context is an Activity, asks for them through a headless fragment.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private PermissionListener listener;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions != null ? permissions : new String[0];
        return this;
    }

    public void check() {
        ArrayList<String> missing = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onPermissionGranted();
            }
        } else if (context instanceof Activity) {
            // This stub asks through a headless fragment and shows no rationale or settings dialog
            // before or after the system prompt, unlike TedPermission, which can show both.
            PermissionFragment fragment = new PermissionFragment();
            fragment.listener = listener;
            Bundle args = new Bundle();
            args.putStringArray(PermissionFragment.ARG_PERMISSIONS, missing.toArray(new String[0]));
            fragment.setArguments(args);
            ((Activity) context).getFragmentManager().beginTransaction()
                    .add(fragment, PermissionFragment.TAG)
                    .commitAllowingStateLoss();
        } else if (listener != null) {
            // A context that is not an Activity gets every missing permission reported as denied,
            // with no prompt, in this stub; TedPermission instead opens its own transparent
            // activity to ask, so it can prompt from any context.
            listener.onPermissionDenied(missing);
        }
    }

    /** Asks for the permissions when added, reports the answer and removes itself. */
    public static class PermissionFragment extends Fragment {
        static final String TAG = "TedPermission";
        static final String ARG_PERMISSIONS = "permissions";
        private static final int REQUEST_CODE = 10;

        PermissionListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                // Recreated by the system after the caller was gone: nobody to report to.
                remove();
                return;
            }
            requestPermissions(getArguments().getStringArray(ARG_PERMISSIONS), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // A cancelled request comes back with empty arrays: everything asked for counts as denied.
            ArrayList<String> denied = new ArrayList<String>();
            for (String requested : getArguments().getStringArray(ARG_PERMISSIONS)) {
                boolean granted = false;
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (requested.equals(permissions[i])) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                if (!granted) {
                    denied.add(requested);
                }
            }
            PermissionListener callback = listener;
            listener = null;
            remove();
            if (callback != null) {
                if (denied.isEmpty()) {
                    callback.onPermissionGranted();
                } else {
                    callback.onPermissionDenied(denied);
                }
            }
        }

        private void remove() {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
