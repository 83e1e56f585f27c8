/*
 * build turns the adapter into title views and an optional indicator, and pager events then arrive
 * through onPageSelected and onPageScrolled. selected is the shared state: build and onLayout both
 * restore it, so a rebuild or relayout returns the titles and the line to the selected page.
 */
package com.talvetix.android.im.view.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter's titles side by side in equal widths, with its indicator drawn over them.
 */
public class CommonNavigator extends FrameLayout {
    private CommonNavigatorAdapter adapter;
    private LinearLayout titleContainer;
    private IPagerIndicator indicator;
    private List<View> titles = new ArrayList<View>();
    private int selected = 0;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Called by the MagicIndicator that takes this navigator.
     */
    public void build() {
        // Clearing both the children and titles lets build run again without duplicating titles;
        // adapter must already be set.
        removeAllViews();
        titles.clear();
        titleContainer = new LinearLayout(getContext());
        addView(titleContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each title must be a View as well as an IPagerTitleView, since it is cast both ways.
            View title = (View) adapter.getTitleView(getContext(), i);
            // Zero width with weight 1 gives every title the same share of the width.
            titleContainer.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            titles.add(title);
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            // Added after the title container, so it is drawn over the titles.
            addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        onPageSelected(selected);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator != null) {
            // Title positions exist only after layout, so the indicator gets them here and is
            // snapped to the selected page with no offset.
            indicator.onPositionDataProvide(titles);
            indicator.onPageScrolled(selected, 0);
        }
    }

    public void onPageScrolled(int position, float positionOffset) {
        for (int i = 0; i < titles.size(); i++) {
            // Each title's fraction falls off with its distance from the scroll point: at position
            // 1 with offset 0.25, title 1 gets 0.75, title 2 gets 0.25 and the rest 0.
            float distance = Math.abs(i - (position + positionOffset));
            ((IPagerTitleView) titles.get(i)).onEnter(Math.max(0f, 1f - distance));
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset);
        }
    }

    public void onPageSelected(int position) {
        selected = position;
        for (int i = 0; i < titles.size(); i++) {
            IPagerTitleView title = (IPagerTitleView) titles.get(i);
            if (i == position) {
                title.onSelected();
            } else {
                title.onDeselected();
            }
        }
        // A zero offset snaps the titles' fractions and the indicator onto the chosen page.
        onPageScrolled(position, 0);
    }
}
