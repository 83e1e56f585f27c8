/*
 * A titled screen that adds nothing to its content frame.
 */
package com.talvetix.android.im.activity;

public class SysMsgActivity extends TitledActivity {

    @Override
    protected String getTitleText() {
        return "系统消息";
    }
}
