/*
 * Shows one image in a crop view and lets the user toggle guide lines, rotate the image and export
 * the crop. The image path and a type arrive as the Path and Type extras. Decoding, rotating and
 * cropping each run on a new background thread behind showLoading, and each posts back through
 * runOnUiThread to update the view and dismiss the dialog. Export saves the cropped bitmap under
 * the app's scan image folder, posts a RefreshScanDocEvent for the saved file on EventBus and
 * closes the screen.
 */
package com.wellenor.office.docs.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wellenor.office.docs.App;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ads.AdActivity;
import com.wellenor.office.docs.entity.RefreshScanDocEvent;
import com.wellenor.office.docs.util.ImageUtils;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import java.io.File;
import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import me.pqpo.smartcropperlib.view.CropImageView;

public final class ScanNext1Activity extends AdActivity {

    public static final Companion companion = new Companion(null);

    private HashMap viewCache;
    /**
     * Value passed to the crop view on the next guide-line click, then flipped; starting at true,
     * clicks pass true, false, true in turn.
     */
    private boolean guideLineVisible = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan_next1;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findCachedViewById(R.id.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                finish();
            }
        });

        final String path = getIntent().getStringExtra("Path");
        // A missing or empty path closes the screen at once, before the loading dialog or the
        // banner is shown.
        if (path == null || path.length() == 0) {
            finish();
            return;
        }
        // Type 1 selects the document-scan title; any other value selects the image-extraction
        // title.
        int type = getIntent().getIntExtra("Type", 1);
        ((QMUITopBarLayout) findCachedViewById(R.id.topBar)).setTitle(type == 1 ? "文档扫描" : "图片提取");
        showLoading("");
        // Kotlin's thread helper: start at once, non-daemon, default class loader and name, and
        // priority -1, which leaves the default priority.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // The file is decoded off the main thread; the UI thread then hands the bitmap to
                // the crop view and closes the loading dialog.
                final Bitmap bitmap = BitmapFactory.decodeFile(path);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ((CropImageView) findCachedViewById(R.id.iv_crop)).setImageToCrop(bitmap);
                        dismissBlockingDialog();
                    }
                });
                return Unit.INSTANCE;
            }
        });
        showBanner((FrameLayout) findCachedViewById(R.id.bannerView));
    }

    /**
     * Calls findViewById once per id and reuses the result; the map is created on first use.
     */
    public View findCachedViewById(final int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Compares the clicked view with the cached guide-line, rotate and confirm buttons; a view
     * that matches none of them does nothing.
     */
    public final void onScanNextBtnClick(View v) {
        //切换辅助线显示
        if (v.equals(findCachedViewById(R.id.qib_line))) {
            ((CropImageView) findCachedViewById(R.id.iv_crop)).setShowGuideLine(guideLineVisible);
            this.guideLineVisible = !this.guideLineVisible;
            return;
        }
        //旋转 90 度
        if (v.equals(findCachedViewById(R.id.qib_rotate))) {
            showLoading("");
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // createBitmap applies this 90-degree rotation with filtering and returns a
                    // new bitmap with width and height swapped, so 1200x1600 becomes 1600x1200.
                    Matrix matrix = new Matrix();
                    matrix.setRotate(90.0f);
                    Bitmap bitmap = ((CropImageView) findCachedViewById(R.id.iv_crop)).getBitmap();
                    int width = bitmap.getWidth();
                    final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight(), matrix, true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            dismissBlockingDialog();
                            ((CropImageView) findCachedViewById(R.id.iv_crop)).setImageToCrop(rotatedBitmap);
                        }
                    });
                    return Unit.INSTANCE;
                }
            });
            return;
        }
        //裁剪并导出
        if (v.equals(findCachedViewById(R.id.qib_confirm))) {
            showLoading("");
            ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    Bitmap cropBitmap = ((CropImageView) ScanNext1Activity.this.findCachedViewById(R.id.iv_crop)).crop();
                    // The crop is saved under the app's scan image folder, and the returned path
                    // names the file sent with the refresh event.
                    final String savePath = ImageUtils.saveBitmap(ScanNext1Activity.this, cropBitmap, App.getContext().getImgScanPath());

                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            dismissBlockingDialog();
                            Toast.makeText(ScanNext1Activity.this, "导出成功！", Toast.LENGTH_SHORT).show();
                            // The event carries the saved file; the screen closes right after it
                            // is posted.
                            EventBus.getDefault().post(new RefreshScanDocEvent(new File(savePath)));
                            finish();
                        }
                    });
                    return Unit.INSTANCE;
                }
            });
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A null context is ignored; the type is boxed and sent with the path as the Type and Path
         * extras that initViews reads.
         */
        public final void start(Context context, int type, String path) {
            if (context != null) {
                AnkoInternals.internalStartActivity(context, ScanNext1Activity.class, new Pair[]{TuplesKt.to("Type", Integer.valueOf(type)), TuplesKt.to("Path", path)});
            }
        }
    }
}
