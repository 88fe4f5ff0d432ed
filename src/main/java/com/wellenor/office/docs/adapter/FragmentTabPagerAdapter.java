/*
 * Serves a fixed list of fragments to a ViewPager, one page per entry, with optional tab titles. A
 * null fragment list becomes an empty one, so the count and lookups never touch null.
 */
package com.wellenor.office.docs.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.wellenor.office.docs.base.BaseFragment;

import java.util.ArrayList;

public class FragmentTabPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<BaseFragment> fragments;
    private ArrayList<String> titles;

    public FragmentTabPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
        if (this.fragments == null) {
            this.fragments = new ArrayList<BaseFragment>();
        }
    }

    public FragmentTabPagerAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments, ArrayList<String> titles) {
        super(fm);
        this.fragments = fragments;
        if (this.fragments == null) {
            this.fragments = new ArrayList<BaseFragment>();
        }
        this.titles = titles;
    }


    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles are used only when they line up one-to-one with pages. For example, with 3
        // fragments and 2 titles, every page gets the superclass default title instead of an index
        // past the end.
        if (titles == null || titles.size() != fragments.size()) {
            return super.getPageTitle(position);
        } else {
            return titles.get(position);
        }
    }
}
