// Stand-in for f.d.a.j_2, an unnamed library's permission check: d tells whether all the permissions
// are granted; MANAGE_EXTERNAL_STORAGE means "all files access" from Android 11 on, storage
// read/write before.
package f.d.a;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;

public final class j_2 {

    private j_2() {
    }

    public static boolean d(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                if (!granted(context, permission)) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? !allFilesAccess(context)
                    : !granted(context, Manifest.permission.READ_EXTERNAL_STORAGE) || !granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * What Environment.isExternalStorageManager() answers, asked of the app-op directly (that call
     * also needs the primary storage volume to be mounted).
     */
    private static boolean allFilesAccess(Context context) {
        int mode = context.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_DEFAULT ? granted(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                : mode == AppOpsManager.MODE_ALLOWED;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
