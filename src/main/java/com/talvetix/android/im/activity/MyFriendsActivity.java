/*
 * A titled screen that adds nothing to its content frame.
 */
package com.talvetix.android.im.activity;

public class MyFriendsActivity extends TitledActivity {

    @Override
    protected String getTitleText() {
        return "我的好友";
    }
}
