package com.wellenor.office.docs.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

import f.d.a.j_2;

/**
 * Asks for permissions and runs the callback once all of them are granted. MANAGE_EXTERNAL_STORAGE
 * is granted on the system's all-files-access screen from Android 11 on, and is the storage
 * permission before it.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();
    }

    private static int nextKey;

    public static void requestPermission(Activity activity, PermissionCallback callback, String... permissions) {
        if (j_2.d(activity, permissions)) {
            callback.onGranted();
            return;
        }
        List<String> runtime = new ArrayList<>();
        boolean manage = false;
        for (String permission : permissions) {
            if (!Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                runtime.add(permission);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manage = true;
            } else {
                runtime.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                runtime.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (manage && !j_2.d(activity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            // Back from the settings screen: asks again for whatever is still missing.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            launch(activity, new ActivityResultContracts.StartActivityForResult(), intent, result -> {
                if (j_2.d(activity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                    requestPermission(activity, callback, permissions);
                }
            });
            return;
        }
        launch(activity, new ActivityResultContracts.RequestMultiplePermissions(), runtime.toArray(new String[0]), result -> {
            // An interrupted request answers with no results: that grants nothing
            if (!result.isEmpty() && !result.containsValue(false)) {
                callback.onGranted();
            }
        });
    }

    /**
     * Registers a one-off result callback with the activity and launches it.
     */
    @SuppressWarnings("unchecked")
    private static <I, O> void launch(Activity activity, ActivityResultContract<I, O> contract, I input, ActivityResultCallback<O> callback) {
        ActivityResultLauncher<I>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register("permission" + nextKey++, contract, result -> {
            launcher[0].unregister();
            callback.onActivityResult(result);
        });
        launcher[0].launch(input);
    }
}
