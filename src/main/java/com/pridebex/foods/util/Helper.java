package com.pridebex.foods.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Helper {

    /**
     * The platform's own security provider is used as it is; there is nothing to update.
     */
    public static void updateAndroidSecurityProvider(Activity activity) {
    }

    /**
     * True when storage may be read; otherwise asks for it (request code 0) and returns false.
     */
    public static boolean hasPermissionToDownload(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        return false;
    }
}
