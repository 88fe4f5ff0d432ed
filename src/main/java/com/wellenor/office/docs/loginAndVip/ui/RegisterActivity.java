/*
 * Registration screen that checks an account and password form and posts it to the register
 * endpoint, or runs a WeChat OAuth chain (auth code, then access token, then user info, then
 * register, falling back to login when the server answers code 1). On success the register, WeChat
 * and fallback-login paths store the returned User with the MD5 password through UserManager, post
 * a UserEvent on EventBus, open VipActivity when buyMode is set and the user is not VIP, then
 * finish. buyMode comes from the "isBuy" extra read in initViews and is forwarded to
 * LoginActivity. View lookups go through a lazily built id-to-View cache, and registerBtnClick
 * dispatches on which cached view was clicked.
 */
package com.wellenor.office.docs.loginAndVip.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.wellenor.office.docs.App;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.account.Md5Util;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.account.WeChatAuth;
import com.wellenor.office.docs.activity.PrivacyActivity;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.ApiModel;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.wellenor.office.docs.loginAndVip.model.UserEvent;
import com.wellenor.office.docs.loginAndVip.wechatpay.WechatLoginModel;
import com.wellenor.office.docs.loginAndVip.wechatpay.WechatUserInfo;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.Arrays;
import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;
import io.reactivex.rxjava3.functions.Consumer;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

public final class RegisterActivity extends BaseActivity {

    /**
     * Shared instance behind the static launch method; it starts this activity with the "isBuy"
     * extra that initViews reads back into buyMode.
     */
    public static final Companion companion = new Companion();
    /**
     * Maps a view id to its View so repeated lookups skip findViewById; it is created on first
     * use, and a null result is stored but looked up again next time because get then returns
     * null.
     */
    private HashMap _$_findViewCache;
    /**
     * Set from the "isBuy" extra at the end of initViews; after any successful register or login,
     * true together with getIsVip() == 0 makes the screen open VipActivity before finishing.
     */
    private boolean buyMode;

    /**
     * Static entry point that delegates to the companion, so a null context starts nothing.
     */
    public static final void launch(Context context, boolean buyMode) {
        companion.open(context, buyMode);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_register;
    }

    @Override
    protected void initViews() {
        Button actionButton;
        ((QMUITopBarLayout) _$_findCachedViewById(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RegisterActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) _$_findCachedViewById(ViewIds.topBar)).setBackgroundAlpha(0);

        // When LoginActivity returns RESULT_OK this screen closes as well, so going back does not
        // land on the registration form after a login elsewhere succeeded.
        final ActivityResultCallback<ActivityResult> loginResultCallback = new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult it) {
                if (it.getResultCode() == RESULT_OK) {
                    RegisterActivity.this.finish();
                }
            }
        };
        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why the launcher is built here once and only launched later from the click listener.
        final ActivityResultLauncher<Intent> loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), loginResultCallback);
        ImageButton wechatLogin = (QMUIAlphaImageButton) _$_findCachedViewById(ViewIds.wechatLogin);
        // Hides the WeChat button; registerBtnClick still keeps a branch that routes clicks on it
        // to startWechatLogin.
        wechatLogin.setVisibility(View.GONE);
        // Adds the top-bar text button labelled for password login, which opens LoginActivity
        // through the launcher above.
        actionButton = ((QMUITopBarLayout) _$_findCachedViewById(ViewIds.topBar)).addRightTextButton("密码登录", R.id.top_bar_right_text);
        actionButton.setTextColor(Color.parseColor("#AEAEAE"));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // buyMode is read when the button is clicked, not when the listener is created, so
                // it carries the value assigned at the end of initViews.
                intent.putExtra("isBuy", RegisterActivity.this.buyMode);
                loginLauncher.launch(intent);
            }
        });
        // Creates the WeChat API object with the app id string and registers that id;
        // WeChatAuth.init in startWechatLogin is given the same string.
        IWXAPI iwxApi = WXAPIFactory.createWXAPI(this, "", false);
        iwxApi.registerApp("");
        // Read last; the click listeners above only read the field when clicked, so the order does
        // not leave them with a stale value.
        buyMode = getIntent().getBooleanExtra("isBuy", false);
    }

    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    /**
     * Runs only when the agreement checkbox view is selected, otherwise shows a warning and
     * returns; a successful authorization hands the one-time code to requestAccessToken, while
     * cancel and error only show a toast.
     */
    private final void startWechatLogin() {
        if (((ImageView) _$_findCachedViewById(ViewIds.agree)).isSelected()) {
            WeChatAuth.init(this, "");
            WeChatAuth.getInstance().login(new WeChatAuth.AuthCallback() {
                @Override
                public void onSuccess(String code) {
                    requestAccessToken(code);
                }

                @Override
                public void onCancel() {
                    showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "用户取消");
                }

                @Override
                public void onError() {
                    showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "登录失败");
                }
            });
            return;
        }
        showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "请阅读并勾选用户协议");
    }

    /**
     * Opens the loading dialog that stays up through fetchWechatUserInfo and registerWechatUser;
     * each later failure branch, and the final success or login step, is what dismisses it.
     */
    private final void requestAccessToken(String code) {
        showLoading("正在登录...");
        Object[] args = {"", "", code};
        // Fills appid, secret and code into the token URL in that order; Arrays.copyOf only copies
        // the argument array passed as varargs.
        String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", Arrays.copyOf(args, args.length));
        // RxLife.toMain delivers the callbacks on the main thread and ties the subscription to
        // this activity's lifecycle, so the UI calls inside them run on the UI thread.
        RxHttp.get(url).asClass(WechatLoginModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<WechatLoginModel>() {
            @Override
            public final void accept(WechatLoginModel response) {
                // Passes the openid and access token from the token response straight on to the
                // user-info request.
                String openId = response.openid;
                String accessToken = response.access_token;
                RegisterActivity.this.fetchWechatUserInfo(openId, accessToken);
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                RegisterActivity.this.dismissBlockingDialog();
                showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "登录失败，请重试");
            }
        });
    }

    /**
     * Requests the WeChat profile for the given token and openid, then either reports failure or
     * passes the profile on to registerWechatUser.
     */
    private final void fetchWechatUserInfo(String openId, String accessToken) {
        Object[] args = {accessToken, openId};
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN", Arrays.copyOf(args, args.length));
        RxHttp.get(url).asClass(WechatUserInfo.class).to(RxLife.toMain(this)).subscribe(new Consumer<WechatUserInfo>() {
            @Override
            public final void accept(WechatUserInfo response) {
                // A response counts as an error only when errcode is non-null and non-empty; for
                // example errcode null or "" goes on to registration, while any non-empty value
                // stops with a toast.
                boolean errorOccurred = false;
                if (response.errcode != null) {
                    CharSequence errcode = response.errcode;
                    if (errcode.length() != 0) {
                        errorOccurred = true;
                    }
                }
                if (errorOccurred) {
                    RegisterActivity.this.dismissBlockingDialog();
                    showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "登录失败，请重试");
                    return;
                }
                RegisterActivity.this.registerWechatUser(response);
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                RegisterActivity.this.dismissBlockingDialog();
                showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "登录失败，请重试");
            }
        });
    }

    /**
     * Logs in with an MD5 of the password and repeats the register success sequence; its one
     * caller is the code 1 branch of registerWechatUser, which passes the openid as both account
     * and password. Both callbacks dismiss the loading dialog first.
     */
    private final void loginAccount(String account, String password) {
        final String md5Pwd = Md5Util.md5(password);
        RxHttpFormParam params = RxHttp.postForm("api/dologin");
        params.add("appid", "YOUR_APP_ID");
        params.add("username", account);
        params.add("pwd", md5Pwd);
        Application context = App.getContext();
        params.add("packageName", context.getPackageName());
        params.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                RegisterActivity.this.dismissBlockingDialog();
                if (apiModel.getCode() == 200) {
                    Toast toast = Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT);
                    toast.show();
                    User user = apiModel.getObj();
                    // The saved User carries the MD5 hash that was sent, not the plain password.
                    user.setPassword(md5Pwd);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // The VIP purchase screen is started only for buy-mode launches where the
                    // server reports getIsVip() == 0; finish runs either way.
                    if (RegisterActivity.this.buyMode && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    RegisterActivity.this.finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "网络异常，请重试！");
                } else {
                    showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                RegisterActivity.this.dismissBlockingDialog();
                showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "登录失败");
            }
        });
    }

    /**
     * Registers a WeChat user with username set to the openid, pwd set to MD5 of the openid,
     * loginType "2" and the WeChat nickname.
     */
    private final void registerWechatUser(final WechatUserInfo wechatUserInfo) {
        final String md5Pwd = Md5Util.md5(wechatUserInfo.openid);
        RxHttpFormParam params = RxHttp.postForm("api/doRegister");
        params.add("appid", "YOUR_APP_ID");
        params.add("username", wechatUserInfo.openid);
        params.add("pwd", md5Pwd);
        params.add("loginType", "2");
        params.add("nickName", wechatUserInfo.nickname);
        Application context = App.getContext();
        params.add("packageName", context.getPackageName());
        params.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                // The dialog is dismissed only in branches that end the flow; the code 1 branch
                // leaves it open because loginAccount dismisses it when its own request completes.
                if (apiModel.getCode() == 200) {
                    RegisterActivity.this.dismissBlockingDialog();
                    Toast toast = Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT);
                    toast.show();
                    User user = apiModel.getObj();
                    user.setPassword(md5Pwd);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (RegisterActivity.this.buyMode && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    RegisterActivity.this.finish();
                } else if (apiModel.getCode() == 1) {
                    // Already registered: log in with the openid as account and password
                    RegisterActivity.this.loginAccount(wechatUserInfo.openid, wechatUserInfo.openid);
                } else {
                    RegisterActivity.this.dismissBlockingDialog();
                    if (TextUtils.isEmpty(apiModel.getMsg())) {
                        showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "网络异常，请重试！");
                        return;
                    }
                    showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                RegisterActivity.this.dismissBlockingDialog();
                showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "网络异常，请重试！");
            }
        });
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a warning: account
     * non-empty, account at least 6 chars, password non-empty, password at least 6 chars,
     * confirmation equal, agreement selected. For example account "abc12" (5 chars) fails the
     * second check before the password is read.
     */
    private final void validateAndRegister() {
        EditText et_account = (EditText) _$_findCachedViewById(ViewIds.etAccount);
        String account = et_account.getText().toString();
        if (account.length() == 0) {
            showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "请输入账号");
            return;
        } else if (account.length() < 6) {
            showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "账号的长度不能少于6个字符");
            return;
        } else {
            EditText passwordText = (EditText) _$_findCachedViewById(ViewIds.etPassword);
            String password = passwordText.getText().toString();
            if (password.length() == 0) {
                showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "请输入密码");
                return;
            } else if (password.length() < 6) {
                showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "密码的长度不能少于6个字符");
                return;
            } else {
                EditText passwordConfirmText = (EditText) _$_findCachedViewById(ViewIds.etPassword1);
                // Plain equals with no trimming, so a trailing space in either password field
                // counts as a mismatch; the length checks above likewise count spaces.
                boolean equals = password.equals(passwordConfirmText.getText().toString());
                if (!equals) {
                    showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "密码不一致");
                    return;
                }
                ImageView agree = (ImageView) _$_findCachedViewById(ViewIds.agree);
                if (agree.isSelected()) {
                    registerAccount(account, password);
                    return;
                }
                showWarningToast(_$_findCachedViewById(ViewIds.tipLayout), "请阅读并勾选用户协议");
            }
        }
    }

    /**
     * Registers with loginType "1" and the MD5 password; server code 1 is shown as the account
     * already existing, other non-200 codes show the server message or a network error when it is
     * empty.
     */
    private final void registerAccount(String account, String password) {
        showLoading("请稍后...");
        final String md5Pwd = Md5Util.md5(password);
        RxHttpFormParam params = RxHttp.postForm("api/doRegister");
        params.add("appid", "YOUR_APP_ID");
        params.add("username", account);
        params.add("pwd", md5Pwd);
        params.add("loginType", "1");
        Application context = App.getContext();
        params.add("packageName", context.getPackageName());
        params.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                // Dismissed before branching because every outcome of this request ends the flow.
                RegisterActivity.this.dismissBlockingDialog();
                if (apiModel.getCode() == 200) {
                    Toast toast = Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT);
                    toast.show();
                    User user = apiModel.getObj();
                    user.setPassword(md5Pwd);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (RegisterActivity.this.buyMode && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    RegisterActivity.this.finish();
                } else if (apiModel.getCode() == 1) {
                    showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "账号已存在");
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "网络异常，请重试！");
                } else {
                    showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable error) {
                RegisterActivity.this.dismissBlockingDialog();
                showErrorTip(_$_findCachedViewById(ViewIds.tipLayout), "网络异常，请重试！");
            }
        });
    }

    /**
     * Holder for the static launch logic; the private constructor leaves the single field instance
     * as the only one.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Does nothing for a null context; otherwise starts RegisterActivity with buyMode boxed
         * under the "isBuy" key.
         */
        public final void open(Context context, boolean buyMode) {
            if (context != null) {
                AnkoInternals.internalStartActivity(context, RegisterActivity.class, new Pair[]{TuplesKt.to("isBuy", Boolean.valueOf(buyMode))});
            }
        }
    }

    /**
     * Error tips use the same warning toast as validation messages.
     */
    private void showErrorTip(View view, String msg) {
        showWarningToast(view, msg);
    }

    /**
     * Cached lookup used by every handler; views found once are reused on later calls.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view == null) {
            View findViewById = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }

    /**
     * Dispatches clicks by comparing the view to cached views. The two eye buttons flip their
     * selected state, icon and text transformation and then fall through to the cursor fix at the
     * end; every other branch returns early.
     */
    public final void registerBtnClick(View v) {
        int editTextId;
        if (v == _$_findCachedViewById(ViewIds.passwordOp)) {
            ImageButton passwordOp = (QMUIAlphaImageButton) _$_findCachedViewById(ViewIds.passwordOp);
            passwordOp.setSelected(!passwordOp.isSelected());
            EditText passwordText = (EditText) _$_findCachedViewById(ViewIds.etPassword);
            if (passwordOp.isSelected()) {
                passwordOp.setImageResource(R.mipmap.login_password_show);
                // HideReturnsTransformationMethod shows the characters as typed, while
                // PasswordTransformationMethod in the other branch masks them.
                passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordOp.setImageResource(R.mipmap.login_password_hide);
                passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            // Remembers which field was toggled so the shared code after the branches moves that
            // field's cursor.
            editTextId = ViewIds.etPassword;
        } else if (v == _$_findCachedViewById(ViewIds.password1Op)) {
            ImageButton password1Op = (QMUIAlphaImageButton) _$_findCachedViewById(ViewIds.password1Op);
            password1Op.setSelected(!password1Op.isSelected());
            EditText passwordConfirmText = (EditText) _$_findCachedViewById(ViewIds.etPassword1);
            if (password1Op.isSelected()) {
                password1Op.setImageResource(R.mipmap.login_password_show);
                passwordConfirmText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                password1Op.setImageResource(R.mipmap.login_password_hide);
                passwordConfirmText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            editTextId = ViewIds.etPassword1;
        } else {
            if (v == _$_findCachedViewById(ViewIds.registerBtn)) {
                validateAndRegister();
            } else if (v == _$_findCachedViewById(ViewIds.wechatLogin)) {
                startWechatLogin();
            } else if (v == _$_findCachedViewById(ViewIds.tipLayout)) {
                ImageView agree = (ImageView) _$_findCachedViewById(ViewIds.agree);
                agree.setSelected(!agree.isSelected());
                agree.setImageResource(agree.isSelected() ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
            } else if (v == _$_findCachedViewById(ViewIds.privacyPolicy)) {
                // PrivacyActivity receives a different integer for the privacy-policy link than
                // for the user-agreement link below.
                PrivacyActivity.start(this, 0);
            } else if (v == _$_findCachedViewById(ViewIds.userAgreement)) {
                PrivacyActivity.start(this, 1);
            }
            return;
        }
        // Keep the cursor at the end after toggling password visibility
        ((EditText) _$_findCachedViewById(editTextId)).setSelection(((EditText) _$_findCachedViewById(editTextId)).length());
    }
}
