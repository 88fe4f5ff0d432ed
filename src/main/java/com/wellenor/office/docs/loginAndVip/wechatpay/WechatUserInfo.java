package com.wellenor.office.docs.loginAndVip.wechatpay;

/** WeChat's user-info answer; errcode is set only on errors. */
public class WechatUserInfo {
    public String errcode;
    public String openid;
    public String nickname;
}
