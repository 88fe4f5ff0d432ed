/*
 * Receives WeChat's reply to a sign-in request. The launching intent goes to the shared WeChatAuth
 * with this screen as its event handler, and onResp passes each response back to WeChatAuth.
 */
package com.wellenor.office.docs.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.wellenor.office.docs.account.WeChatAuth;

/**
 * WeChat opens this screen with its answer to a sign-in request; the answer goes to WeChatAuth.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WeChatAuth.getInstance() != null) {
            WeChatAuth.getInstance().handleIntent(getIntent(), this);
        }
        // Closes right after handing over the intent, whether or not WeChatAuth exists, so this
        // screen never stays open.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatAuth.getInstance().onResp(resp);
    }
}
