package com.brabevik.thomasarya;

import android.content.Context;

/**
 * What the screen's layout needs to know of the device.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A tablet has a smallest screen width of 600dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width, in pixels, that the grid's default column count is made for. */
    static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
