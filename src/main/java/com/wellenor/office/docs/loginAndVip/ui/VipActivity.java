/*
 * Loads the goods list once in initViews, shows one row per good with the first preselected, and
 * keeps the chosen one in selectedGoods. The buy button pays for it and sends the pay token to the
 * backend. On success the screen saves the returned user, posts a UserEvent and closes with
 * RESULT_OK.
 */
package com.wellenor.office.docs.loginAndVip.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.account.UserManager;
import com.wellenor.office.docs.activity.PrivacyActivity;
import com.wellenor.office.docs.base.BaseActivity;
import com.wellenor.office.docs.loginAndVip.model.ApiModel;
import com.wellenor.office.docs.loginAndVip.model.User;
import com.wellenor.office.docs.loginAndVip.model.UserEvent;
import com.wellenor.office.docs.loginAndVip.model.VipGoodsModel;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import java.util.List;

import billing.PayClient;
import kotlin.Pair;
import rxhttp.wrapper.param.RxHttp;

/**
 * Lists the VIP goods; the chosen one is paid through the billing service, and only a paid answer
 * opens the VIP on the backend.
 */
public final class VipActivity extends BaseActivity {
    /**
     * Null until goods arrive and one is selected; buy does nothing while it is null, for example
     * when the list came back empty.
     */
    private VipGoodsModel selectedGoods;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vip;
    }

    @Override
    protected void initViews() {
        QMUITopBarLayout topBar = findViewById(R.id.topBar);
        topBar.setTitle("开通会员");
        topBar.addLeftBackImageButton().setOnClickListener(v -> finish());
        // RxLife.toMain delivers on the main thread and ties the request to this screen's
        // lifecycle.
        RxHttp.get("api/getVipGoods").asClass(GoodsList.class).to(RxLife.toMain(this))
                .subscribe(goodsList -> showGoods(goodsList.obj),
                        error -> showWarningToast(findViewById(R.id.topBar), "获取会员信息失败"));
    }

    private void showGoods(List<VipGoodsModel> goods) {
        LinearLayout goodsLayout = findViewById(R.id.goodsLayout);
        for (VipGoodsModel model : goods) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.login_item_vip_goods, goodsLayout, false);
            item.setText(model.getProductName() + "  ¥" + model.getProductPrice());
            item.setOnClickListener(v -> select(goodsLayout, item, model));
            goodsLayout.addView(item);
        }
        // Preselects the first good so buying works without a tap; an empty list leaves nothing
        // selected.
        if (!goods.isEmpty()) {
            select(goodsLayout, (TextView) goodsLayout.getChildAt(0), goods.get(0));
        }
    }

    private void select(LinearLayout goodsLayout, TextView item, VipGoodsModel model) {
        // Resets every row before highlighting the tapped one, so only one row looks selected at a
        // time.
        for (int i = 0; i < goodsLayout.getChildCount(); i++) {
            goodsLayout.getChildAt(i).setBackgroundColor(Color.parseColor("#F2F2F2"));
        }
        item.setBackgroundColor(Color.parseColor("#FFE3A0"));
        selectedGoods = model;
    }

    private void buy() {
        if (selectedGoods == null) {
            return;
        }
        String payToken = PayClient.pay(selectedGoods.getKey());
        // A null token means the payment did not finish, and the backend is not called.
        if (payToken == null) {
            Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading("请稍后...");
        final User current = UserManager.getInstance().getCurrentUser();
        RxHttp.postForm("api/openVip").add("username", current.getUsername())
                .add("goodsId", selectedGoods.getKey()).add("payToken", payToken)
                .asClass(ApiModel.class).to(RxLife.toMain(this))
                .subscribe(apiModel -> {
                    dismissBlockingDialog();
                    if (apiModel.getCode() == 200) {
                        User user = apiModel.getObj();
                        // Copies the locally held password onto the user the backend returns
                        // before it is saved, so the stored user keeps it.
                        user.setPassword(current.getPassword());
                        UserManager.getInstance().saveUser(user);
                        // Tells subscribers that the stored user changed.
                        EventBus.getDefault().post(new UserEvent());
                        Toast.makeText(this, "开通成功", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Shows the backend's message when present, otherwise a generic failure
                        // text.
                        showWarningToast(findViewById(R.id.topBar), TextUtils.isEmpty(apiModel.getMsg()) ? "开通失败" : apiModel.getMsg());
                    }
                }, error -> {
                    // The loading dialog is closed on both the success and the failure path.
                    dismissBlockingDialog();
                    showWarningToast(findViewById(R.id.topBar), "开通失败");
                });
    }

    public final void vipBtnClick(View view) {
        // One handler serves the buy, notice and feedback buttons, picked by view id; any other id
        // does nothing.
        if (view.getId() == R.id.buy) {
            buy();
        } else if (view.getId() == R.id.vipNotice) {
            PrivacyActivity.start(this, 2);
        } else if (view.getId() == R.id.vipFeedback) {
            AnkoInternals.internalStartActivity(this, VipFeedbackActivity.class, new Pair[0]);
        }
    }

    /**
     * Shape of the goods answer; only obj, the goods list, is read.
     */
    private static final class GoodsList {
        List<VipGoodsModel> obj;
    }
}
