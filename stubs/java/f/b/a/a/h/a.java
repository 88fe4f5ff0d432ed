// Stand-in for f.b.a.a.h.a, an unnamed library's file helper: b deletes a file (and its media store
// row), k makes a downloaded file known to the media store.
package f.b.a.a.h;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import java.io.File;

public final class a {

    private a() {
    }

    public static void b(Context context, String path) {
        new File(path).delete();
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    public static void k(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
