package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the device's screen. */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Large and extra large screens are tablets. */
    static boolean isTablet(Context context) {
        // Only the size bits are compared; large and extra large are the highest values, so >=
        // covers both.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        // Pixels of the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
