/*
 * Shares a file by turning its path into a FileProvider content URI and handing it to the system
 * share chooser as an image stream.
 */
package com.wellenor.office.docs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileShareHelper {

    /**
     * Opens the system share chooser for the picture at path, readable through the app's FileProvider.
     */
    public static void shareFile(Context context, String path) {
        Uri uri = FileProvider.getUriForFile(context, "com.wellenor.office.docs.fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the app picked in the chooser could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "分享");
        context.startActivity(chooser);
    }
}
