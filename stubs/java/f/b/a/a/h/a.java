// Stand-in for f.b.a.a.h.a, an unnamed library's file helper: b deletes a file and its media store
// row.
package f.b.a.a.h;

import android.content.Context;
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
}
