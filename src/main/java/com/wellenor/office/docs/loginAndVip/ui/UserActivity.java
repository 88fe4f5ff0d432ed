/*
 * Shows the signed-in user's profile and membership panel and handles its buttons: change
 * password, open the membership screen, log out, and delete the account after a confirm dialog.
 * initViews fills both panels from UserManager's current user and registers a launcher that
 * refreshes the membership panel when the membership screen returns OK. Log-out and a successful
 * deletion both clear the local session through UserManager, post a UserEvent on the default
 * EventBus, show a toast and close the page. Views are reached through findCachedView, which fills
 * an id-to-view map on first use.
 */
package com.wellenor.office.docs.loginAndVip.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.account.VipTypeConverter;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.AdConfigModel;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.wellenor.office.docs.loginAndVip.model.UserEvent;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.rxjava.rxlife.RxLife;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;
import kotlin.Pair;
import io.reactivex.rxjava3.functions.Consumer;

public final class UserActivity extends BaseActivity {
    /**
     * Lazily created by findCachedView; a raw map from boxed view id to the View found for it.
     */
    private HashMap viewCache;

    /**
     * Assigned in initViews; userBtnClick skips the launch while it is still null.
     */
    private ActivityResultLauncher<Intent> vipResultLauncher;

    /**
     * Needs a current user, since getCurrentUser() is dereferenced without a null check. The blocking
     * dialog is dismissed on every outcome. Only a 200 code logs out locally, so a failed or
     * erroring call leaves the session intact.
     */
    private void deleteAccount() {
        showLoading("");
        RxHttpFormParam request = RxHttp.postForm("api/delAccount");
        UserManager instance = UserManager.getInstance();
        User user = instance.getCurrentUser();
        request.add("username", user.getUsername());
        request.add("appid", "YOUR_APP_ID");
        request.add("password", user.getPassword());
        // RxLife.toMain delivers the response on the main thread and ties the subscription to this
        // activity's lifecycle, so the callbacks below can touch dialogs and views.
        request.asClass(AdConfigModel.class).to(RxLife.toMain(this))
                .subscribe(new Consumer<AdConfigModel>() {
                    @Override
                    public final void accept(AdConfigModel adConfigModel) {
                        dismissBlockingDialog();
                        if (adConfigModel.getCode() == AdConfigModel.SUCCESSCODE) {
                            UserManager.getInstance().logout();
                            // Posted after logout, so any receiver that reads UserManager at that
                            // moment already sees no session.
                            EventBus.getDefault().post(new UserEvent());

                            Toast.makeText(UserActivity.this, "注销成功", Toast.LENGTH_SHORT).show();
                            // The page closes because everything on it describes the account that
                            // was just removed.
                            UserActivity.this.finish();
                        } else {
                            showWarningToast((QMUITopBarLayout) findCachedView(ViewIds.topBar), "注销失败，请重试");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable th) {
                        dismissBlockingDialog();
                        showWarningToast((QMUITopBarLayout) findCachedView(ViewIds.topBar), "注销失败，请重试");
                    }
                });
    }

    private void showDeleteConfirmDialog() {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this.context);
        builder.setMessage("1.注销账号不是退出登录，注销后不可恢复。\n2.当您选择注销账号时，您的所有私有数据包括会员权益、将被不可恢复\n3.因您注销账号造成的会员权益损失，由用户个人承担。");
        // Cancel only closes the dialog through the shared listener; no request is sent.
        builder.addAction("取消", DismissListener.INSTANCE);
        builder.addAction("注销", new QMUIDialogAction.ActionListener() {
            @Override
            public final void onClick(QMUIDialog dialog, int index) {
                // The confirm dialog is closed first, so only the loading dialog from
                // deleteAccount remains on screen.
                dialog.dismiss();
                deleteAccount();
            }
        });
        builder.show();
    }

    /**
     * Login type "1" shows the username in both fields and keeps the change-password row. Any
     * other value, null included, shows the nickname and hides that row.
     */
    private void showUserInfo() {
        UserManager instance = UserManager.getInstance();
        User user = instance.getCurrentUser();
        RelativeLayout relativeLayout;
        // Starts as VISIBLE and is switched to GONE only in the non-"1" branch; for example, login
        // type "2" shows the nickname and hides the change-password row.
        int visibility = View.VISIBLE;
        // The literal is the receiver, so a null login type falls to the else branch instead of
        // throwing.
        if ("1".equals(user.getLoginType())) {
            TextView textView = (TextView) findCachedView(ViewIds.username);
            textView.setText(user.getUsername());
            TextView textView2 = (TextView) findCachedView(ViewIds.nick);
            textView2.setText(user.getUsername());
            relativeLayout = (RelativeLayout) findCachedView(ViewIds.changePassword);
        } else {
            TextView textView3 = (TextView) findCachedView(ViewIds.username);
            textView3.setText(user.getNickName());
            TextView textView4 = (TextView) findCachedView(ViewIds.nick);
            textView4.setText(user.getNickName());
            relativeLayout = (RelativeLayout) findCachedView(ViewIds.changePassword);
            visibility = View.GONE;
        }
        relativeLayout.setVisibility(visibility);
    }

    /**
     * Fills the membership panel. For a member it hides the continue button, names the type
     * through VipTypeConverter and chooses how to show the remaining days. For anyone else it
     * shows the continue button, the plain-user labels and 0 days. Neither the type-0 branch nor
     * the non-member branch changes limitDayLayout's visibility, so that row keeps whatever state
     * an earlier call left it in.
     */
    private void refreshVipStatus() {
        UserManager userManager = UserManager.getInstance();
        // Fetched up front but dereferenced only in the member branch.
        User user = userManager.getCurrentUser();
        UserManager instance = UserManager.getInstance();
        if (instance.isVip()) {
            TextView textView = (TextView) findCachedView(ViewIds.continueVip);
            textView.setVisibility(View.GONE);
            TextView textView2 = (TextView) findCachedView(ViewIds.vipState);
            textView2.setText("已开通会员");
            TextView textView3 = (TextView) findCachedView(ViewIds.vipType);
            textView3.setText(VipTypeConverter.toVipName(user.getVipType()));
            // A literal-first equals, so a null type skips to the day checks below.
            if ("0".equals(user.getVipType())) {
                //长久有效
                TextView textView4 = (TextView) findCachedView(ViewIds.vipAvailableDays);
                textView4.setText("长期");
            } else if (TextUtils.isEmpty(user.getVipDay())) {
                RelativeLayout relativeLayout = (RelativeLayout) findCachedView(ViewIds.limitDayLayout);
                relativeLayout.setVisibility(View.GONE);
            } else {
                RelativeLayout relativeLayout2 = (RelativeLayout) findCachedView(ViewIds.limitDayLayout);
                relativeLayout2.setVisibility(View.VISIBLE);
                TextView textView5 = (TextView) findCachedView(ViewIds.vipAvailableDays);
                textView5.setText(user.getVipDay());
            }
        } else {
            TextView textView6 = (TextView) findCachedView(ViewIds.continueVip);
            textView6.setVisibility(View.VISIBLE);
            TextView textView7 = (TextView) findCachedView(ViewIds.vipState);
            textView7.setText("未开通会员");
            TextView textView8 = (TextView) findCachedView(ViewIds.vipType);
            textView8.setText("普通用户");
            TextView textView9 = (TextView) findCachedView(ViewIds.vipAvailableDays);
            textView9.setText("0");
        }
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
        return R.layout.login_activity_userinfo;
    }

    @Override
    protected void initViews() {

        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).setTitle("个人中心");
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        UserActivity.this.finish();
                    }
                });
        // AndroidX accepts this registration only before the activity is started, so it cannot be
        // moved into the click handler.
        this.vipResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public final void onActivityResult(ActivityResult result) {
                        // A cancelled purchase leaves the displayed state unchanged.
                        if (result.getResultCode() == RESULT_OK) {
                            refreshVipStatus();
                        }
                    }
                });
        // Both calls read UserManager's current user without a null check, so the page assumes
        // someone is signed in.
        this.showUserInfo();
        this.refreshVipStatus();
    }

    /**
     * Dispatches by identity against the cached views; a view that matches none of the four does
     * nothing.
     */
    public final void userBtnClick(View view) {
        if (view == findCachedView(ViewIds.changePassword)) {
            // The empty Pair array starts ChangePasswordActivity with no extras.
            AnkoInternals.internalStartActivity(this, ChangePasswordActivity.class, new Pair[0]);
        } else if (view == findCachedView(ViewIds.continueVip)) {
            ActivityResultLauncher<Intent> launcher = this.vipResultLauncher;
            if (launcher != null) {
                // Launched for a result, so the callback registered in initViews can refresh the
                // panel after a purchase.
                launcher.launch(new Intent(this, VipActivity.class));
            }

        } else if (view == findCachedView(ViewIds.logoutButton)) {
            // Plain log-out clears only the local session; unlike deletion, no request is sent to
            // the server.
            UserManager.getInstance().logout();
            EventBus.getDefault().post(new UserEvent());
            Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT).show();
            finish();
        } else if (view == findCachedView(ViewIds.deleteAccountButton)) {
            showDeleteConfirmDialog();
        }

    }
}
