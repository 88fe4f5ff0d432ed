// Replaces common.ui.widget.util.DisplayHelper (not served on Maven Central): dp to pixels.
package common.ui.widget.util;

import android.content.Context;

public final class DisplayHelper {

    private DisplayHelper() {
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
