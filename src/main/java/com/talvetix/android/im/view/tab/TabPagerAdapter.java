/*
 * Serves pages to a ViewPager from tab views that already exist: each tab's own view is the page
 * key, attached to the container when the pager instantiates it and detached when it destroys it,
 * while the titles come from the same list.
 */
package com.talvetix.android.im.view.tab;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a ViewPager through the views of its tabs.
 */
public class TabPagerAdapter extends PagerAdapter {
    /**
     * The list reference is kept as given, so a change to it reaches the pager only after
     * notifyDataSetChanged.
     */
    private List<TabItem> tabs;

    public TabPagerAdapter(List<TabItem> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = tabs.get(position).view;
        // A view can have only one parent, and destroyItem detaching it is what lets the same view
        // be added again when its page returns.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }
}
