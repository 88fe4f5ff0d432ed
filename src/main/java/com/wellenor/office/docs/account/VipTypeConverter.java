package com.wellenor.office.docs.account;

import com.wellenor.office.docs.loginAndVip.model.VipGoodsModel;

public final class VipTypeConverter {
    private VipTypeConverter() {
    }

    /** Type "0" is the permanent VIP (UserActivity shows it as 长期), "1" monthly, "2" yearly. */
    public static String toVipName(String vipType) {
        if ("0".equals(vipType)) {
            return VipGoodsModel.FOREVER_VIP;
        } else if ("1".equals(vipType)) {
            return VipGoodsModel.MONTH_VIP;
        } else if ("2".equals(vipType)) {
            return VipGoodsModel.YEAR_VIP;
        }
        return vipType;
    }
}
