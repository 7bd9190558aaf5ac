/*
 * Checks runtime permissions on API 23 and later, skipping background location below API 29, where
 * that permission does not exist. requestMissing also asks for the missing permissions with
 * request code 1234. The answer arrives in the activity's permission result callback.
 */
package geo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionUtil {

    public static boolean requestMissing(Activity activity, String... permissions)
    {
        // Below API 23 the permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true; //below API 23 always true

        ArrayList<String> permissionsToRequest = new ArrayList<String>();
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                continue; //not existing yet
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                permissionsToRequest.add(permission);
        }
        // Returning false means a request dialog is pending, and the caller should wait for the
        // result callback.
        if (permissionsToRequest.size() > 0)
        {
            activity.requestPermissions(permissionsToRequest.toArray(new String[0]), 1234);
            return false;
        }

        return true;
    }

    /**
     * Only checks, never requests. It stops at the first missing permission.
     */
    public static boolean hasAll(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true; //below API 23 always true

        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                continue; //not existing yet
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
