/*
 * Asks for runtime permissions always under one request code, so the result can be matched when it
 * comes back.
 */
package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class PermissionRequester {

    /**
     * The request code that MainActivity.onRequestPermissionsResult handles.
     */
    public static final int REQUEST_CODE = 110;

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
