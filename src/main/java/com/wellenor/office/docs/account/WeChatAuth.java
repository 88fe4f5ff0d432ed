package com.wellenor.office.docs.account;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat sign-in through the WeChat SDK. Without WeChat on the device the callback gets onError.
 */
public final class WeChatAuth {
    private static WeChatAuth instance;
    private final IWXAPI api;
    private AuthCallback callback;

    private WeChatAuth(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        api.registerApp(appId);
    }

    public static void init(Context context, String appId) {
        instance = new WeChatAuth(context, appId);
    }

    public static WeChatAuth getInstance() {
        return instance;
    }

    /** Asks WeChat for an authorisation code; its answer goes to the callback. */
    public void login(AuthCallback callback) {
        this.callback = callback;
        if (!api.isWXAppInstalled()) {
            callback.onError();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        if (!api.sendReq(req)) {
            callback.onError();
        }
    }

    public interface AuthCallback {
        void onSuccess(String code);

        void onCancel();

        void onError();
    }
}
