/*
 * Shows a picture whose path arrives as the "Path" extra. On confirm it decodes the picture and
 * saves the bitmap into the scan image folder on a background thread, then reports back on the UI
 * thread through a toast and a RefreshScanDocEvent. The companion's start is the way in, putting
 * the path where initViews reads it.
 */
package com.wellenor.office.docs.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.wellenor.office.docs.App;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ads.AdActivity;
import com.wellenor.office.docs.entity.RefreshScanDocEvent;
import com.wellenor.office.docs.util.ImageUtils;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import java.io.File;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Type 2 next step: shows the picture and saves it into the scan folder as it is.
 */
public final class ScanNext2Activity extends AdActivity {

    public static final Companion companion = new Companion(null);

    private String path;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan_next2;
    }

    @Override
    protected void initViews() {
        QMUITopBarLayout topBar = findViewById(R.id.topBar);
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        topBar.setTitle("照片存档");
        path = getIntent().getStringExtra("Path");
        // Without a path nothing can be shown or saved, so the screen closes at once.
        if (path == null || path.length() == 0) {
            finish();
            return;
        }
        Glide.with(this).load(new File(path)).into((ImageView) findViewById(R.id.iv_picture));
    }

    /**
     * The confirm button: saves like ScanNext1Activity's export, then closes.
     */
    public final void onScanNextBtnClick(View v) {
        showLoading("");
        // Starts a non-daemon thread at once with default priority, keeping the file decode and
        // save off the UI thread.
        ThreadsKt.thread(true, false, null, null, -1, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                final String savePath = ImageUtils.saveBitmap(ScanNext2Activity.this, bitmap, App.getContext().getImgScanPath());
                // The dialog, toast, event and finish all touch the UI, so they run back on the
                // main thread.
                runOnUiThread(() -> {
                    dismissBlockingDialog();
                    Toast.makeText(ScanNext2Activity.this, "导出成功！", Toast.LENGTH_SHORT).show();
                    // The event carries the path saveBitmap returned, so listeners get the saved
                    // copy, not the source picture.
                    EventBus.getDefault().post(new RefreshScanDocEvent(new File(savePath)));
                    finish();
                });
                return Unit.INSTANCE;
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void start(Context context, String path) {
            // A null context is ignored and nothing starts.
            if (context != null) {
                AnkoInternals.internalStartActivity(context, ScanNext2Activity.class, new Pair[]{TuplesKt.to("Path", path)});
            }
        }
    }
}
