/*
 * Template home page: a tab strip over a pager of twelve TemplateFragment2 pages, each made from a
 * numeric argument and paired by position with a title. initData builds the adapter, links the
 * SlidingTabLayout to the pager and bolds the selected tab. Views come through findViewCached,
 * whose map is emptied in onDestroyView.
 */
package com.wellenor.office.docs.template;

import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.SlidingTabLayout;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.adapter.FragmentTabPagerAdapter;
import com.wellenor.office.docs.base.BaseFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 模板主页
 */
public final class TemplateFragment extends BaseFragment {

    private HashMap viewCache;

    /**
     * Order matters: page i is titled by entry i of buildTabTitles, and the adapter uses these
     * titles only while both lists have the same length, twelve here.
     */
    private final ArrayList<BaseFragment> buildTemplateFragments() {
        return CollectionsKt.arrayListOf(
                TemplateFragment2.Companion.newInstance(38),
                TemplateFragment2.Companion.newInstance(35),
                TemplateFragment2.Companion.newInstance(42),
                TemplateFragment2.Companion.newInstance(43),
                TemplateFragment2.Companion.newInstance(44),
                TemplateFragment2.Companion.newInstance(40),
                TemplateFragment2.Companion.newInstance(57),
                TemplateFragment2.Companion.newInstance(36),
                TemplateFragment2.Companion.newInstance(37),
                TemplateFragment2.Companion.newInstance(45),
                TemplateFragment2.Companion.newInstance(39),
                TemplateFragment2.Companion.newInstance(41)
        );
    }

    private final ArrayList<String> buildTabTitles() {
        return CollectionsKt.arrayListOf(
                "商务合同",
                "人事行政",
                "职场办公",
                "制度管理",
                "商业计划书",
                "工作计划",
                "海报宣传",
                "求职简历",
                "毕业论文",
                "小升初",
                "儿童卡通",
                "界面演出"
        );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_template;
    }

    @Override
    protected void initData() {
        int id = ViewIds.qvp_model;
        QMUIViewPager qvpModel = (QMUIViewPager) findViewCached(id);
        qvpModel.setAdapter(new FragmentTabPagerAdapter(getChildFragmentManager(), buildTemplateFragments(), buildTabTitles()));

        int id2 = ViewIds.stl_model;
        ((SlidingTabLayout) findViewCached(id2)).setViewPager(qvpModel);
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewCached(id2);
        TextView currentTabView = tabLayout.getTitleView(tabLayout.getCurrentTab());
        TextPaint textPaint = currentTabView.getPaint();
        // Fake bold is applied once, to the tab selected at set-up.
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied with the view so that later lookups search a new view instead of returning views
        // from the destroyed one.
        clearViewCache();
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Searches getView() for the id and caches the result. It returns null without caching when
     * the fragment has no view yet, and a cached null entry is searched again on the next call.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View v = (View) viewCache.get(id);
        if (v == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }
            v = root.findViewById(id);
            viewCache.put(id, v);
        }
        return v;
    }
}
