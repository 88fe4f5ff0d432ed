/*
 * Collects view resource ids as int constants, so screens look views up by a name from this class
 * instead of using R.id directly. Each constant simply equals its R.id entry, and the class holds
 * no logic or state.
 */
package com.wellenor.office.docs;

/**
 * The R.id of each view the screens look up, under every name the code uses for it.
 */
public final class ViewIds {
    /**
     * Upper-case names and lower- or camel-case names sit side by side. Both styles refer to plain
     * R.id entries, and every entry must exist in the app's resources or this class does not
     * compile.
     */
    public static final int AD_CONTAINER = R.id.ad_container;
    public static final int ET_CONTENT = R.id.et_content;
    public static final int QIB_ADD = R.id.qib_add;
    public static final int QIB_ADD_CHILD = R.id.qib_add_child;
    public static final int QIB_BACK = R.id.qib_back;
    public static final int QIB_REBACK = R.id.qib_reback;
    /**
     * TOP_BAR and topBar further down share the same R.id.topBar value, so either name finds the
     * same view.
     */
    public static final int TOP_BAR = R.id.topBar;
    public static final int TREE_VIEW = R.id.tree_view;
    public static final int TV_CONFIRM = R.id.tv_confirm;
    public static final int addImage = R.id.addImage;
    public static final int agree = R.id.agree;
    public static final int agreeLayout = R.id.agreeLayout;
    public static final int bannerContainer = R.id.bannerContainer;
    public static final int changePassword = R.id.changePassword;
    public static final int contact = R.id.contact;
    public static final int content = R.id.content;
    public static final int continueVip = R.id.continueVip;
    public static final int deleteAccountButton = R.id.deleteAccountButton;
    public static final int deleteImage1 = R.id.deleteImage1;
    public static final int deleteImage2 = R.id.deleteImage2;
    public static final int deleteImage3 = R.id.deleteImage3;
    /**
     * etAccount and et_account, like the password entries after them, are separate R.id entries,
     * not one id under two names.
     */
    public static final int etAccount = R.id.etAccount;
    public static final int etPassword = R.id.etPassword;
    public static final int etPassword1 = R.id.etPassword1;
    public static final int et_account = R.id.et_account;
    public static final int et_password = R.id.et_password;
    public static final int et_password1 = R.id.et_password1;
    public static final int et_password2 = R.id.et_password2;
    public static final int frameLayout = R.id.frameLayout;
    public static final int imageView = R.id.imageView;
    /**
     * Each picture slot comes as a picture id and its layout id, and deleteImage1 to deleteImage3
     * are numbered the same way.
     */
    public static final int img1 = R.id.img1;
    public static final int img1Layout = R.id.img1Layout;
    public static final int img2 = R.id.img2;
    public static final int img2Layout = R.id.img2Layout;
    public static final int img3 = R.id.img3;
    public static final int img3Layout = R.id.img3Layout;
    public static final int limitDayLayout = R.id.limitDayLayout;
    public static final int login = R.id.login;
    public static final int logoutButton = R.id.logoutButton;
    public static final int nick = R.id.nick;
    public static final int pager = R.id.pager;
    public static final int password1Op = R.id.password1Op;
    public static final int password2Op = R.id.password2Op;
    public static final int passwordOp = R.id.passwordOp;
    public static final int photoView = R.id.photoView;
    public static final int privacy = R.id.privacy;
    public static final int privacyPolicy = R.id.privacyPolicy;
    public static final int qvp_model = R.id.qvp_model;
    public static final int registerBtn = R.id.registerBtn;
    public static final int stl_model = R.id.stl_model;
    public static final int submitButton = R.id.submitButton;
    public static final int tabSegment = R.id.tabSegment;
    public static final int tipLayout = R.id.tipLayout;
    /**
     * Same value as TOP_BAR; removing either name breaks only the code that uses that name.
     */
    public static final int topBar = R.id.topBar;
    public static final int tvAppVersion = R.id.tvAppVersion;
    public static final int tvCustomerService = R.id.tvCustomerService;
    public static final int tvDetails = R.id.tvDetails;
    public static final int tvServiceDes = R.id.tvServiceDes;
    public static final int tvSubmit = R.id.tvSubmit;
    public static final int userAgreement = R.id.userAgreement;
    public static final int username = R.id.username;
    public static final int vipAvailableDays = R.id.vipAvailableDays;
    public static final int vipState = R.id.vipState;
    public static final int vipType = R.id.vipType;
    public static final int webView = R.id.webView;
    public static final int wechatLogin = R.id.wechatLogin;

    /**
     * Private constructor: the class only carries constants and is never instantiated.
     */
    private ViewIds() {
    }
}
