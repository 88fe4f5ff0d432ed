/*
 * Base for the app's screens: onCreate sets the status bar style and enter animation, then runs
 * preInit, setContentView, ButterKnife binding and initViews in that order. Subclasses get tip
 * dialogs that close after one second, a loading dialog closed by hand, and EventBus registration
 * that onDestroy undoes. Request code 1025 goes to onPermissionReturned and all other codes go to
 * handleActivityResult.
 */
package com.wellenor.office.docs.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.wellenor.office.docs.R;
import com.qmuiteam.qmui.arch.QMUIActivity;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

public abstract class BaseActivity extends QMUIActivity {

    protected Context context;
    protected BaseActivity activity;
    /**
     * timedDialog holds the newest auto-closing tip so that a later tip can close it;
     * blockingDialog holds the loading dialog until dismissBlockingDialog or onDestroy.
     */
    private QMUITipDialog timedDialog, blockingDialog;

    /**
     * activity 动画
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1025) {
            onPermissionReturned();
        } else {
            handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isLightStatusBar()) {
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        } else {
            QMUIStatusBarHelper.setStatusBarDarkMode(this);
        }
        context = this;
        activity = this;
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // preInit runs before the layout is set, so it cannot use bound views. ButterKnife.bind
        // needs the content view in place, and initViews comes after binding so subclass view
        // fields are filled.
        preInit();
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerEventBus so the bus stops delivering events to this activity once it
        // is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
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

    protected abstract int getLayoutId();

    protected abstract void initViews();


    /**
     * 是否使用浅色状态栏 true：电池 wifi文字为黑色
     */
    protected boolean isLightStatusBar() {
        return true;
    }

    /**
     * 预处理
     */
    protected void preInit() {
    }

    /**
     * activity回调
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * 从屏幕中间一闪而过的提示，不可接收操作
     * 4：警告
     *
     * @param message 提示文字
     */
    protected void showWarningToast(View parentView, String message) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO);
        builder.setTipWord(message);
        // Closes a still-visible earlier tip before the field is overwritten, since only the
        // newest tip is tracked.
        dismissTimedDialog();
        timedDialog = builder.create();
        timedDialog.show();
        // A tip still showing was closed above; after 1000 ms this closes the dialog shown here.
        parentView.postDelayed(timedDialog::dismiss, 1000);
    }


    /**
     * 从屏幕中间一闪而过的提示，不可接收操作
     * 3：失败
     *
     * @param message 提示文字
     */
    protected void showFailToast(View parentView, String message) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL);
        builder.setTipWord(message);
        dismissTimedDialog();
        timedDialog = builder.create();
        timedDialog.show();
        // parentView only supplies the main-thread queue for the one-second delay. The method
        // reference is bound to this dialog instance, so a later tip replacing the field does not
        // change which dialog gets dismissed.
        parentView.postDelayed(timedDialog::dismiss, 1000);
    }

    private void dismissTimedDialog() {
        if (timedDialog != null && timedDialog.isShowing()) {
            timedDialog.dismiss();
        }
    }

    /**
     * 从屏幕中间一闪而过的提示，不可接收操作
     * 2：成功
     *
     * @param message 提示文字
     */
    protected void showSuccessToast(View parentView, String message) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS);
        builder.setTipWord(message);
        dismissTimedDialog();
        timedDialog = builder.create();
        timedDialog.show();
        parentView.postDelayed(timedDialog::dismiss, 1000);
    }

    /**
     * 显示的loading，可以手动关闭
     *
     * @param message 提示文字
     */
    protected void showLoading(String message) {
        blockingDialog = null;
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(message);
        blockingDialog = builder.create();
        blockingDialog.show();
    }

    /**
     * 显示的loading，可以手动关闭
     * 并且无法手动取消
     *
     * @param message 提示文字
     */
    protected void showNonCancelableLoading(String message) {
        blockingDialog = null;
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(message);
        // create(false) builds a dialog the user cannot cancel by back press or outside touch; it
        // closes through dismissBlockingDialog or onDestroy.
        blockingDialog = builder.create(false);
        blockingDialog.show();
    }

    /**
     * 关闭loading
     */
    protected void dismissBlockingDialog() {
        // Does nothing when no loading dialog was shown. The dismissed dialog stays referenced
        // until a new one replaces it or onDestroy releases it.
        if (blockingDialog != null) {
            blockingDialog.dismiss();
        }
    }

    protected void registerEventBus() {
        // The check makes repeated calls harmless, since EventBus throws when the same subscriber
        // registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    //--------- System Permissions (A Universal Method) ------
    /**
     * 提拉系统设置，支持返回
     */
    protected void onPermissionReturned() {
        // The default only prints a line; subclasses override it to react when a screen started
        // with request code 1025 returns.
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }
}
