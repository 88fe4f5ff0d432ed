/*
 * Holds the single Application instance in a static field set in onCreate, so getContext returns
 * null until the process has created the app. onCreate runs the app's SDK setup, the LitePal
 * database and the Umeng pre-init, in that order. The path getters build folders named after the
 * app_name resource under the public Downloads and Pictures directories, and log each path with
 * the result of FileUtils.ensureDir.
 */
package com.wellenor.office.docs;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.wellenor.office.docs.utils.FileUtils;
import com.wellenor.office.docs.utils.SdkInitializer;
import com.umeng.commonsdk.UMConfigure;

import org.litepal.LitePal;

@SuppressLint("SdCardPath")
public class App extends Application {
    private static final String TAG = App.class.getSimpleName();
    private static App context;

    /**
     * Joins the parts with no separator before logging. A null or empty argument array logs an
     * empty line.
     */
    private void logDebug(String... msg) {
        StringBuilder sb = new StringBuilder();
        if (msg != null && msg.length > 0)
            for (String s : msg)
                sb.append(s);
        Log.d(TAG, sb.toString());
    }

    public static App getContext() {
        return context;
    }

    /**
     * Puts the text on the clipboard as a plain-text clip, then always shows the confirmation
     * toast.
     */
    public void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "复制成功~", Toast.LENGTH_SHORT).show();
    }

    public String getDownloadPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + getText(R.string.app_name);
        // ensureDir is called inside the log arguments, so this logging line is also where the
        // folder gets ensured. Dropping the log call would skip that step.
        logDebug("getDownloadPath(): ", path, FileUtils.ensureDir(path));
        return path;
    }

    public String getImgPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + getText(R.string.app_name);
        logDebug("getImgPath(): ", path, FileUtils.ensureDir(path));
        return path;
    }

    public String getImgScanPath() {
        // Same Pictures folder as `getImgPath`, plus a `scan` subfolder, created here if absent.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + getText(R.string.app_name) + "/scan";
        logDebug("getImgScanPath(): ", path, FileUtils.ensureDir(path));
        return path;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the initialization calls below, so anything they run that reaches
        // getContext gets this instance instead of null.
        context = this;
        SdkInitializer.init(this);
        LitePal.initialize(this);
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel));
    }
}
