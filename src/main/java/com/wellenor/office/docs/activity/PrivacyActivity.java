/*
 * Shows one of three documents in a web view, chosen by the int extra "type": 0 loads the privacy
 * policy from the server, 2 a bundled purchase notice, and 1 or any other value a bundled user
 * agreement. initViews registers a page-finished listener before any load starts, so every page,
 * remote or bundled, receives the company name, app name and QqConfigLoader.qqNumber through
 * JavaScript calls. loadPolicy posts a form request and falls back to a bundled privacy page on an
 * error or an unusable reply. Other screens open this one through start, which passes the type via
 * Companion.
 */
package com.wellenor.office.docs.activity;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.annotation.Nullable;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.account.QqConfigLoader;
import com.wellenor.office.docs.loginAndVip.model.PolicyModel;
import com.wellenor.office.docs.view.ProgressWebView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import java.util.HashMap;

import io.reactivex.rxjava3.observers.DisposableObserver;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

import kotlin.Pair;
import kotlin.TuplesKt;
import org.jetbrains.anko.internals.AnkoInternals;

public final class PrivacyActivity extends BaseActivity {
    /**
     * Id-to-view cache that findCachedView fills lazily.
     */
    private HashMap viewCache;
    /**
     * Single Companion instance that start delegates to.
     */
    public static final PrivacyActivity.Companion companion = new PrivacyActivity.Companion();

    /**
     * This class and the five below each expose one shared instance that is passed to
     * evaluateJavascript; onReceiveValue does nothing, so every script's return value is dropped.
     */
    private final static class CompanyCallback<T> implements ValueCallback<String> {
        public static final PrivacyActivity.CompanyCallback instance = new PrivacyActivity.CompanyCallback();
        public final void onReceiveValue(String value) {
        }
    }

    private final static class AppNameCallback<T> implements ValueCallback<String> {
        public static final PrivacyActivity.AppNameCallback instance = new PrivacyActivity.AppNameCallback();
        public final void onReceiveValue(String value) {
        }
    }

    private final static class QqCallback<T> implements ValueCallback<String> {
        public static final PrivacyActivity.QqCallback instance = new PrivacyActivity.QqCallback();
        public final void onReceiveValue(String value) {
        }
    }

    private final static class VipContentCallback<T> implements ValueCallback<String> {
        public static final PrivacyActivity.VipContentCallback instance = new PrivacyActivity.VipContentCallback();
        public final void onReceiveValue(String value) {
        }
    }

    private final static class QqSetCallback<T> implements ValueCallback<String> {
        public static final PrivacyActivity.QqSetCallback instance = new PrivacyActivity.QqSetCallback();
        public final void onReceiveValue(String value) {
        }
    }

    private final static class NoticeCallback<T> implements ValueCallback<String> {
        public static final PrivacyActivity.NoticeCallback instance = new PrivacyActivity.NoticeCallback();
        public final void onReceiveValue(String value) {
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }

    protected void initViews() {
        QMUITopBarLayout topBar = (QMUITopBarLayout) this.findCachedView(ViewIds.topBar);
        topBar.addLeftBackImageButton().setOnClickListener((new View.OnClickListener() {
            public final void onClick(View it) {
                PrivacyActivity.this.finish();
            }
        }));
        // A missing extra reads as 0, which selects the privacy policy.
        int type = this.getIntent().getIntExtra("type", 0);
        ((ProgressWebView) findCachedView(ViewIds.webView)).setOnPageFinishedListener((new ProgressWebView.OnPageFinishedListener() {
            public final void onPageFinished() {

                // Runs each time a page finishes loading; values are spliced into single-quoted
                // JavaScript arguments, so an app name X yields textModify('X').
                String value = PrivacyActivity.this.getString(R.string.companyname);

                ((ProgressWebView) PrivacyActivity.this.findCachedView(ViewIds.webView))
                        .evaluateJavascript("setCompany('" + value + "')", PrivacyActivity.CompanyCallback.instance);

                ((ProgressWebView) findCachedView(ViewIds.webView)).evaluateJavascript("textModify('" + getString(R.string.app_name) + "')", PrivacyActivity.AppNameCallback.instance);

                ((ProgressWebView) findCachedView(ViewIds.webView)).evaluateJavascript("setQQ('" + QqConfigLoader.qqNumber + "')", PrivacyActivity.QqCallback.instance);
                // Only the purchase notice page gets the VIP content text and a second qqNumber
                // call, named setqq in lower case.
                if(type==2){

                    ((ProgressWebView) findCachedView(ViewIds.webView)).evaluateJavascript("setVipContent('"+"文档扫描，丰富模版，思维导图，无广告打扰"+"')", PrivacyActivity.VipContentCallback.instance);

                    ((ProgressWebView) findCachedView(ViewIds.webView)).evaluateJavascript("setqq('" + QqConfigLoader.qqNumber + "')", PrivacyActivity.QqSetCallback.instance);

                }


                // The notice about personalised ad pushes, and how to turn them off under the Mine
                // tab, is set only when the channel resource equals this one value.
                if("vivo".equals(getString(R.string.channel))){

                    ((ProgressWebView) findCachedView(ViewIds.webView)).evaluateJavascript("setNotice('"+"穿山甲有可能会启用定向推送向用户推送广告，用户可以在我的-个性化推荐-关闭个性化推荐。"+"')", PrivacyActivity.NoticeCallback.instance);

                }

            }
        }));



        // Every nonzero type loads a bundled asset page; only type 0 goes to the network.
        if (type != 0) {
            QMUITopBarLayout titleBar = (QMUITopBarLayout) this.findCachedView(ViewIds.topBar);
            switch (type) {
                case 2:
                    titleBar.setTitle("购买须知");
                    ((ProgressWebView) this.findCachedView(ViewIds.webView)).loadUrl("file:///android_asset/vip.html");
                    break;
                case 1:
                default:
                    titleBar.setTitle("用户协议");
                    ((ProgressWebView) this.findCachedView(ViewIds.webView)).loadUrl("file:///android_asset/user_agreement.html");
            }
        } else {
            QMUITopBarLayout titleBar = (QMUITopBarLayout) this.findCachedView(ViewIds.topBar);
            titleBar.setTitle("隐私政策");
            // The title is set before the request so it shows while the loading dialog is up.
            this.loadPolicy();
        }

    }

    private final void loadPolicy() {
        // The blocking dialog stays up until onNext, onError or onComplete calls dismissProgress.
        this.showLoading("加载中...");
        RxHttpFormParam params = RxHttp.postForm("api/getPolicy");
        // The server identifies the app by this package-name string.
        params.add("umengid", "com.wellenor.office.docs");
        // RxLife.toMain delivers results on the main thread and ties the subscription to this
        // activity's lifecycle, so the web view is touched only from the UI thread.
        params.asClass(PolicyModel.class).to(RxLife.toMain(this)).subscribe(new DisposableObserver<PolicyModel>() {
            @Override
            public void onComplete() {
                dismissProgress(PrivacyActivity.this);
            }

            @Override
            public void onNext(PolicyModel data) {
                dismissProgress(PrivacyActivity.this);
                // A non-200 code, a missing obj or an empty privContent each fall back to the
                // bundled policy page; for example, code 500 loads the asset even if text came
                // back.
                if (data.code != 200 || data.obj == null || TextUtils.isEmpty(data.obj.privContent)) {
                    ((ProgressWebView) PrivacyActivity.this.findCachedView(ViewIds.webView)).loadUrl("file:///android_asset/privacy_policy.html");
                } else {
                    String value = data.obj.privContent;
                    // Decodes the server text before loading it as HTML. For example,
                    // "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>".
                    String html = Html.fromHtml(value).toString();
                    ((ProgressWebView) findCachedView(ViewIds.webView)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                }

            }

            @Override
            public void onError(Throwable throwable) {
                // A failed request also ends on the bundled policy page.
                dismissProgress(PrivacyActivity.this);
                ((ProgressWebView) PrivacyActivity.this.findCachedView(ViewIds.webView)).loadUrl("file:///android_asset/privacy_policy.html");
            }
        });
    }

    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Same lazy cache as in MainActivity: a null lookup is stored but retried on the next
        // call.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }


    /**
     * Entry point for other screens; for example, start(ctx, 2) opens the purchase notice.
     */
    public static final void start(Context context, int type) {
        companion.open(context, type);
    }

    /**
     * Static so that the anonymous observer can close the dialog through the outer instance.
     */
    public static final void dismissProgress(PrivacyActivity activity) {
        activity.dismissBlockingDialog();
    }


    public static final class Companion {
        private Companion() {
        }

        /**
         * With a null context nothing is started.
         */
        public final void open(@Nullable Context ctx, int type) {
            if (ctx != null) {
                // Anko turns each pair into an intent extra, so type arrives as the int extra that
                // initViews reads.
                Pair[] params = new Pair[]{TuplesKt.to("type", type)};
                AnkoInternals.internalStartActivity(ctx, PrivacyActivity.class, params);
            }
        }
    }
}
