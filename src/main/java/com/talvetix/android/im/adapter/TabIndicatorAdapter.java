/*
 * Feeds the pager's tab indicator. It builds one colour-changing title view for each TabItem and
 * one rounded line under the selected title. Tapping a title moves the shared ViewPager to that
 * title's index. getIndicator and getTitleView read the colour and size fields when they build
 * views, so the setters affect only views built after they are called.
 */
package com.talvetix.android.im.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.talvetix.android.im.view.magicindicator.buildins.UIUtil;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import com.talvetix.android.im.view.tab.TabItem;

import java.util.ArrayList;
import java.util.List;

public class TabIndicatorAdapter extends CommonNavigatorAdapter {

	private ViewPager pager = null;
	private List<TabItem> items = new ArrayList<TabItem>();
	/**
	 * Opaque white is used for the selected title and the line; unselected titles are white with
	 * alpha 0xAA, which is 170 of 255.
	 */
	private int selectedColor = 0xffffffff;
	private int indicatorColor = 0xffffffff;
	private int normalColor = Color.parseColor("#AAFFFFFF");
	private int textSize = 16;
	public TabIndicatorAdapter(ViewPager pager,List<TabItem> items) {
		super();
		this.pager = pager;
		// The caller's list is kept as given, not copied, so getCount follows later changes to it.
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// A null list gives zero tabs instead of an exception.
		return items == null ? 0 : items.size();
	}

	@Override
	public IPagerIndicator getIndicator(Context context) {
		LinePagerIndicator indicator = new LinePagerIndicator(context);
		indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
		indicator.setLineHeight(UIUtil.dip2px(context,3));
		indicator.setLineWidth(UIUtil.dip2px(context,26));
		indicator.setRoundRadius(UIUtil.dip2px(context,3));
		indicator.setStartInterpolator(new AccelerateInterpolator());
		indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
		indicator.setColors(indicatorColor);
		return indicator;
	}

	@Override
	public IPagerTitleView getTitleView(Context context, final int index) {
		SimplePagerTitleView pagerTitleView = new ColorTransitionPagerTitleView(
				context);
		pagerTitleView.setNormalColor(normalColor);
		pagerTitleView.setTextSize(textSize);
		pagerTitleView.setSelectedColor(selectedColor);
		// index must be within the list, because get throws for a position the list does not hold.
		pagerTitleView.setText(items.get(index).title);
		pagerTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// index is final, so each listener keeps the position of its own title.
				pager.setCurrentItem(index);
			}
		});
		return pagerTitleView;
	}

	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
	}

	public void setNormalColor(int normalColor) {
		this.normalColor = normalColor;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
}
