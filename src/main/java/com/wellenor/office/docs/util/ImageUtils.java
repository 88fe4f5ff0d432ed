package com.wellenor.office.docs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.wellenor.office.docs.App;
import com.wellenor.office.docs.view.mind.TreeView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class ImageUtils {

    /**
     * Writes the bitmap as a JPEG named by the current time into dir and returns its path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String dir) {
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsolutePath();
    }

    /**
     * Saves into the app's picture folder.
     */
    public static String saveBitmapJPG(Context context, Bitmap bitmap) {
        return saveBitmap(context, bitmap, App.getContext().getImgPath());
    }

    /**
     * Draws the view on white, as a JPEG has no transparency; a mind map is drawn whole.
     */
    public static Bitmap getViewBitmap(View view) {
        Rect area = view instanceof TreeView ? ((TreeView) view).getMapBounds() : new Rect(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(-area.left, -area.top);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * PNG bytes as Base64 text, kept in the database; toBitmap reads it back.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap toBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
