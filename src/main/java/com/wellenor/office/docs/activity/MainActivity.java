/*
 * Builds the main screen: four fragments in a pager that cannot be swiped, a bottom tab segment
 * that drives it, and a banner. initViews runs initTabSegment first, which adds four tabs in the
 * same order as the fragments that initPager creates. initPager then attaches the adapter and
 * links the segment to the pager, and finally the banner container is handed to showBanner. All
 * three steps fetch views through findCachedView and share its map.
 */
package com.wellenor.office.docs.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.ads.AdActivity;
import com.wellenor.office.docs.adapter.FragmentTabPagerAdapter;
import com.wellenor.office.docs.base.BaseFragment;
import com.wellenor.office.docs.loginAndVip.ui.MineFragment;
import com.wellenor.office.docs.template.HomeFragment;
import com.wellenor.office.docs.template.MindMapFragment;
import com.wellenor.office.docs.template.TemplateFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity extends AdActivity {
    /**
     * Maps a view id to the view found for it; findCachedView creates it on first use.
     */
    private HashMap viewCache;

    /**
     * 创建滑动Tab
     */
    private QMUITab createTab(QMUITabBuilder builder, int normalResId, int selectedResId, String title) {
        // The same builder is reused for every tab, so the size and colours set in initTabSegment
        // carry over; only the icons and text change before build creates the tab from its current
        // state.
        builder.setNormalDrawable(ContextCompat.getDrawable(this, normalResId));
        builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectedResId));
        builder.setText(title);
        return builder.build(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


        // The tabs must exist before initPager links the segment to the pager.
        initTabSegment();
        initPager();
        showBanner((FrameLayout) findCachedView(ViewIds.bannerContainer));
    }

    private void initPager() {
        ArrayList<BaseFragment> fragments = new ArrayList<>();

        fragments.add(new HomeFragment());
        fragments.add(new TemplateFragment());
        fragments.add(new MindMapFragment());
        fragments.add(new MineFragment());

        QMUIViewPager pager = (QMUIViewPager) findCachedView(ViewIds.pager);


        pager.setAdapter(new FragmentTabPagerAdapter(getSupportFragmentManager(), fragments));

        // The limit counts pages on each side of the current one, so a limit of 4 keeps all four
        // fragments alive while tabs are switched.
        pager.setOffscreenPageLimit(fragments.size());

        QMUITabSegment tabSegment = (QMUITabSegment) findCachedView(ViewIds.tabSegment);
        // Tab i selects page i, so the fragment order here must match the tab order in
        // initTabSegment; false keeps those hand-built tabs rather than taking titles from the
        // adapter.
        tabSegment.setupWithViewPager(pager, false);
    }

    private void initTabSegment() {
        QMUIViewPager pager = (QMUIViewPager) findCachedView(ViewIds.pager);
        pager.setSwipeable(false);//设置不能滑动

        // 10sp converted to pixels for the current density; it is used for both unselected and
        // selected text.
        int textSizePx = QMUIDisplayHelper.sp2px(this,10);
        QMUITabSegment tabSegment = (QMUITabSegment) findCachedView(ViewIds.tabSegment);
        QMUITabBuilder builder = tabSegment.tabBuilder();
        builder.setSelectedIconScale(1.0f);
        builder.setTextSize(textSizePx, textSizePx);
        builder.setColor(
                Color.parseColor("#919694"),
                Color.parseColor("#3FA87E")
        );
        builder.setDynamicChangeIconColor(false);
        builder.skinChangeWithTintColor(false);

        tabSegment.addTab(createTab(builder, R.mipmap.tab1_nor, R.mipmap.tab1_sel, "首页"));

        tabSegment.addTab(createTab(builder, R.mipmap.tab2_nor, R.mipmap.tab2_sel, "模版"));
        tabSegment.addTab(createTab(builder, R.mipmap.tab3_nor, R.mipmap.tab3_sel, "思维导图"));

        tabSegment.addTab(createTab(builder, R.mipmap.tab4_nor, R.mipmap.tab4_sel, "我的"));
        tabSegment.notifyDataChanged();
    }


    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // The boxed int id is the key; if findViewById returns null, null is stored, and the next
        // call looks the view up again.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
