/*
 * Answers whether the activity should explain why it needs a permission, through
 * Activity.shouldShowRequestPermissionRationale.
 */
package unnamed;

import android.app.Activity;

public final class PermissionChecks {

    private PermissionChecks() {
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
