/*
 * Covers the scanned-document flow under Robolectric. It tests the home list built from the scan
 * folder and the item menu's share, view and delete actions. It also tests the home buttons that
 * open ScanActivity with a type once the camera permission is granted, and the settings detour for
 * all-files access. Further tests cover album and camera results routing to ScanNext1Activity or
 * ScanNext2Activity by type, the crop screen's rotate, drag and export, the type 2 save and
 * DocDetailsActivity. start grants the permissions, empties the scan folder and registers this
 * object on EventBus. Every RefreshScanDocEvent posted during a test is recorded in events, which
 * the export tests inspect.
 */
package com.wellenor.office.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.wellenor.office.docs.activity.DocDetailsActivity;
import com.wellenor.office.docs.activity.MainActivity;
import com.wellenor.office.docs.activity.ScanActivity;
import com.wellenor.office.docs.activity.ScanNext1Activity;
import com.wellenor.office.docs.activity.ScanNext2Activity;
import com.wellenor.office.docs.ads.AdConfig;
import com.wellenor.office.docs.entity.RefreshScanDocEvent;

import me.pqpo.smartcropperlib.view.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scanned documents: home list, scan screen, crop and export, type 2 save, details. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Files carried by RefreshScanDocEvent, filled by onRefresh. Each test starts with a new
     * instance, so the list begins empty.
     */
    private final List<File> events = new ArrayList<>();
    private Application app;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        AdConfig.vipUnlocked = true;
        app = RuntimeEnvironment.getApplication();
        // Granted up front so screens open without a permission prompt; the permission tests deny
        // or override them themselves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering makes onRefresh receive export events; reset unregisters so a finished test
        // instance stops collecting.
        EventBus.getDefault().register(this);
        // The scan folder starts empty
        TestSupport.useDeviceStorage();
        // Clears files left by earlier tests so each home list shows only what the test itself
        // writes.
        for (File f : new File(App.getContext().getImgScanPath()).listFiles()) {
            f.delete();
        }
    }

    @After
    public void reset() {
        AdConfig.vipUnlocked = false;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRefresh(RefreshScanDocEvent event) {
        // Keeps only the file from the event, in arrival order.
        events.add(event.file);
    }

    private File picture(String name, int w, int h) throws Exception {
        // A name containing a slash is used as a full path, for example a file in the scan folder;
        // any other name goes in the app cache directory.
        File file = new File(name.contains("/") ? name : app.getCacheDir() + "/" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank bitmap of the given size as a quality-90 JPEG, which is enough for
            // tests that only need a decodable picture.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void idle() {
        // Runs all queued main-looper work, such as list loading posted by the activities.
        shadowOf(Looper.getMainLooper()).idle();
    }


    @SuppressWarnings("unchecked")
    private static List<File> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_home);
        // Returns the adapter's own data list, so it reflects rows added or removed after the
        // call.
        return ((BaseQuickAdapter<File, ?>) list.getAdapter()).getData();
    }

    @Test
    public void homeListsScanFolderNewestFirstAndAddsExportsOnTop() throws Exception {
        String dir = App.getContext().getImgScanPath();
        File old = picture(dir + "/old.jpg", 10, 10), recent = picture(dir + "/recent.jpg", 10, 10);
        File memo = picture(dir + "/memo", 10, 10);
        // With modification times of 2,000,000 ms for recent, 1,000,000 ms for old and 500,000 ms
        // for memo, newest first gives recent, old, memo. A file with no extension still appears.
        old.setLastModified(1_000_000L);
        recent.setLastModified(2_000_000L);
        memo.setLastModified(500_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(List.of(recent, old, memo), rows(main));
        // A name without a dot is shown whole
        RecyclerView list = main.findViewById(R.id.recycler_home);
        // The list is laid out so the view holder at position 2 exists before its label is read.
        TestSupport.layOut(list);
        assertEquals("memo", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_item1)).getText().toString());

        File export = picture(dir + "/new.jpg", 10, 10);
        // The posted export is put at the head of the list ahead of the files already shown.
        EventBus.getDefault().post(new RefreshScanDocEvent(export));
        assertEquals(List.of(export, recent, old, memo), rows(main));
    }

    /** Robolectric has no media store: this one holds no rows, as for a file never scanned. */
    public static class EmptyMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void itemMenuSharesViewsAndDeletes() throws Exception {
        // Registered under the media store authority so the share and delete paths can query it
        // and find no row.
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
        File doc = picture(App.getContext().getImgScanPath() + "/doc1.jpg", 10, 10);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_home);
        // The folder holds only doc1.jpg, so row 0 is that document; the same menu button is
        // reused for each action below.
        View menu = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qib_item);

        menu.performClick();
        TestSupport.clickInDialog("分享");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent is the ACTION_SEND.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, not a plain file URI.
        assertEquals("com.wellenor.office.docs.fileprovider", uri.getAuthority());

        menu.performClick();
        TestSupport.clickInDialog("查看");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(DocDetailsActivity.class.getName(), view.getComponent().getClassName());
        // Viewing passes the File itself as the serializable "File" extra.
        assertEquals(doc, view.getSerializableExtra("File"));

        menu.performClick();
        TestSupport.clickInDialog("删除");
        // Cancelling the delete confirmation leaves the file in place.
        TestSupport.clickInDialog("取消");
        assertTrue(doc.exists());
        menu.performClick();
        TestSupport.clickInDialog("删除");
        TestSupport.clickInDialog("确定");
        assertFalse(doc.exists());
        // Confirming deletes the file and also removes its row from the list.
        assertTrue(rows(main).isEmpty());
    }

    @Test
    public void homeButtonsOpenScanWithTheirTypeOnceCameraIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.qib_cs).performClick();
        // With the camera denied, the tap asks for the permission instead of opening the scan
        // screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // The request code is kept so the permission answer below can be delivered to the matching
        // request.
        int asked = shadowOf(main).getLastRequestedPermission().requestCode;
        // A second tap while the request is open: the system answers it at once with no results, which grants nothing
        main.findViewById(R.id.qib_cs).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The system's answer to the permission request
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PERMISSION_GRANTED; after it, the pending scan opens with Type 2 for
        // this button.
        main.onRequestPermissionsResult(asked, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("Type", 0));

        main.findViewById(R.id.qib_xlj).performClick();
        // The permission is held now, so these buttons open the scan screen at once, with Type 3
        // and Type 1.
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("Type", 0));
        main.findViewById(R.id.qib_home).performClick();
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("Type", 0));
    }

    @Test
    public void allFilesAccessIsAskedOnTheSettingsScreen() throws Exception {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        int uid = app.getApplicationInfo().uid;
        // Setting the all-files app op to errored stands for the user not having granted all-files
        // access.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        picture(App.getContext().getImgScanPath() + "/doc.jpg", 10, 10);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Without that access the home list stays empty even though the folder holds a picture.
        assertTrue(rows(main).isEmpty());

        main.findViewById(R.id.qib_home).performClick();
        // Tapping a scan button first opens the settings page for result rather than the scan
        // screen.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is allowed and the settings result comes back, the scan screen is opened.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks a picture with the album button on a scan screen of the type; returns the next screen. */
    private Intent pickOnScan(int type, File picked) {
        Intent intent = new Intent(app, ScanActivity.class).putExtra("Type", type);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // Type 2 shows the second check mark, type 3 the third, and any other type the first.
        assertEquals(View.VISIBLE, scan.findViewById(type == 2 ? R.id.iv_scan_check2 : type == 3 ? R.id.iv_scan_check3 : R.id.iv_scan_check1).getVisibility());
        scan.findViewById(R.id.qib_album).performClick();
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file is returned as a file URI, the way a picker result carries data.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // After the pick the scan screen finishes and hands the picture to the next screen.
        assertTrue(scan.isFinishing());
        return shadowOf(scan).getNextStartedActivity();
    }

    @Test
    public void pickedPictureGoesToTheTypesNextStep() throws Exception {
        File picked = picture("picked.jpg", 40, 20);
        // Types 1 and 3 share the crop screen, which receives the type and the file's path.
        for (int type : new int[]{1, 3}) {
            Intent next = pickOnScan(type, picked);
            assertEquals(ScanNext1Activity.class.getName(), next.getComponent().getClassName());
            assertEquals(type, next.getIntExtra("Type", 0));
            assertEquals(picked.getPath(), next.getStringExtra("Path"));
        }
        // Type 2 goes to a different screen, which receives only the path.
        Intent next = pickOnScan(2, picked);
        assertEquals(ScanNext2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(picked.getPath(), next.getStringExtra("Path"));
    }

    @Test
    public void cameraShotGoesOnAndShutterWithoutCameraFails() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("Type", 2)).setup().get();
        // No camera is registered in this test, so the shutter shows the failure dialog.
        scan.findViewById(R.id.qib_take).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍摄异常！") != null);

        // The save callback is called directly with a file path, as a finished shot would do; type
        // 2 routes it on to ScanNext2Activity.
        scan.onSavePictureSuccess(picture("shot.jpg", 10, 10).getPath());
        idle();
        assertEquals(ScanNext2Activity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backCameraPreviewOpensThroughTheCameraShadows() throws Exception {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Registers one back-facing camera with id "0" so the screen has a camera to open.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        TextureView texture = scan.findViewById(R.id.texture_view);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // Announcing a 100 by 100 surface lets the preview and camera open, which must happen
        // before the shutter is tapped.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 100, 100);
        idle();
        // A shot is asked of the open camera, so no failure shows
        scan.findViewById(R.id.qib_take).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Drags the crop view's point nearest to one picture point onto another. */
    private static void drag(CropImageView crop, float fromX, float fromY, float toX, float toY) {
        // Maps picture coordinates to view coordinates: the image matrix places the bitmap inside
        // the padded area, so padding is added on top.
        Matrix matrix = new Matrix(crop.getImageMatrix());
        matrix.postTranslate(crop.getPaddingLeft(), crop.getPaddingTop());
        float[] p = {fromX, fromY, toX, toY};
        matrix.mapPoints(p);
        // A down at the start point, then a move and an up at the end point, make one drag gesture
        // with increasing event times.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cropScreenRotatesAndExportsTheDraggedArea() throws Exception {
        // Left half red, right half blue
        File picked = new File(app.getCacheDir(), "crop.png");
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        int[] red = new int[400];
        Arrays.fill(red, Color.RED);
        // Fills columns 0 to 19 of all 20 rows with red: 400 pixels with a stride of 20, leaving
        // the right 20 columns blue.
        picture.setPixels(red, 0, 20, 0, 0, 20, 20);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, ScanNext1Activity.class).putExtra("Type", 3).putExtra("Path", picked.getPath());
        ScanNext1Activity next = Robolectric.buildActivity(ScanNext1Activity.class, intent).setup().get();
        // Type 3 gives the crop screen its picture-extraction title.
        assertEquals("图片提取", ((QMUITopBarLayout) next.findViewById(R.id.topBar)).getTopBar().getTitle().toString());
        CropImageView crop = next.findViewById(R.id.iv_crop);
        // The bitmap loads asynchronously, so the test waits until the crop view holds it.
        TestSupport.waitFor(() -> crop.getBitmap() != null);
        assertEquals(40, crop.getBitmap().getWidth());

        // Turned clockwise: red on top
        next.findViewById(R.id.qib_rotate).performClick();
        // A clockwise turn swaps the sides: the 40 by 20 picture becomes 20 wide and 40 high, with
        // the former left half on top.
        TestSupport.waitFor(() -> crop.getBitmap().getWidth() == 20);
        assertEquals(40, crop.getBitmap().getHeight());
        // The bottom corners dragged up to the middle: the red half only
        drag(crop, 20, 40, 20, 20);
        drag(crop, 0, 40, 0, 20);

        next.findViewById(R.id.qib_confirm).performClick();
        TestSupport.waitFor(next::isFinishing);
        assertEquals("导出成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());
        // Exactly one event is posted, and its file is saved directly in the scan folder.
        assertEquals(new File(App.getContext().getImgScanPath()), events.get(0).getParentFile());
        Bitmap exported = BitmapFactory.decodeFile(events.get(0).getPath());
        assertEquals(20, exported.getWidth());
        assertEquals(20, exported.getHeight());
        for (int[] at : new int[][]{{2, 2}, {17, 17}, {10, 10}}) {
            int color = exported.getPixel(at[0], at[1]);
            // The samples at corners and centre must be mostly red; the margins allow for
            // smoothing and compression in the saved picture.
            assertTrue(Color.red(color) > 200 && Color.blue(color) < 60);
        }
    }

    @Test
    public void typeTwoScreenSavesThePictureAsADocument() throws Exception {
        File picked = picture("photo.jpg", 30, 10);
        ScanNext2Activity next = Robolectric.buildActivity(ScanNext2Activity.class,
                new Intent(app, ScanNext2Activity.class).putExtra("Path", picked.getPath())).setup().get();
        // Confirming on the type 2 screen saves with no crop step; the test waits for the screen
        // to finish.
        next.findViewById(R.id.qib_confirm).performClick();
        TestSupport.waitFor(next::isFinishing);
        assertEquals("导出成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.size());
        assertTrue(events.get(0).getPath().startsWith(App.getContext().getImgScanPath()));
        // The saved document lies under the scan folder and is not empty.
        assertTrue(events.get(0).length() > 0);
    }

    @Test
    public void detailsShowsTheNameAndShares() throws Exception {
        File doc = picture(App.getContext().getImgScanPath() + "/report.jpg", 10, 10);
        DocDetailsActivity details = Robolectric.buildActivity(DocDetailsActivity.class,
                new Intent(app, DocDetailsActivity.class).putExtra("File", doc)).setup().get();
        // The title is the file name without its extension.
        assertEquals("report", ((QMUITopBarLayout) details.findViewById(R.id.topBar)).getTopBar().getTitle().toString());
        details.findViewById(R.id.top_bar_right_image).performClick();
        Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing from details wraps an ACTION_SEND whose stream URI ends with the document's file
        // name.
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("report.jpg"));

        File memo = picture(App.getContext().getImgScanPath() + "/memo", 10, 10);
        details = Robolectric.buildActivity(DocDetailsActivity.class,
                new Intent(app, DocDetailsActivity.class).putExtra("File", memo)).setup().get();
        // A name without a dot is shown whole as the title.
        assertEquals("memo", ((QMUITopBarLayout) details.findViewById(R.id.topBar)).getTopBar().getTitle().toString());
    }
}
