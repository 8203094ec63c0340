/*
 * Stand-in for com.ding.library, which no registry reachable here serves: only the members that
 * com.u3d.bluetooth calls, written from those callers.
 */
package com.ding.library;

import android.content.Intent;

public interface Listener {
    /** Answer to ActivityResultPermissionUtils.startActivityForResult: RESULT_OK or anything else. */
    interface ResultListener {
        void onResult(Intent data);

        void onCancel();
    }

    /** Answer to ActivityResultPermissionUtils.requestPermissions. */
    interface PermissionResultListener {
        void permissionGranted();

        /** always is true when Android will no longer ask for the permission. */
        void permissionDenied(String permission, boolean always);
    }
}
