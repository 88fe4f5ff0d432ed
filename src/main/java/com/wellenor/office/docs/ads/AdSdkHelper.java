/*
 * Starts TTAdSdk once per process with a config that carries the user's personalised-ads choice,
 * which is kept in the "ADNotice" shared preferences. init must run before getAdManager, which
 * throws otherwise. setAdNoticeOpen saves a new choice and pushes it to the SDK at once, and the
 * saved value also feeds the config of a later init.
 */
package com.wellenor.office.docs.ads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.wellenor.office.docs.App;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdSdkHelper {

    /**
     * Set as soon as TTAdSdk.init is called, not when its callback reports success, so a second
     * init call is ignored even if the first has not finished.
     */
    private static boolean initialized;

    private static TTAdConfig buildConfig() {
        return new TTAdConfig.Builder()
                .appId(AdConfig.getChannel())
                .directDownloadNetworkType()
                .data(buildPersonalAdsData(isAdNoticeOpen()))
                .useTextureView(true)
                .allowShowNotify(true)
                .debug(false)
                .supportMultiProcess(false)
                .build();
    }

    private static void initSdk(TTAdSdk.InitCallback initCallback) {
        if (!initialized) {
            TTAdSdk.init(App.getContext(), buildConfig(), initCallback);
            initialized = true;
        }
    }

    public static TTAdManager getAdManager() {
        if (!initialized) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    /**
     * Produces a JSON array with one name/value entry; for example, true gives
     * [{"name":"personal_ads_type","value":"1"}]. If building the JSON throws, an empty string is
     * returned.
     */
    private static String buildPersonalAdsData(boolean isPersonal) {
        try {
            JSONArray data = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("name", "personal_ads_type");
            param.put("value", isPersonal ? "1" : "0");
            data.put(param);
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 返回如果未做选择，默认返回true
     */
    public static boolean isAdNoticeOpen() {
        return App.getContext().getSharedPreferences("ADNotice", Context.MODE_PRIVATE)
                .getBoolean("isOpen", true);
    }

    public static void init(TTAdSdk.InitCallback initCallback) {
        AdSdkHelper.initSdk(initCallback);
    }

    /**
     * 设置个性化广告状态
     *
     * @param open true：允许使用个性化广告
     */
    public static void setAdNoticeOpen(boolean open) {
        App.getContext().getSharedPreferences("ADNotice", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("isOpen", open)
                .apply();
        TTAdSdk.updateAdConfig(new TTAdConfig.Builder()
                .data(buildPersonalAdsData(open))
                .build());
    }
}
