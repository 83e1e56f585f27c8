/*
 * Dispatches clicks on the id of the AppItem stored as the clicked view's tag, for frame views
 * that extend this class; the constructors only pass through to FrameLayout.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.talvetix.android.im.AppItem;
import com.talvetix.android.im.util.AppLauncher;

public class BaseFrameView extends FrameLayout {

    public BaseFrameView(Context context) {
        super(context);
    }

    public BaseFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Id 0 launches the tagged item, id -1 is consumed without action
    protected final boolean handleTagClick(View v){
        AppItem tag = (AppItem) v.getTag();
        long id = tag.getId();
        if(id == 0){
            AppLauncher.launchForChannel(getContext(), tag.getUrl());
            return true;
        }else if(id == -1){
            return true;
        }
        return false;
    }
}
