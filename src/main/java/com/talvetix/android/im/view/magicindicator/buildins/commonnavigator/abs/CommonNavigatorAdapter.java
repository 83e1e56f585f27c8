package com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Supplies a navigator with one title view per page and the indicator drawn under them.
 */
public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
