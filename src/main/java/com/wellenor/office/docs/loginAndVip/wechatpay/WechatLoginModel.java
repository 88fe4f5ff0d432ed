/*
 * Plain holder of the openid and access token from WeChat.
 */
package com.wellenor.office.docs.loginAndVip.wechatpay;

/** WeChat's access-token answer. */
public class WechatLoginModel {
    public String openid;
    public String access_token;
}
