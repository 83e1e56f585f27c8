package com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

    void onSelected();

    void onDeselected();

    /**
     * How far the scroll has brought this title's page in: 1 when it fills the pager, 0 when it is
     * a page or more away.
     */
    void onEnter(float fraction);
}
