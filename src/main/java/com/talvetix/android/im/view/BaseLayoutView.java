/*
 * Base for relative layouts whose content comes from a subclass: every constructor ends in the
 * three-argument one, which fetches the subclass's view tree, adapts it through LayoutHelper when
 * it is non-null, and adds it as a child.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvetix.android.im.util.LayoutHelper;

public abstract class BaseLayoutView extends RelativeLayout {

    public BaseLayoutView(Context context) {
        this(context, null);
    }

    public BaseLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutView runs inside the superclass constructor, before subclass field
        // initialisers, so an override cannot rely on its own fields.
        ViewGroup viewGroup = getLayoutView();
        if (viewGroup != null) {
            LayoutHelper.adaptViewTree(getContext(), viewGroup);
        }
        addView(viewGroup);
    }

    public abstract ViewGroup getLayoutView();
}
