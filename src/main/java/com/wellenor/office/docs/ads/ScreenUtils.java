/*
 * Reads a context's display metrics to give screen width and height in pixels, and converts pixel
 * sizes to dp.
 */
package com.wellenor.office.docs.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in px and dp, for the sizes the ad requests accept.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidthPx(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeightPx(Context context) {
        return metrics(context).heightPixels;
    }

    public static float getScreenWidthDp(Context context) {
        // dp is px divided by density: 1080 px at density 3.0 gives 360 dp.
        return getScreenWidthPx(context) / metrics(context).density;
    }

    public static float getHeightDp(Context context, int heightPx) {
        return heightPx / metrics(context).density;
    }
}
