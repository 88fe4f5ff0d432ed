/*
 * Shows the about screen. It sets a titled top bar whose back button calls onBackPressed, a
 * version label, and the customer-service QQ number. The number is read from QqConfigLoader when
 * the views are set up, so it shows whatever value was loaded by then. It also shows a fixed
 * service-hours notice.
 */
package com.wellenor.office.docs.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.account.QqConfigLoader;
import com.wellenor.office.docs.base.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

public final class AboutUsActivity extends BaseActivity {
    /**
     * Raw map from view id to View, created on the first lookup.
     */
    private HashMap viewCache;

    /**
     * Looks up each id once and reuses the view after that. If the id is missing, null is stored,
     * and because a null entry counts as not cached, the next call for that id searches again.
     */
    public View findCachedView(int id) {
        if (viewCache == null)
            viewCache = new HashMap();

        View v = (View)viewCache.get(id);
        if (v == null) {
            v = findViewById(id);
            viewCache.put(id, v);
        }

        return v;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void initViews() {
       ((QMUITopBarLayout)findCachedView(ViewIds.topBar)).setTitle("关于我们");
       ((QMUITopBarLayout)findCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
           @Override
           public final void onClick(View v) {
               onBackPressed();
           }
       });
        TextView textView = (TextView)this.findCachedView(ViewIds.tvAppVersion);
        // The version label is a fixed string here and is not read from the package info.
        textView.setText("V1.1");
        textView = (TextView)this.findCachedView(ViewIds.tvCustomerService);
        textView.setText("客服QQ: " + QqConfigLoader.qqNumber);
        textView = (TextView)this.findCachedView(ViewIds.tvServiceDes);
        textView.setText("客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！");
    }
}
