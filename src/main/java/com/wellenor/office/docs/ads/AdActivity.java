package com.wellenor.office.docs.ads;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.base.BaseActivity;

import java.util.List;

/**
 * A screen with ads: a banner slot, a full-screen ad before guarded actions, interstitials at most
 * once per `AdTiming.adIntervalMs`. Every ad path, shown or not, ends in `onAdFinished`.
 */
public abstract class AdActivity extends BaseActivity {
    /** When the last interstitial was asked (elapsed time), shared by every screen; 0: never. */
    private static long lastInterstitialMs;

    /** No ad for a VIP user, when the config unlocked, or while the ad SDK has not started. */
    static boolean adsOff() {
        return AdConfig.vipUnlocked || UserManager.getInstance().isVip() || !TTAdSdk.isInitSuccess();
    }

    /** Asks a full-screen ad under the id; `done` runs when it closes, or at once when none comes. */
    static void showFullScreen(Activity activity, String codeId, Runnable done) {
        if (adsOff()) {
            done.run();
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize(ScreenUtils.getScreenWidthPx(activity), ScreenUtils.getScreenHeightPx(activity))
                .build();
        AdSdkHelper.getAdManager().createAdNative(activity).loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                done.run();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdClose() {
                        done.run();
                    }
                });
                ad.showFullScreenVideoAd(activity);
            }

            @Override
            public void onFullScreenVideoCached() {
            }
        });
    }

    public void showBanner(FrameLayout container) {
        if (adsOff()) {
            return;
        }
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(AdConfig.getBannerCodeId())
                .setExpressViewAcceptedSize(ScreenUtils.getScreenWidthDp(this), 0)
                .build();
        AdSdkHelper.getAdManager().createAdNative(this).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                container.removeAllViews();
                container.addView(ads.get(0).getExpressAdView());
                ads.get(0).render();
            }
        });
    }

    /** A full-screen ad before the guarded action; the action itself runs in `onAdFinished`. */
    public void guardAction() {
        showFullScreen(this, AdConfig.getFullScreenCodeId(), this::onAdFinished);
    }

    public void showInterstitialOrRun() {
        long now = SystemClock.elapsedRealtime();
        if (lastInterstitialMs != 0 && now - lastInterstitialMs < AdTiming.adIntervalMs) {
            onAdFinished();
            return;
        }
        lastInterstitialMs = now;
        showFullScreen(this, AdConfig.getInterstitialCodeId(), this::onAdFinished);
    }

    /** Runs after every ad request, shown or not; subclasses go on from here. */
    protected void onAdFinished() {
    }

    /** Back leaves through here; screens that ask before leaving override it. */
    protected void confirmExit() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }
}
