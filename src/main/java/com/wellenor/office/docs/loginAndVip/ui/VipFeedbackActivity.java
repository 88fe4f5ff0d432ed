/*
 * Collects a feedback form with text, a contact and up to three screenshots, and posts it to
 * api/saveContact. imagePaths is the shared state: the picker callback appends to it and the
 * delete buttons remove from it, and each change is followed by refreshImagePreviews. The send
 * button checks login and both text fields. uploadAndSubmit then shows a loading dialog, uploads
 * any images through ImageUploader and hands the returned list to submitFeedback, which sends the
 * form with those results joined by commas. The loading dialog is dismissed on each success,
 * failure or error path the callbacks handle.
 */
package com.wellenor.office.docs.loginAndVip.ui;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.Glide;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.wellenor.office.docs.App;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.wellenor.office.docs.loginAndVip.model.VipConfigModel;
import com.wellenor.office.docs.util.upload.ImageUploader;
import com.wellenor.office.docs.util.upload.UploadCallback;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;
import io.reactivex.rxjava3.functions.Consumer;

public final class VipFeedbackActivity extends BaseActivity {
    /**
     * Raw map from boxed view id to View, created on the first findCachedView call.
     */
    private HashMap viewCache;

    /**
     * Assigned in initViews; feedBtnClick launches it without a null check, so an add click must
     * come after initViews has run.
     */
    private ActivityResultLauncher<MediaPickerParameter> mediaPickerLauncher;

    /**
     * Local paths of the picked screenshots in display order, with index 0 shown in slot 1. The
     * add button refuses at three and asks the picker for at most the remaining count.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * Receives the uploaded image results, or null when there were none, and joins them with
     * commas, with none after the last. For [a, b, c] the string becomes a, then a,b, then a,b,c
     * as the index passes 0, 1 and 2 against size - 1 = 2. A null or empty list leaves imgs as the
     * empty string. The current user is dereferenced without a check; the send button's isLoggedIn
     * test runs first.
     */
    private void submitFeedback(List<String> list) {
        String imgs = "";
        if (list != null && !list.isEmpty()) {
            int index = 0;
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                StringBuilder sb = new StringBuilder();
                sb.append(imgs);
                int position = index;
                sb.append(position < list.size() - 1 ? next + "," : next);
                imgs = sb.toString();
                index = position + 1;
            }
        }
        RxHttpFormParam request = RxHttp.postForm("api/saveContact");
        request.add("appName", getString(R.string.app_name));
        Application context = App.getContext();
        request.add("packageName", context.getPackageName());
        UserManager instance = UserManager.getInstance();
        User user = instance.getCurrentUser();
        request.add("accountName", user.getUsername());
        EditText editText = (EditText) findCachedView(ViewIds.content);
        request.add("content", editText.getText().toString());
        EditText editText2 = (EditText) findCachedView(ViewIds.contact);
        request.add("contact", editText2.getText().toString());
        request.add("imgs", imgs);
        // Results arrive on the main thread through RxLife.toMain, where the dialog, toast and
        // views can be touched.
        request.asClass(VipConfigModel.class).to(RxLife.toMain(this))
                .subscribe(new Consumer<VipConfigModel>() {
                    @Override
                    public final void accept(VipConfigModel vipConfigModel) {
                        // Only code 200 counts as success and closes the page; any other code
                        // keeps the form filled so the user can retry.
                        if (vipConfigModel.getCode() == 200) {
                            dismissBlockingDialog();
                            Toast.makeText(VipFeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            VipFeedbackActivity.this.finish();
                        } else {
                            dismissBlockingDialog();
                            showFailToast(findCachedView(ViewIds.topBar), "提交失败，请稍后再试");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable th) {
                        dismissBlockingDialog();
                        showFailToast(findCachedView(ViewIds.topBar), "提交失败，请稍后再试");
                    }
                });
    }

    /**
     * Shows one preview slot per path: 0 hides all three layouts, 1 shows slot 1, 2 shows slots 1
     * and 2, and 3 shows all. Each slot loads imagePaths at the matching index through Glide.
     * Every handled size sets all three layouts, so a slot emptied by a removal is hidden again;
     * going from 3 to 2 paths hides slot 3.
     */
    private void refreshImagePreviews() {
        int size = this.imagePaths.size();
        if (size == 0) {
            RelativeLayout img1Layout = (RelativeLayout) findCachedView(ViewIds.img1Layout);
            img1Layout.setVisibility(View.GONE);
            RelativeLayout img2Layout = (RelativeLayout) findCachedView(ViewIds.img2Layout);
            img2Layout.setVisibility(View.GONE);
            RelativeLayout img3Layout = (RelativeLayout) findCachedView(ViewIds.img3Layout);
            img3Layout.setVisibility(View.GONE);
        } else if (size != 1) {
            if (size != 2) {
                if (size != 3) {
                    // Sizes above three fall out here and leave the previews unchanged.
                    return;
                }
                //全是三张图的预览
                RelativeLayout img1Layout = (RelativeLayout) findCachedView(ViewIds.img1Layout);
                img1Layout.setVisibility(View.VISIBLE);
                RelativeLayout img2Layout = (RelativeLayout) findCachedView(ViewIds.img2Layout);
                img2Layout.setVisibility(View.VISIBLE);
                RelativeLayout img3Layout = (RelativeLayout) findCachedView(ViewIds.img3Layout);
                img3Layout.setVisibility(View.VISIBLE);
                Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) findCachedView(ViewIds.img1));
                Glide.with(this).load(this.imagePaths.get(1)).into((ImageView) findCachedView(ViewIds.img2));
                Glide.with(this).load(this.imagePaths.get(2)).into((ImageView) findCachedView(ViewIds.img3));
            } else {
                RelativeLayout img1Layout = (RelativeLayout) findCachedView(ViewIds.img1Layout);
                img1Layout.setVisibility(View.VISIBLE);
                RelativeLayout img2Layout = (RelativeLayout) findCachedView(ViewIds.img2Layout);
                img2Layout.setVisibility(View.VISIBLE);
                RelativeLayout img3Layout = (RelativeLayout) findCachedView(ViewIds.img3Layout);
                img3Layout.setVisibility(View.GONE);
                Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) findCachedView(ViewIds.img1));
                Glide.with(this).load(this.imagePaths.get(1)).into((ImageView) findCachedView(ViewIds.img2));
            }
        } else {
            //一张图的预览
            RelativeLayout img1Layout = (RelativeLayout) findCachedView(ViewIds.img1Layout);
            img1Layout.setVisibility(View.VISIBLE);
            RelativeLayout img2Layout = (RelativeLayout) findCachedView(ViewIds.img2Layout);
            img2Layout.setVisibility(View.GONE);
            RelativeLayout img3Layout = (RelativeLayout) findCachedView(ViewIds.img3Layout);
            img3Layout.setVisibility(View.GONE);
            Glide.with(this).load(this.imagePaths.get(0)).into((ImageView) findCachedView(ViewIds.img1));
        }
    }

    /**
     * Shows the loading dialog before any work. With images it uploads them first and submits only
     * if the uploader returns a non-null list; otherwise it closes the dialog and reports the
     * upload failure. With no images it submits at once with an empty imgs field.
     */
    private void uploadAndSubmit() {
        showLoading("请稍后...");
        if (this.imagePaths.size() > 0) {
            ImageUploader.getInstance().uploadImages(this.imagePaths, new UploadCallback<List<String>>() {
                @Override
                public final void onResult(List<String> list) {
                    if (list != null) {
                        submitFeedback(list);
                    } else {
                        dismissBlockingDialog();
                        VipFeedbackActivity.this.showFailToast(VipFeedbackActivity.this.findCachedView(ViewIds.topBar), "图片上传失败");
                    }
                }
            });
            // Returns so the image-free submit below does not also run while the upload is
            // pending.
            return;
        }
        submitFeedback(null);
    }

    // Looks up views by id once and caches them.
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vipfeedback;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).setTitle("会员开通失败反馈");
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_vip_feedback_back, R.id.top_bar_left_image)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        finish();
                    }
                });

        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addRightImageButton(R.mipmap.login_vip_feedback_send, R.id.top_bar_right_image)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Checks run in the order login, content, contact; the first failure shows
                        // a toast and stops. The login check also guards submitFeedback, which
                        // reads the current user without a check.
                        UserManager instance = UserManager.getInstance();
                        if (!instance.isLoggedIn()) {
                            showFailToast(findCachedView(ViewIds.topBar), "您还未登录哦");
                            return;
                        }
                        EditText editText = (EditText) findCachedView(ViewIds.content);
                        // TextUtils.isEmpty rejects only zero-length text, so whitespace-only
                        // content passes.
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            showFailToast(findCachedView(ViewIds.topBar), "请输入反馈内容");
                            return;
                        }
                        EditText editText2 = (EditText) findCachedView(ViewIds.contact);
                        if (TextUtils.isEmpty(editText2.getText().toString())) {
                            showFailToast(findCachedView(ViewIds.topBar), "请输入联系方式");
                            return;
                        }
                        uploadAndSubmit();
                    }
                });
        // Registered in initViews because AndroidX requires registration before the activity
        // starts.
        this.mediaPickerLauncher = registerForActivityResult(new MediaPickerContract(),
                new ActivityResultCallback<MediaPickerResult>() {
                    @Override
                    public final void onActivityResult(MediaPickerResult mediaPickerResult) {
                        // Only a completed pick changes state; the picked paths are appended to
                        // those already chosen, and then the previews are redrawn.
                        if (mediaPickerResult.isPicker()) {
                            VipFeedbackActivity.this.imagePaths.addAll(mediaPickerResult.getPathData());
                            VipFeedbackActivity.this.refreshImagePreviews();
                        }
                    }
                });
    }

    public final void feedBtnClick(View view) {
        if (view == findCachedView(ViewIds.addImage)) {
            // At three paths the picker is not opened at all.
            if (this.imagePaths.size() == 3) {
                showWarningToast((QMUITopBarLayout) findCachedView(ViewIds.topBar), "最多上传3张截图哦");
                return;
            }
            // The picker is limited to the remaining room: with one path already held, max is 3 -
            // 1 = 2.
            this.mediaPickerLauncher.launch(new MediaPickerParameter().max(3 - this.imagePaths.size()).requestCode(1));
            return;
        }

        //移除一张图片
        if (view == findCachedView(ViewIds.deleteImage1)) {
            // Removing by index shifts later paths down: deleting slot 1 from [a, b, c] leaves [b,
            // c], which refreshImagePreviews then shows in slots 1 and 2 with slot 3 hidden.
            this.imagePaths.remove(0);
        } else if (view == findCachedView(ViewIds.deleteImage2)) {
            this.imagePaths.remove(1);
        } else if (view == findCachedView(ViewIds.deleteImage3)) {
            this.imagePaths.remove(2);
        } else {
            // Clicks on any other view leave the list and the previews untouched.
            return;
        }

        refreshImagePreviews();

    }
}
