/*
 * Startup screen that decides whether to show a splash ad, then opens MainActivity. initViews
 * loads the QQ number and the user, then sends one config request. It uses fetchAppConfig when the
 * stored channel is "1" or no splash id is known, and fetchSplashConfig otherwise. Both handlers
 * write the server map into the static AdConfig and AdTiming fields, retry on error using a shared
 * counter, and finish in delayThenInitAd. After 500 ms that either opens MainActivity when ads are
 * off, or starts Umeng and the ad SDK and loads the splash. Ad errors, timeouts, skips and the
 * countdown ending each lead to startMainActivity.
 */
package com.wellenor.office.docs.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.account.QqConfigLoader;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.ads.AdConfig;
import com.wellenor.office.docs.ads.AdSdkHelper;
import com.wellenor.office.docs.ads.AdTiming;
import com.wellenor.office.docs.ads.ScreenUtils;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.AdConfigModel;
import com.rxjava.rxlife.RxLife;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import io.reactivex.rxjava3.observers.DisposableObserver;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public class LauncherActivity extends BaseActivity {
    /**
     * Shared attempt counter for whichever config request initViews chose. Starting at 1, a
     * failure retries while the counter is 1 or 2, moving it to 2 and then 3. At 3 the next
     * failure stops retrying, so there are three attempts in all.
     */
    private int retryCount = 1;

    @BindView(R.id.splash_container)
    @SuppressLint("NonConstantResourceId")
    FrameLayout mSplashContainer;
    /**
     * When true, loadSplashAd requests an ad four fifths of the screen height instead of full
     * height.
     */
    private boolean shrinkSplashAd = false;

    /**
     * Opens the main screen and closes this one. finish is overridden below so this switch has no
     * exit animation.
     */
    private void startMainActivity() {
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    /**
     * Channel-keyed request, used once a splash id is already known. It updates only the unlock
     * flag, ad mode and interval; ad ids are left as they are.
     */
    private void fetchSplashConfig() {
        RxHttpFormParam httpRequest = RxHttp.postForm("api/queryConfigByKey");
        httpRequest.add("key", AdConfig.getChannel());
        httpRequest.asClass(AdConfigModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new DisposableObserver<AdConfigModel>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(AdConfigModel adConfig) {
                        if (adConfig.getCode() == 200) {
                            final Map<String, String> obj = adConfig.getObj();
                            if (obj != null) {
                                String status = obj.get("status");
                                // Status "0" combined with a "1.1" entry under this build's
                                // channel turns ads off outright, whatever closeAd says.
                                if ("0".equals(status)
                                        && "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)))) {
                                    AdConfig.vipUnlocked = true;
                                } else {
                                    String currentChannel = getString(R.string.channel);
                                    // When closeAd is -1, or the build channel is neither huawei
                                    // nor vivo, the "1.1" entry under the channel decides.
                                    // Otherwise, for huawei and vivo builds, closeAd decides and
                                    // only 1 unlocks. Example: a vivo build with closeAd 0 gets
                                    // vipUnlocked false whatever the map holds.
                                    if (adConfig.getCloseAd() == -1 || (!"huawei".equals(currentChannel) && !"vivo".equals(currentChannel))) {
                                        AdConfig.vipUnlocked = "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
                                    } else {
                                        AdConfig.vipUnlocked = adConfig.getCloseAd() == 1;
                                    }
                                }
                                // The vacation value picks the ad interval: mode 0 gives 120000
                                // ms, mode 1 gives 60000 ms and mode 2 gives 30000 ms. Any other
                                // mode leaves the previous interval. Status "0" overrides this,
                                // forcing mode 0 and two minutes.
                                AdConfig.adMode = adConfig.getVacation();
                                if ("0".equals(status)) {
                                    AdTiming.adIntervalMs = 2 * 60 * 1000;
                                    AdConfig.adMode = 0;
                                } else {
                                    if (AdConfig.adMode == 0) {
                                        AdTiming.adIntervalMs = 2 * 60 * 1000;
                                    } else if (AdConfig.adMode == 1) {
                                        AdTiming.adIntervalMs = 60 * 1000;
                                    } else if (AdConfig.adMode == 2) {
                                        AdTiming.adIntervalMs = 30 * 1000;
                                    }
                                }
                            } else {
                                // With no map, or with a response code other than 200, the only
                                // rule left is that closeAd == 1 unlocks.
                                AdConfig.vipUnlocked = adConfig.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.vipUnlocked = adConfig.getCloseAd() == 1;
                        }
                        // Ad setup starts only after the flags are applied, so initAdSdk reads the
                        // vipUnlocked value this response produced.
                        delayThenInitAd();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // After the third failed attempt, startup goes on with whatever AdConfig
                        // already holds.
                        if (retryCount > 2) {
                            delayThenInitAd();
                        } else {
                            retryCount++;
                            fetchSplashConfig();
                        }
                    }
                });
    }

    /**
     * Full Umeng init with automatic page collection. It is reached only on the ad path, after the
     * preInit in App.onCreate.
     */
    private void initUmeng() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", getString(R.string.channel), UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * Unlocked users skip both Umeng and ads and go straight to the main screen. If the ad SDK
     * fails to initialize, vipUnlocked is set true, turning ads off for as long as that static
     * flag stays set, and the main screen opens. If the SDK is already initialized, the splash
     * loads without a second init.
     */
    private void initAdSdk() {
        if (!AdConfig.vipUnlocked) {
            initUmeng();
            Log.i("广告TAG", "开始初始化");
            if (TTAdSdk.isInitSuccess()) {
                Log.i("广告TAG", "初始化成功1");
                loadSplashAd();
            } else {
                AdSdkHelper.init(new TTAdSdk.InitCallback() {
                    @Override
                    public void fail(int code, String message) {
                        Log.i("广告TAG", "初始化失败");
                        AdConfig.vipUnlocked = true;
                        startMainActivity();
                    }

                    @Override
                    public void success() {
                        Log.i("广告TAG", "初始化成功");
                        loadSplashAd();
                    }
                });
            }
        } else {
            startMainActivity();
        }
    }

    /**
     * Sizes the request from the screen: width in dp and px, with the height converted to dp from
     * the pixel height. With shrinkSplashAd set, both heights drop to four fifths; for example,
     * 2400 px becomes 1920 px.
     */
    private void loadSplashAd() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        float expressViewWidth = ScreenUtils.getScreenWidthDp(this);
        int widthPx = ScreenUtils.getScreenWidthPx(this);
        int heightPx = ScreenUtils.getScreenHeightPx(this);
        float expressViewHeight = ScreenUtils.getHeightDp(this, heightPx);
        if (shrinkSplashAd) {
            expressViewHeight = expressViewHeight * 4.0f / 5.0f;
            heightPx = (int) (heightPx * 4 / 5.0f);
        }
        TTAdNative mTTAdNative = AdSdkHelper.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getSplashCodeId())
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setImageAcceptedSize(widthPx, heightPx)
                .build();
        // The trailing 3000 is the load timeout in milliseconds passed to the SDK. Past that,
        // onTimeout opens the main screen, so a slow network never holds the launcher longer than
        // that.
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.d("广告TAG", String.valueOf(message));
                startMainActivity();
            }

            @Override
            public void onTimeout() {
                startMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                Log.d("广告TAG", "开屏广告请求成功");
                if (ad == null) {
                    return;
                }
                View view = ad.getSplashView();
                // The view is attached only while the activity is still alive and the container is
                // bound. Otherwise startup moves on instead of showing the ad.
                if (view != null && mSplashContainer != null && !LauncherActivity.this.isFinishing()) {
                    mSplashContainer.removeAllViews();
                    mSplashContainer.addView(view);
                    mSplashContainer.setVisibility(View.VISIBLE);
                    // If vipUnlocked is set, the splash still shows but neither the container nor
                    // the ad view accepts clicks.
                    if (AdConfig.vipUnlocked) {
                        mSplashContainer.setClickable(false);
                        mSplashContainer.setEnabled(false);
                        view.setClickable(false);
                        view.setEnabled(false);
                    }
                } else {
                    startMainActivity();
                }
                // Only a skip and the end of the ad's own countdown leave the launcher; clicks and
                // shows are only logged.
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        Log.d("广告TAG", "onAdClicked");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        Log.d("广告TAG", "onAdShow");
                    }

                    @Override
                    public void onAdSkip() {
                        Log.d("广告TAG", "onAdSkip");
                        startMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        Log.d("广告TAG", "onAdTimeOver");
                        startMainActivity();
                    }
                });
                // 4: download-type ad
                if (ad.getInteractionType() == 4) {
                    // This listener only records that a download became active. Pause, failure,
                    // finish and install events do nothing.
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean downloadActive = false;
                        @Override
                        public void onIdle() {}

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!downloadActive) {
                                downloadActive = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {}

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {}

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {}

                        @Override
                        public void onInstalled(String fileName, String appName) {}
                    });
                }
            }
        }, 3000);
    }

    /**
     * First-run config, keyed by package name. The response reuses store-named keys for other
     * values: "appName" holds the channel, "huawei" the splash id, "vivo" the interstitial id,
     * "xiaomi" the full-screen id and "oppo" the banner id.
     */
    private void fetchAppConfig() {
        RxHttpFormParam httpRequest = RxHttp.postForm("api/queryConfigByKey");
        // Keyed by the package name instead of the channel, because this response is what supplies
        // the channel.
        httpRequest.add("key", "com.wellenor.office.docs");
        httpRequest.asClass(AdConfigModel.class)
                .to(RxLife.toMain(this))
                .subscribe(new DisposableObserver<AdConfigModel>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(AdConfigModel adConfig) {
                        if (adConfig.getCode() == 200) {
                            final Map<String, String> obj = adConfig.getObj();
                            if (obj != null) {
                                AdConfig.setChannel(obj.get("appName"));
                                AdConfig.setSplashCodeId(obj.get("huawei"));
                                AdConfig.setInterstitialCodeId(obj.get("vivo"));
                                AdConfig.setFullScreenCodeId(obj.get("xiaomi"));
                                AdConfig.setBannerCodeId(obj.get("oppo"));
                                String currentChannel = getString(R.string.channel);
                                // Same unlock rule as fetchSplashConfig, except there is no status
                                // "0" override that forces ads off.
                                if (adConfig.getCloseAd() == -1 || (!"huawei".equals(currentChannel) && !"vivo".equals(currentChannel))) {
                                    AdConfig.vipUnlocked = "1.1".equalsIgnoreCase(obj.get(getString(R.string.channel)));
                                } else {
                                    AdConfig.vipUnlocked = adConfig.getCloseAd() == 1;
                                }
                                AdConfig.adMode = adConfig.getVacation();
                                // Status is read after the ad mode is taken from vacation, so "0"
                                // can overwrite it with mode 0 and the two-minute interval.
                                final String status = obj.get("status");
                                if ("0".equals(status)) {
                                    AdTiming.adIntervalMs = 2 * 60 * 1000;
                                    AdConfig.adMode = 0;
                                } else {
                                    if (AdConfig.adMode == 0) {
                                        AdTiming.adIntervalMs = 2 * 60 * 1000;
                                    } else if (AdConfig.adMode == 1) {
                                        AdTiming.adIntervalMs = 60 * 1000;
                                    } else if (AdConfig.adMode == 2) {
                                        AdTiming.adIntervalMs = 30 * 1000;
                                    }
                                }
                            } else {
                                AdConfig.vipUnlocked = adConfig.getCloseAd() == 1;
                            }
                        } else {
                            AdConfig.vipUnlocked = adConfig.getCloseAd() == 1;
                        }
                        delayThenInitAd();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (retryCount > 2) {
                            delayThenInitAd();
                        } else {
                            retryCount++;
                            fetchAppConfig();
                        }
                    }
                });
    }

    private void delayThenInitAd() {
        // An empty splash id means no splash can be requested, so ads are switched off before
        // scheduling. This also covers a first-run response without a "huawei" entry.
        if (TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
            AdConfig.vipUnlocked = true;
        }
        // Posting to the main looper runs initAdSdk 500 ms later, after the config callback has
        // returned.
        new Handler(this.getMainLooper()).postDelayed(this::initAdSdk, 500);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        // Set when the launcher was brought to the front of an existing task. It closes at once
        // instead of repeating startup and config loading.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        QqConfigLoader.loadQqNumber();
        UserManager.getInstance().loadUser();
        // Channel "1" or an unknown splash id means the first-run config, which holds the ad ids,
        // is still needed. Otherwise only the flags are refreshed.
        if ("1".equals(AdConfig.getChannel())) {
            fetchAppConfig();
        } else {
            if (TextUtils.isEmpty(AdConfig.getSplashCodeId())) {
                fetchAppConfig();
            } else {
                fetchSplashConfig();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animation ids removes the exit transition for every finish of this
        // activity.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Detaches any splash view before the activity is torn down.
        if (mSplashContainer != null) {
            mSplashContainer.removeAllViews();
        }
        super.onDestroy();
    }
}
