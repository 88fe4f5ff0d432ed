// Replaces the media picker's media.picker.core.load.utils.MediaLoader (not served on Maven Central):
// finds the newest picture in MediaStore off the UI thread and hands it to the callback on the main
// thread, only when there is one.
package media.picker.core.load.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.doris.media.picker.model.MediaModel;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MediaLoader {

    private MediaLoader() {
    }

    /**
     * @param bucketName only pictures of this folder (null: any)
     * @param minWidth   pictures at least this wide (0: any)
     * @param minHeight  pictures at least this high (0: any)
     * @param mimeType   only this type, e.g. "image/png" (null: any)
     * @param maxAgeDays only pictures added in the last maxAgeDays days (0: any)
     * @param handler    where the callback runs (null: the main thread)
     */
    public static void loadLatestPicture(Context context, String bucketName, int minWidth, int minHeight, String mimeType,
                                         Function1<MediaModel, Unit> callback, int maxAgeDays, Handler handler) {
        Context app = context.getApplicationContext();
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        new Thread(() -> {
            StringBuilder where = new StringBuilder("1=1");
            ArrayList<String> args = new ArrayList<>();
            if (minWidth > 0 || minHeight > 0) {
                where.append(" AND " + MediaStore.Images.Media.WIDTH + ">=? AND " + MediaStore.Images.Media.HEIGHT + ">=?");
                args.add(String.valueOf(minWidth));
                args.add(String.valueOf(minHeight));
            }
            if (bucketName != null) {
                where.append(" AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?");
                args.add(bucketName);
            }
            if (mimeType != null) {
                where.append(" AND " + MediaStore.Images.Media.MIME_TYPE + "=?");
                args.add(mimeType);
            }
            if (maxAgeDays > 0) {
                where.append(" AND " + MediaStore.Images.Media.DATE_ADDED + ">=?");
                args.add(String.valueOf(System.currentTimeMillis() / 1000 - maxAgeDays * 86400L));
            }
            String path = null;
            try (Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, where.toString(), args.toArray(new String[0]),
                    MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            }
            if (path != null) {
                MediaModel model = new MediaModel(path);
                target.post(() -> callback.invoke(model));
            }
        }).start();
    }
}
