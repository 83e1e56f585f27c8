/*
 * Forwards the pager's scroll and selection events to the indicator; scroll state changes are not
 * passed on.
 */
package com.talvetix.android.im.view.magicindicator;

import android.support.v4.view.ViewPager;

/**
 * Keeps an indicator in step with a pager.
 */
public class ViewPagerHelper {

    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The listener fires only on later changes, so the current item is pushed once here to
        // start the indicator on the pager's current page rather than page 0.
        magicIndicator.onPageSelected(viewPager.getCurrentItem());
    }
}
