// Replaces common.media.scan.core.util.AndroidMediaScanner (not served on Maven Central): asks the
// system media scanner to index a file.
package common.media.scan.core.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public final class AndroidMediaScanner {

    private AndroidMediaScanner() {
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
