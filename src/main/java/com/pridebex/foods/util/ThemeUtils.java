package com.pridebex.foods.util;

import android.app.Activity;

import com.pridebex.foods.R;

public class ThemeUtils {

    /**
     * Applies the app theme; call before setContentView.
     */
    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
