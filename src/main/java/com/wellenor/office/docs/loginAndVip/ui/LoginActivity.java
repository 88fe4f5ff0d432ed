/*
 * Drives a login screen: one click handler toggles password visibility and the agreement checkbox,
 * opens the privacy or user-agreement page, or validates the input and submits it. Validation
 * checks the account, then the password, then the agreement, and stops at the first failure with a
 * warning toast anchored on the agreement row. Submission posts the account, the hashed password
 * and the package name. On code 200 it saves the user, posts a UserEvent, may open the VIP page,
 * and finishes with RESULT_OK. The isBuy intent flag read in initViews decides the VIP redirect,
 * and every view is fetched through a lazily built id cache.
 */
package com.wellenor.office.docs.loginAndVip.ui;

import android.app.Application;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wellenor.office.docs.App;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.account.Md5Util;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.activity.PrivacyActivity;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.ApiModel;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.wellenor.office.docs.loginAndVip.model.UserEvent;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;
import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

public final class LoginActivity extends BaseActivity {
    /**
     * Lazily created map from view id to view, filled only by findCachedView.
     */
    private HashMap viewCache;
    /**
     * Set from the "isBuy" intent extra in initViews; when true, a successful login of a non-VIP
     * user also opens VipActivity.
     */
    private boolean isBuyRequested;

    // Accessor used by the anonymous callbacks.
    public static final boolean isBuyFlagSet(LoginActivity activity) {
        return activity.isBuyRequested;
    }

    /**
     * Matches the clicked view by identity against each cached view in turn, so a view matching
     * none of these ids does nothing.
     */
    public final void loginBtnClick(View v) {
        int passwordOpId = ViewIds.passwordOp;
        QMUIAlphaImageButton passwordOp;
        if (v == this.findCachedView(passwordOpId)) {
            passwordOp = (QMUIAlphaImageButton) this.findCachedView(passwordOpId);
            // The toggled selection holds the visibility state: selected means the password is
            // shown, with the show icon and no masking.
            passwordOp.setSelected(!passwordOp.isSelected());
            passwordOp = (QMUIAlphaImageButton) this.findCachedView(passwordOpId);
            if (passwordOp.isSelected()) {
                ((QMUIAlphaImageButton) this.findCachedView(passwordOpId)).setImageResource(R.mipmap.login_password_show);
                EditText passwordInput = (EditText) this.findCachedView(ViewIds.et_password);
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((QMUIAlphaImageButton) this.findCachedView(passwordOpId)).setImageResource(R.mipmap.login_password_hide);
                EditText passwordInput = (EditText) this.findCachedView(ViewIds.et_password);
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            // Keep the cursor at the end after switching visibility.
            EditText passwordInput = (EditText) this.findCachedView(ViewIds.et_password);
            // Swapping the transformation method moves the cursor, so placing it at length() keeps
            // typing appended at the end.
            passwordInput.setSelection(passwordInput.length());
        } else if (v == this.findCachedView(ViewIds.login)) {
            this.validateAndLogin();
        } else {
            if (v == this.findCachedView(ViewIds.agreeLayout)) {
                ImageView agree = (ImageView) this.findCachedView(ViewIds.agree);
                // The checkbox's selected state is the agreement flag that validateAndLogin reads
                // later, so the icon is redrawn to match it.
                agree.setSelected(!agree.isSelected());
                agree = (ImageView) this.findCachedView(ViewIds.agree);
                boolean selected = agree.isSelected();
                ((ImageView) this.findCachedView(ViewIds.agree)).setImageResource(selected ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
            } else if (v == this.findCachedView(ViewIds.privacy)) {
                // Argument 0 opens the privacy page and 1 the user agreement, as the two branches
                // show.
                PrivacyActivity.start(this, 0);
            } else if (v == this.findCachedView(ViewIds.userAgreement)) {
                PrivacyActivity.start(this, 1);
            }
        }

    }

    /**
     * Checks run in order and stop at the first failure; for example, account "a" with an empty
     * password shows the password prompt and never reaches the agreement check.
     */
    private final void validateAndLogin() {
        EditText accountInput = (EditText) this.findCachedView(ViewIds.et_account);
        String account = accountInput.getText().toString();
        int accountLength = account.length();
        // Starts true and is cleared only when the password has at least one character; nothing
        // trims it, so spaces count as input.
        boolean passwordEmpty = true;
        LinearLayout tipAnchor;
        String message;
        if (accountLength == 0) {
            tipAnchor = (LinearLayout) this.findCachedView(ViewIds.agreeLayout);
            message = "请输入账号";
            showWarningToast(tipAnchor, message);
            return;
        }

        EditText passwordInput = (EditText) this.findCachedView(ViewIds.et_password);
        String password = passwordInput.getText().toString();
        if (password.length() != 0) {
            passwordEmpty = false;
        }

        if (passwordEmpty) {
            tipAnchor = (LinearLayout) this.findCachedView(ViewIds.agreeLayout);
            message = "请输入密码";
            showWarningToast(tipAnchor, message);
        } else {
            ImageView agree = (ImageView) this.findCachedView(ViewIds.agree);
            // The request is sent only when the account, password and agreement are all present.
            if (agree.isSelected()) {
                this.doLogin(account, password);
            } else {
                tipAnchor = (LinearLayout) this.findCachedView(ViewIds.agreeLayout);
                message = "请阅读并勾选用户协议";
                showWarningToast(tipAnchor, message);
            }
        }

    }

    /**
     * Shows a loading dialog that both callbacks dismiss first, on success and on error.
     */
    private final void doLogin(final String account, String password) {
        this.showLoading("正在登录...");
        // The password is sent as an MD5 digest, and the same digest is stored on the saved user,
        // so the plain text is not kept.
        final String encryptedPassword = Md5Util.md5(password);
        RxHttpFormParam request = RxHttp.postForm("api/dologin");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", account);
        request.add("pwd", encryptedPassword);
        Application application = App.getContext();
        String packageName = application.getPackageName();
        request.add("packageName", packageName);
        // RxLife.toMain delivers the result on the main thread and ties the subscription to this
        // activity's lifecycle.
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                LoginActivity.hideProgressDialog(LoginActivity.this);
                // Any code other than 200 is a failure: the server message is shown if it is
                // non-empty, otherwise a generic network prompt.
                if (apiModel.getCode() == 200) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    user.setPassword(encryptedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // The VIP page opens only if isBuy was requested and getIsVip() is 0; the
                    // activity finishes in either case.
                    if (LoginActivity.isBuyFlagSet(LoginActivity.this) && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(LoginActivity.this, VipActivity.class, new Pair[0]);
                    }

                    // RESULT_OK tells a caller that started this screen for a result that login
                    // succeeded.
                    LoginActivity.this.setResult(RESULT_OK);
                    LoginActivity.this.finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    LoginActivity.showErrorTip(LoginActivity.this, (LinearLayout) findCachedView(ViewIds.agreeLayout), "网络异常，请重试！");
                } else {
                    LoginActivity.showErrorTip(LoginActivity.this, (LinearLayout) findCachedView(ViewIds.agreeLayout), apiModel.getMsg());
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                LoginActivity.hideProgressDialog(LoginActivity.this);
                // Every transport or parsing error ends in the same generic failure tip.
                LoginActivity.showErrorTip(LoginActivity.this, (LinearLayout) findCachedView(ViewIds.agreeLayout), "登录失败");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_login;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) this.findCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                LoginActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) this.findCachedView(ViewIds.topBar)).setBackgroundAlpha(0);
        // Defaults to false when the extra is absent.
        this.isBuyRequested = this.getIntent().getBooleanExtra("isBuy", false);
    }

    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    // Accessor used by the anonymous callbacks.
    public static final void hideProgressDialog(LoginActivity activity) {
        activity.dismissBlockingDialog();
    }

    // Accessor used by the anonymous callbacks.
    public static final void showErrorTip(LoginActivity activity, View view, String msg) {
        activity.showWarningToast(view, msg);
    }

    // Looks up views by id once and caches them.
    public View findCachedView(int id) {
        // The map is created on first use, so lookups work before any other setup.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        // A null lookup is stored but reads back as a miss, so an id without a view is looked up
        // again with findViewById on every call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
