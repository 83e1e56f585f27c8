package com.talvetix.android.im.view.tab;

import android.view.View;

/**
 * One tab: its title and the page shown under it.
 */
public class TabItem {
    public String title;
    public View view;

    public TabItem(String title, View view) {
        this.title = title;
        this.view = view;
    }
}
