/*
 * A frame view that inflates user_info_about_layout into itself, whether it is built in code or
 * from XML; it adds no behavior beyond that content.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.talvetix.android.im.R;

public class UserInfoAboutView extends FrameLayout {

    public UserInfoAboutView(@NonNull Context context) {
        // Each shorter constructor delegates down to the three-argument one, so initViews runs
        // exactly once whichever constructor is used.
        this(context, null);
    }

    public UserInfoAboutView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserInfoAboutView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_info_about_layout, this);
    }
}
