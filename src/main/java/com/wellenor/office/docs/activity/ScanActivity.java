/*
 * Runs a scan screen with three mutually exclusive tabs, a live camera preview, a capture button
 * and an album button. A photo saved through the camera helper's listener and an album pick both
 * go through onPathSelected. That method stores the path in pendingPath and calls guardAction for
 * tab 2 or showInterstitialOrRun for any other tab. When onAdFinished later runs with a stored
 * path, it opens ScanNext2Activity for tab 2 or ScanNext1Activity otherwise, and then closes this
 * screen. initViews reads the Type extra before calling setupListeners, so the initial tab click
 * reflects it.
 */
package com.wellenor.office.docs.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ads.AdActivity;
import com.wellenor.office.docs.view.camera2.Camera2Helper;
import com.wellenor.office.docs.view.camera2.CameraFocusView;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import org.jetbrains.anko.internals.AnkoInternals;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import media.picker.core.load.utils.MediaLoader;

@SuppressLint("all")
public final class ScanActivity extends AdActivity implements Camera2Helper.SavePictureListener {

    /**
     * Static entry point for opening this screen on a chosen tab.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Created in setupListeners; the focus and capture handlers copy it to a local and do nothing
     * while it is null.
     */
    private Camera2Helper camera2Helper;
    /**
     * Path waiting for the next step: written by onPathSelected, then read and cleared in
     * onAdFinished, so null means there is nothing to open.
     */
    private String pendingPath;
    private HashMap viewCache;
    private int scanType = 1;  //扫描类型：1、2、3，对应三个选项卡

    /**
     * 初始化选项卡、返回、相册、相机预览、对焦和拍照的监听。
     */
    private void setupListeners() {

        //选中颜色
        final int activeColor = Color.parseColor("#3FA87E");

        //绑定点击监听
        ((TextView) findCachedViewById(R.id.tv_scan1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // INVISIBLE, not GONE, so hidden check marks keep their layout space.
                ImageView imageView = (ImageView) findCachedViewById(R.id.iv_scan_check1);
                // Each tab handler shows its own check mark, hides the other two, colors its label
                // with activeColor and the others black, then records its tab number in scanType.
                imageView.setVisibility(View.VISIBLE);
                ImageView imageView2 = (ImageView) findCachedViewById(R.id.iv_scan_check2);
                imageView2.setVisibility(View.INVISIBLE);
                ImageView imageView3 = (ImageView) findCachedViewById(R.id.iv_scan_check3);
                imageView3.setVisibility(View.INVISIBLE);
                ((TextView) findCachedViewById(R.id.tv_scan1)).setTextColor(activeColor);
                ((TextView) findCachedViewById(R.id.tv_scan2)).setTextColor(Color.BLACK);
                ((TextView) findCachedViewById(R.id.tv_scan3)).setTextColor(Color.BLACK);
                // The initial synthetic click in setupListeners lands here for any scanType other
                // than 2 or 3, so a Type extra of 7 becomes 1.
                scanType = 1;
            }
        });
        ((TextView) findCachedViewById(R.id.tv_scan2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ImageView imageView = (ImageView) findCachedViewById(R.id.iv_scan_check1);
                imageView.setVisibility(View.INVISIBLE);
                ImageView imageView2 = (ImageView) findCachedViewById(R.id.iv_scan_check2);
                imageView2.setVisibility(View.VISIBLE);
                ImageView imageView3 = (ImageView) findCachedViewById(R.id.iv_scan_check3);
                imageView3.setVisibility(View.INVISIBLE);
                ((TextView) findCachedViewById(R.id.tv_scan1)).setTextColor(Color.BLACK);
                ((TextView) findCachedViewById(R.id.tv_scan2)).setTextColor(activeColor);
                ((TextView) findCachedViewById(R.id.tv_scan3)).setTextColor(Color.BLACK);
                scanType = 2;
            }
        });
        ((TextView) findCachedViewById(R.id.tv_scan3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ImageView imageView = (ImageView) findCachedViewById(R.id.iv_scan_check1);
                imageView.setVisibility(View.INVISIBLE);
                ImageView imageView2 = (ImageView) findCachedViewById(R.id.iv_scan_check2);
                imageView2.setVisibility(View.INVISIBLE);
                ImageView imageView3 = (ImageView) findCachedViewById(R.id.iv_scan_check3);
                imageView3.setVisibility(View.VISIBLE);
                ((TextView) findCachedViewById(R.id.tv_scan1)).setTextColor(Color.BLACK);
                ((TextView) findCachedViewById(R.id.tv_scan2)).setTextColor(Color.BLACK);
                ((TextView) findCachedViewById(R.id.tv_scan3)).setTextColor(activeColor);
                scanType = 3;
            }
        });
        ((TextView) (scanType != 2
                ? (scanType != 3 ? findCachedViewById(R.id.tv_scan1) : findCachedViewById(R.id.tv_scan3))
                : findCachedViewById(R.id.tv_scan2))).callOnClick();

        //设置返回按钮点击事件
        ((QMUIAlphaImageButton) findCachedViewById(R.id.qib_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Back closes the screen without opening a next step.
                finish();
            }
        });

        //从相册选择图片
        ActivityResultLauncher<MediaPickerParameter> launcher = registerForActivityResult(new MediaPickerContract(), new ActivityResultCallback<MediaPickerResult>() {
            @Override
            public final void onActivityResult(MediaPickerResult result) {
                // Only a completed pick is forwarded, and only its first path is used.
                if (result.isPicker()) {
                    onPathSelected(result.getFirstPath());
                }
            }
        });

        ((QMUIAlphaImageButton) findCachedViewById(R.id.qib_album)).setOnClickListener(new LaunchPickerClickListener(launcher));

        //相机预览
        TextureView textureView = (TextureView) findCachedViewById(R.id.texture_view);
        // The helper draws the preview into the texture view; registering this activity routes
        // saved photos to onSavePictureSuccess or onSavePictureFail.
        camera2Helper = new Camera2Helper(this, textureView);
        camera2Helper.setSavePictureListener(this);

        //点击聚焦
        ((CameraFocusView) findCachedViewById(R.id.camera_focus_view)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Every event is consumed, but only the initial touch sets focus.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                ((CameraFocusView) findCachedViewById(R.id.camera_focus_view)).setTouchFocusRect(event.getX(), event.getY());
                Camera2Helper helper = camera2Helper;
                if (helper == null) {
                    // Without a helper, the drawn rectangle stays on screen and the touch is still
                    // consumed.
                    return true;
                }

                // The rectangle drawn above is cleared only when the helper calls this callback.
                helper.clickFocus(event.getX(), event.getY(), new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        ((CameraFocusView) findCachedViewById(R.id.camera_focus_view)).clearTouchFocusRect();
                        return Unit.INSTANCE;
                    }
                });
                return true;
            }
        });
        ((QMUIAlphaImageButton) findCachedViewById(R.id.qib_take)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Camera2Helper helper = camera2Helper;
                // With no helper, the capture button does nothing.
                if (helper == null) {
                    return;
                }
                helper.takePic();
            }
        });
    }

    /**
     * 记录选中的图片路径，类型 2 调用 guardAction，其余类型调用 showInterstitialOrRun。
     *
     * @param path 选择的路径
     */
    private void onPathSelected(String path) {
        // The path is stored before the branch so that onAdFinished can find it whichever call
        // runs.
        pendingPath = path;
        // Tab 2 takes the guardAction route; tabs 1 and 3 take showInterstitialOrRun.
        if (scanType == 2) {
            guardAction();
        } else {
            showInterstitialOrRun();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan;
    }

    /**
     * The Type extra defaults to the current scanType of 1 and must be read before setupListeners,
     * which clicks the matching tab.
     */
    @Override
    protected void initViews() {
        //读取携带的扫描类型
        scanType = getIntent().getIntExtra("Type", scanType);
        //设置点击监听
        setupListeners();
        //加载相册图片显示到相册按钮上
        MediaLoader.loadLatestPicture(this.context, null, 0, 0, null, new Function1<MediaModel, Unit>() {
            @Override
            public Unit invoke(MediaModel mediaModel) {
                // The callback receives the newest picture found by the loader, and Glide draws it
                // onto the album button.
                Glide.with(context).load(mediaModel.getPath()).into((QMUIAlphaImageButton) findCachedViewById(R.id.qib_album));
                return Unit.INSTANCE;
            }
        }, 30, null);

        showBanner((FrameLayout) findCachedViewById(R.id.bannerView));
    }

    @Override
    protected boolean isLightStatusBar() {
        return false;
    }

    /**
     * 有待处理的图片路径时跳转到下一步页面。
     */
    @Override
    protected void onAdFinished() {
        // super runs first; navigation is then posted to the tab label's message queue, so it runs
        // on the UI thread after this call returns.
        super.onAdFinished();
        ((TextView) findCachedViewById(R.id.tv_scan1)).post(new Runnable() {
            @Override
            public final void run() {
                // With no pending path nothing opens and the screen stays. The path is cleared in
                // both cases, so a second onAdFinished does not reopen the same image.
                if (pendingPath != null) {
                    if (scanType == 2) {
                        // Tab 2 passes only the path; the other tabs also pass scanType, which
                        // ScanNext1Activity uses to choose its title.
                        ScanNext2Activity.companion.start(context, pendingPath);
                    } else {
                        ScanNext1Activity.companion.start(context, scanType, pendingPath);
                    }

                    finish();
                }
                pendingPath = null;
            }
        });
    }

    /**
     * Calls findViewById once per id and returns the stored view afterward; the map is created on
     * first use.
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
     * 保存图片失败。
     */
    @Override
    public void onSavePictureFail() {
        // The failure toast is anchored to the capture button.
        showFailToast(findCachedViewById(R.id.qib_take), "拍摄异常！");
    }

    /**
     * 保存图片成功。
     *
     * @param path 路径
     */
    @Override
    public void onSavePictureSuccess(String path) {
        // A captured photo follows the same route as an album pick.
        onPathSelected(path);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A null context is ignored; the tab number is sent as the Type extra that initViews
         * reads.
         */
        public final void start(Context context, int scanType) {
            if (context == null) {
                return;
            }
            AnkoInternals.internalStartActivity(context, ScanActivity.class, new Pair[]{TuplesKt.to("Type", scanType)});
        }
    }
}
