package com.wellenor.office.docs.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellenor.office.docs.App;

/**
 * Ad settings from the backend config. The channel and the ad ids are kept across launches; the
 * channel reads "1" until the config gives another.
 */
public class AdConfig {
    /** True when no ad may be shown (set from the config, or when the ad SDK can't start). */
    public static boolean vipUnlocked;
    public static int adMode;

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("AdConfig", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        // A null value removes the key, so its getter falls back to the default.
        prefs().edit().putString(key, value).apply();
    }

    public static String getChannel() {
        return prefs().getString("channel", "1");
    }

    public static void setChannel(String channel) {
        put("channel", channel);
    }

    public static String getSplashCodeId() {
        return prefs().getString("splash", "");
    }

    public static void setSplashCodeId(String id) {
        put("splash", id);
    }

    public static String getInterstitialCodeId() {
        return prefs().getString("placeholder", "");
    }

    public static void setInterstitialCodeId(String id) {
        put("placeholder", id);
    }

    public static String getFullScreenCodeId() {
        return prefs().getString("fullScreen", "");
    }

    public static void setFullScreenCodeId(String id) {
        put("fullScreen", id);
    }

    public static String getBannerCodeId() {
        return prefs().getString("banner", "");
    }

    public static void setBannerCodeId(String id) {
        put("banner", id);
    }
}
