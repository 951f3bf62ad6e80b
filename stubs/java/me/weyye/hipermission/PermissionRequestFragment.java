// Helper for the HiPermission stand-in: a headless fragment that asks for permissions so the
// result comes back here rather than to the host activity, then removes itself.
package me.weyye.hipermission;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

public class PermissionRequestFragment extends Fragment {

    static final String TAG = "me.weyye.hipermission.PermissionRequestFragment";
    private static final int REQUEST_CODE = 41;

    private String[] mPermissions;
    private int[] mPositions;
    private PermissionCallback mCallback;
    private boolean mRequested;

    // Public no-arg constructor is required for the framework to re-create fragments.
    public PermissionRequestFragment() {
    }

    void setRequest(String[] permissions, int[] positions, PermissionCallback callback) {
        mPermissions = permissions;
        mPositions = positions;
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallback == null) {
            // Re-created after process death: the caller's callback is gone.
            removeSelf();
            return;
        }
        // Retained so a rotation during the system prompt keeps the callback.
        setRetainInstance(true);
        if (!mRequested) {
            mRequested = true;
            requestPermissions(mPermissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode != REQUEST_CODE || mCallback == null) {
            return;
        }
        PermissionCallback callback = mCallback;
        mCallback = null;
        removeSelf();

        boolean allGranted = true;
        for (int i = 0; i < mPermissions.length; i++) {
            String permission = mPermissions[i];
            boolean granted = isGranted(permission, permissions, grantResults);
            if (granted) {
                callback.onGuarantee(permission, mPositions[i]);
            } else {
                allGranted = false;
                callback.onDeny(permission, mPositions[i]);
            }
        }
        if (allGranted) {
            callback.onFinish();
        } else {
            callback.onClose();
        }
    }

    // An interrupted request delivers empty arrays, so fall back to the current state.
    private boolean isGranted(String permission, String[] permissions, int[] grantResults) {
        if (permissions != null && grantResults != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (permission.equals(permissions[i])) {
                    return grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
            }
        }
        return getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void removeSelf() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
