package com.wellenor.office.docs.account;

import com.wellenor.office.docs.loginAndVip.model.AdConfigModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import rxhttp.wrapper.param.RxHttp;

/**
 * The customer-service QQ number, read from the backend's config under the key "qq".
 */
public class QqConfigLoader {
    public static String qqNumber = "";

    /** Keeps the last number when the request fails or the config holds none. */
    public static void loadQqNumber() {
        RxHttp.postForm("api/queryConfigByKey")
                .add("key", "qq")
                .asClass(AdConfigModel.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {
                    if (config.getCode() == AdConfigModel.SUCCESSCODE && config.getObj() != null && config.getObj().get("qq") != null) {
                        qqNumber = config.getObj().get("qq");
                    }
                }, error -> {
                });
    }
}
