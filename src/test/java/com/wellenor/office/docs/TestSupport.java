package com.wellenor.office.docs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub server (stubs/server) once per test JVM, points the app at it through the
 * `docs.server` setting, and waits on background work while running the main looper.
 */
public final class TestSupport {
    private static String server;
    private static File storage;

    private TestSupport() {
    }

    public static synchronized String startServer() throws Exception {
        if (server == null) {
            File state = Files.createTempDirectory("stub-state").toFile();
            Process process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--state", state.getPath())
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.contains("http")) {
                throw new IllegalStateException("stub server did not start: " + line);
            }
            server = line.substring(line.indexOf("http"));
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            new Thread(() -> out.lines().forEach(l -> { })).start();
        }
        System.setProperty("docs.server", server);
        return server;
    }

    /** Points the app at a port nothing listens on; the next startServer() points it back. */
    public static void useDeadServer() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("docs.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    /**
     * One external storage for the whole run (FileProvider keeps the first root it sees), with the
     * public folders under it and a storage volume listed, as on a device.
     */
    public static void useDeviceStorage() throws IOException {
        if (storage == null) {
            storage = Files.createTempDirectory("external").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir("storage");
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Measures and lays the view out on a 1080x1920 screen, so a list binds its rows. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Whether a dialog that shows the text is on screen now. */
    public static boolean showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /** The view under root that shows the text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the text in the latest dialog: a menu item handles its own click, an action button has a listener. */
    public static void clickInDialog(String text) {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && !(v instanceof QMUIDialogMenuItemView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
