// Stand-in for the support library's ActivityCompat: only the members this app calls, doing the real work.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

/**
 * Runtime permission requests. Before API 23 permissions are granted at install time, so
 * {@code ContextCompat.checkSelfPermission} already answers granted and there is nothing to ask.
 */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 there is no callback, unlike the library, which posts one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
