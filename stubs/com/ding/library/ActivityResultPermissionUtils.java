/*
 * Stand-in for com.ding.library, which no registry reachable here serves: only the members that
 * com.u3d.bluetooth calls, written from those callers. Results come from Android's own dispatch,
 * through a headless fragment that this class adds to the host's activity.
 */
package com.ding.library;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.SparseArray;

public final class ActivityResultPermissionUtils {
    private static final String TAG = "ActivityResultPermissionUtils";

    private ActivityResultPermissionUtils() { }

    public static Request startActivityForResult(Activity activity, Intent intent) {
        return new Request(activity, intent, null);
    }

    public static Request requestPermissions(Activity activity, String... permissions) {
        return new Request(activity, null, permissions);
    }

    /** Sent once its listener is given. */
    public static final class Request {
        private final Activity activity;
        private final Intent intent;
        private final String[] permissions;

        Request(Activity activity, Intent intent, String[] permissions) {
            this.activity = activity;
            this.intent = intent;
            this.permissions = permissions;
        }

        public void activityResult(Listener.ResultListener listener) {
            ResultFragment.of(activity).start(intent, listener);
        }

        public void permissions(Listener.PermissionResultListener listener) {
            ResultFragment.of(activity).ask(permissions, listener);
        }
    }

    /** Receives the results for the host's activity, which can't be changed to receive them itself. */
    public static final class ResultFragment extends Fragment {
        private final SparseArray<Listener.ResultListener> resultListeners = new SparseArray<>();
        private final SparseArray<Listener.PermissionResultListener> permissionListeners = new SparseArray<>();
        private int nextRequestCode = 1;

        static ResultFragment of(Activity activity) {
            FragmentManager manager = activity.getFragmentManager();
            ResultFragment fragment = (ResultFragment) manager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new ResultFragment();
                manager.beginTransaction().add(fragment, TAG).commitNow();
            }
            return fragment;
        }

        void start(Intent intent, Listener.ResultListener listener) {
            resultListeners.put(nextRequestCode, listener);
            startActivityForResult(intent, nextRequestCode++);
        }

        void ask(String[] permissions, Listener.PermissionResultListener listener) {
            permissionListeners.put(nextRequestCode, listener);
            requestPermissions(permissions, nextRequestCode++);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Listener.ResultListener listener = resultListeners.get(requestCode);
            resultListeners.remove(requestCode);
            if (listener == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                listener.onResult(data);
            } else {
                listener.onCancel();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Listener.PermissionResultListener listener = permissionListeners.get(requestCode);
            permissionListeners.remove(requestCode);
            if (listener == null) {
                return;
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    listener.permissionDenied(permissions[i], !shouldShowRequestPermissionRationale(permissions[i]));
                    return;
                }
            }
            listener.permissionGranted();
        }
    }
}
