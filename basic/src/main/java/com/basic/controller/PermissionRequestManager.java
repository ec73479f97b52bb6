package com.basic.controller;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.basic.util.Callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. A request goes through a headless fragment added to the activity, whose
 * onRequestPermissionsResult reports to the caller's Callback, so the host activity forwards nothing.
 */
public class PermissionRequestManager {

    /**
     * Every request adds a new fragment under this same tag, so several requests can be pending at
     * once.
     */
    private static final String FRAGMENT_TAG = "com.basic.controller.PermissionRequestManager";
    /**
     * RequestFragment ignores results that carry any other request code.
     */
    private static final int REQUEST_CODE = 0x5045;

    private static final PermissionRequestManager INSTANCE = new PermissionRequestManager();

    private PermissionRequestManager() {
    }

    public static PermissionRequestManager getInstance() {
        return INSTANCE;
    }

    public boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls back doCallback(true, null) at once when all are granted; otherwise requests the missing
     * ones and calls back with true only if every one of them is granted.
     */
    public void checkAndRequestPermissions(Activity activity, Callback callback, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        // When nothing is missing, no fragment is added and the callback runs before this method
        // returns.
        if (missing.isEmpty()) {
            callback.doCallback(true, null);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        // The fields are set before the fragment is added, so onCreate already sees them.
        fragment.permissions = missing.toArray(new String[0]);
        fragment.callback = callback;
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Plain commit would throw once the activity has saved its state. This variant does not
        // throw.
        fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        // The request goes out now rather than on a later turn of the main looper.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Asks for its permissions once created, reports the result and removes itself.
     */
    public static class RequestFragment extends Fragment {

        /**
         * These fields are not saved with the instance state. A fragment the system re-creates has
         * them null.
         */
        private String[] permissions;
        private Callback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Re-created by the system without its request: nothing to report to.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // An empty result array counts as denied. Android sends one when the request is
            // interrupted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            // The fragment removes itself before calling back, so the callback may start a new
            // request.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A re-created fragment has no callback, so its result is dropped.
            if (callback != null) {
                callback.doCallback(granted, null);
            }
        }
    }
}
