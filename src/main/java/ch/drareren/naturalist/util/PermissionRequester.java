/*
 * Checks a fixed set of runtime permissions and asks for the missing ones, either directly or
 * after a rationale dialog shown by PermissionRationaleRunnable. With the five-argument
 * constructor, a boolean preference that defaults to true controls prompting. Once a rationale has
 * been shown the preference is set to false, and later calls only report whether everything is
 * granted. Below Android 6.0 both checks report true, because permissions there are granted at
 * install.
 */
package ch.drareren.naturalist.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public
final class PermissionRequester {

    public final Activity activity;
    public final int titleRes;
    public final int messageRes;
    public final String[] permissions;
    public SharedPreferences preferences;
    /**
     * Set by checkAndRequest to the permissions it found missing on its last call that needed a
     * request.
     */
    public String[] pendingPermissions;
    public final String preferenceKey;
    public final boolean usePreferenceFlag;

    /**
     * Without a preference key, preferences stays null and is never read, because
     * usePreferenceFlag is false.
     */
    public PermissionRequester(Activity activity, int titleRes, int messageRes, String[] permissions) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.permissions = permissions;
        preferenceKey = "";
        usePreferenceFlag = false;
    }

    public PermissionRequester(Activity activity, int titleRes, int messageRes, String[] permissions, String preferenceKey) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.permissions = permissions;
        this.preferenceKey = preferenceKey;
        usePreferenceFlag = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.preferences = preferences;
    }

    public boolean checkAndRequest(int requestCode) {
        // A stored false skips every prompt. A missing key reads as true, so the first call can
        // prompt.
        if (usePreferenceFlag && !preferences.getBoolean(preferenceKey, true)) {
            return isGranted();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasAll = true;
            ArrayList<String> pendingList = new ArrayList();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAll = false;
                    pendingList.add(permission);
                }
            }
            // If we already have permission, we end up here
            if (hasAll) {
                return true;
            }
            // Example: with permissions {A, B} and only A granted, pendingPermissions becomes {B},
            // and only B is explained or requested.
            pendingPermissions = new String[pendingList.size()];
            pendingList.toArray(pendingPermissions);
            boolean askForPermission = false;
            for (String permission : pendingPermissions) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    askForPermission = true;
                }
            }
            // If any single pending permission needs a rationale, all of them go through the
            // dialog instead of a direct request. The preference is cleared first so that later
            // calls stop prompting.
            if (askForPermission) {
                if (usePreferenceFlag) {
                    SharedPreferences preferences = this.preferences;
                    String preferenceKey = this.preferenceKey;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(preferenceKey, false);
                    editor.apply();
                }
                activity.runOnUiThread(new PermissionRationaleRunnable(this, requestCode));
            } else {
                ActivityCompat.requestPermissions(activity, pendingPermissions, requestCode);
            }
            // False means a request or dialog was started, not that the user refused; the user's
            // answer arrives asynchronously.
            return false;
        }
        return true;
    }

    public boolean isGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasAll = true;
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAll = false;
                }
            }
            return hasAll;
        }
        return true;
    }

}
