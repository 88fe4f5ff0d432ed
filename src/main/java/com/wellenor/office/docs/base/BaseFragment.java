/*
 * Base for the app's fragments: onCreateView inflates getLayoutId, binds ButterKnife and calls
 * initViews, and onViewCreated then runs initData once per instance. It also offers EventBus
 * registration that onDestroy undoes, an info tip that closes itself, and a loading dialog the
 * user cannot cancel. Request code 1025 is routed to onPermissionReturned.
 */
package com.wellenor.office.docs.base;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends QMUIFragment {

    protected FragmentActivity activity;
    protected Context context;
    /**
     * Kept per instance. onCreateView builds the view and calls initViews (once: QMUIFragment keeps the view),
     * while onViewCreated calls initData only on its first call.
     */
    private boolean needsInit = true;
    private QMUITipDialog timedDialog, blockingDialog;

    @Override
    protected View onCreateView() {
        activity = getActivity();
        context = getContext();
        // Inflated with a null parent, so the root element's layout_ attributes have no container
        // to resolve against here.
        View rootView = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        ButterKnife.bind(this, rootView);
        initViews();
        return rootView;
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // initData runs only the first time
        if (needsInit) {
            initData();
            needsInit = false;
        }
    }

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void initData() {
    }

    //----Event Bus----

    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike BaseActivity, there is no handleActivityResult hook, so other request codes only
        // reach super.
        if (requestCode == 1025) {
            onPermissionReturned();
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Any tip or loading dialog still held is cancelled and released once the fragment is
        // destroyed.
        super.onDestroy();
        if (timedDialog != null) {
            timedDialog.cancel();
            timedDialog = null;
        }
        if (blockingDialog != null) {
            blockingDialog.cancel();
            blockingDialog = null;
        }
    }

    /**
     * 提拉系统设置，支持返回
     */
    protected void onPermissionReturned() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
    }

    //-------------------- 对话框提示信息 ----------------

    protected void showNonCancelableLoading(String message) {
        blockingDialog = null;
        // Uses getActivity() as the dialog context, which is set only while the fragment is
        // attached.
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(message);
        // create(false) makes the dialog impossible for the user to cancel; it closes through
        // dismissBlockingDialog or onDestroy.
        blockingDialog = builder.create(false);
        blockingDialog.show();
    }

    private void dismissTimedDialog() {
        if (timedDialog != null && timedDialog.isShowing()) {
            timedDialog.dismiss();
        }
    }

    protected void showTimedToast(View parentView, String message) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(getActivity());
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(message);
        // Closes a still-visible earlier tip before the field is replaced, since only the newest
        // tip is tracked.
        dismissTimedDialog();
        timedDialog = builder.create();
        timedDialog.show();
        // A tip still showing was closed above; the delayed dismiss closes the one shown here.
        parentView.postDelayed(timedDialog::dismiss, 1000);
    }

    protected void dismissBlockingDialog() {
        // Does nothing if no loading dialog was shown. The dismissed dialog stays referenced until
        // it is replaced or released in onDestroy.
        if (blockingDialog != null) {
            blockingDialog.dismiss();
        }
    }
}
