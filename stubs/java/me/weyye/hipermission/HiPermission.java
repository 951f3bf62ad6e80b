// Stand-in for the HiPermission library: checks runtime permissions and asks the user for the
// missing ones through a headless fragment, then reports to a PermissionCallback.
package me.weyye.hipermission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class HiPermission {

    private final Context mContext;
    private List<PermissionItem> mItems;

    private HiPermission(Context context) {
        mContext = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission permissions(List<PermissionItem> items) {
        mItems = items;
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        List<PermissionItem> items = mItems != null ? mItems : new ArrayList<PermissionItem>();
        List<String> missing = new ArrayList<String>();
        List<Integer> missingPositions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            String permission = items.get(i).permission;
            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                missingPositions.add(i);
            }
        }

        if (missing.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                callback.onGuarantee(items.get(i).permission, i);
            }
            callback.onFinish();
            return;
        }

        Activity activity = findActivity(mContext);
        if (activity == null || activity.isFinishing()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Nobody can be asked: before M permissions are fixed at install time, and a
            // request needs an activity.
            for (int i = 0; i < missing.size(); i++) {
                callback.onDeny(missing.get(i), missingPositions.get(i));
            }
            callback.onClose();
            return;
        }

        int[] positions = new int[missingPositions.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = missingPositions.get(i);
        }
        // Unlike HiPermission, which first shows its own screen listing each item's name and icon,
        // this stub goes straight to the system prompt through a headless fragment, so the names
        // and icons are never shown.
        PermissionRequestFragment fragment = new PermissionRequestFragment();
        fragment.setRequest(missing.toArray(new String[missing.size()]), positions, callback);
        activity.getFragmentManager()
                .beginTransaction()
                .add(fragment, PermissionRequestFragment.TAG)
                .commitAllowingStateLoss();
    }

    private static Activity findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                return null;
            }
            context = base;
        }
        return null;
    }
}
