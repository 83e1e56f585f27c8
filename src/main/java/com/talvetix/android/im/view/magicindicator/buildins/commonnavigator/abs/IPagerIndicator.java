package com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

public interface IPagerIndicator {

    /**
     * The laid-out title views, in page order.
     */
    void onPositionDataProvide(List<View> titles);

    void onPageScrolled(int position, float positionOffset);
}
