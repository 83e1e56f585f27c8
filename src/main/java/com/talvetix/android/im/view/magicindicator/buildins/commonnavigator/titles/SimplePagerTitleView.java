/*
 * Shows a centred, single-line tab title whose text colour switches between two stored colours as
 * the indicator reports selection; onEnter does nothing here, so a subclass that blends colours
 * while scrolling overrides it.
 */
package com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A centred title in the selected colour while its page is selected, in the normal colour
 * otherwise.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitleView {
    /**
     * Both colours stay 0 until their setters run, and a colour int of 0 is fully transparent, so
     * set them before the first onSelected or onDeselected call.
     */
    protected int selectedColor;
    protected int normalColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    @Override
    public void onSelected() {
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected() {
        setTextColor(normalColor);
    }

    @Override
    public void onEnter(float fraction) {
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }
}
