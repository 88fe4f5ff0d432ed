/*
 * Holds one user's account record as the server returns it and as it is saved locally, with a
 * plain getter and setter per field and no validation. ChangePasswordActivity reads username from
 * the current user to build its request. It then takes the User the server sends back, overwrites
 * password and passes it to UserManager.saveUser. Most flags and dates are Strings, so callers
 * compare them as text; isVip and openVipFaild are the only non-String fields.
 */
package com.wellenor.office.docs.loginAndVip.model;

public class User {

    /**
     * The only boolean here. Its getter uses the JavaBean "is" prefix and keeps the field name's
     * spelling.
     */
    private boolean openVipFaild;
    private String orderNo;
    private String createDate;
    /**
     * After a successful change, ChangePasswordActivity sets this to Md5Util.md5 of the new
     * password, not the typed text, before the user is saved.
     */
    private String password;
    private String vipDeadline;
    private String vipType;
    private String appid;
    private String state;
    /**
     * Sent as the username form field of the password-change request, so it must be set on the
     * current user before that request runs.
     */
    private String username;
    private String vipDay;
    /**
     * Held as an int, unlike the other flags, and nothing here limits it to particular values.
     */
    private int isVip;
    private String remark;
    /**
     * Dates are kept as the strings received; nothing here parses or orders them.
     */
    private String updateDate;
    private String nickName;
    private String loginType;
    private String mobilePhoneNumber;
    /**
     * Verification flags are Strings, so checking one is a text comparison rather than a boolean
     * test.
     */
    private String mobilePhoneNumberVerified;
    private String emailVerified;
    private String fromType;
    private String isOldUser;
    private String email;


    public boolean isOpenVipFaild() {
        return openVipFaild;
    }

    public void setOpenVipFaild(boolean openVipFaild) {
        this.openVipFaild = openVipFaild;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setVipDeadline(String vipDeadline) {
        this.vipDeadline = vipDeadline;
    }

    public String getVipDeadline() {
        return vipDeadline;
    }

    public void setVipType(String vipType) {
        this.vipType = vipType;
    }

    public String getVipType() {
        return vipType;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppid() {
        return appid;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setVipDay(String vipDay) {
        this.vipDay = vipDay;
    }

    public String getVipDay() {
        return vipDay;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public int getIsVip() {
        return isVip;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getMobilePhoneNumberVerified() {
        return mobilePhoneNumberVerified;
    }

    public void setMobilePhoneNumberVerified(String mobilePhoneNumberVerified) {
        this.mobilePhoneNumberVerified = mobilePhoneNumberVerified;
    }

    public String getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(String emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public String getIsOldUser() {
        return isOldUser;
    }

    public void setIsOldUser(String isOldUser) {
        this.isOldUser = isOldUser;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
