// Stand-in for HiPermission's PermissionCallback: outcome of a permission check, per permission
// and overall.
package me.weyye.hipermission;

public interface PermissionCallback {

    /** The flow ended with at least one permission not granted. */
    void onClose();

    /** Every requested permission is granted. */
    void onFinish();

    /** permission (at position in the requested list) was refused. */
    void onDeny(String permission, int position);

    /** permission (at position in the requested list) is granted. */
    void onGuarantee(String permission, int position);
}
