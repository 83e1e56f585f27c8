/*
 * The navigator hands in its title list after layout, and each onPageScrolled recomputes lineRect
 * from the edges of two titles and redraws it. The setters only store values, which take effect at
 * the next onPageScrolled.
 */
package com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.talvetix.android.im.view.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A rounded line at the bottom, under the selected title, that slides to the next title as the
 * pager scrolls: its leading edge follows the start interpolator, its trailing edge the end one.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    /**
     * The line spans its title's width.
     */
    public static final int MODE_MATCH_EDGE = 0;
    /**
     * The line has the width set by setLineWidth.
     */
    public static final int MODE_EXACTLY = 2;

    private int mode = MODE_MATCH_EDGE;
    /**
     * Starts at 0, so the line has no height until setLineHeight is called.
     */
    private float lineHeight;
    private float lineWidth;
    private float roundRadius;
    private Interpolator startInterpolator = new LinearInterpolator();
    private Interpolator endInterpolator = new LinearInterpolator();
    /**
     * While empty, the paint keeps its default colour.
     */
    private List<Integer> colors = new ArrayList<Integer>();
    private List<View> titles = new ArrayList<View>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Recomputed on each scroll and only drawn in onDraw; before the first scroll it is empty.
     */
    private RectF lineRect = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
    }

    @Override
    public void onPositionDataProvide(List<View> titles) {
        // The list is kept, not copied, so it is the navigator's own list.
        this.titles = titles;
    }

    private float edge(View title, boolean left) {
        float center = (title.getLeft() + title.getRight()) / 2f;
        // Any mode other than MODE_EXACTLY spans the title. For a title from 100 to 300 the centre
        // is 200: matched edges give 100 to 300, and MODE_EXACTLY with lineWidth 40 gives 180 to
        // 220.
        float half = mode == MODE_EXACTLY ? lineWidth / 2 : title.getWidth() / 2f;
        return left ? center - half : center + half;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        // With no titles there is nothing to measure, and the line keeps its last place.
        if (titles.isEmpty()) {
            return;
        }
        // Positions past the end clamp to the last title, so on the last page current and next are
        // the same title and the line stays put.
        View current = titles.get(Math.min(position, titles.size() - 1));
        View next = titles.get(Math.min(position + 1, titles.size() - 1));
        float left = edge(current, true);
        float right = edge(current, false);
        // Each edge moves from its place under the current title toward the next by the
        // interpolated offset: with linear interpolators, edges 100 to 300 heading for 300 to 500
        // at offset 0.5 give 200 to 400.
        lineRect.left = left + (edge(next, true) - left) * startInterpolator.getInterpolation(positionOffset);
        lineRect.right = right + (edge(next, false) - right) * endInterpolator.getInterpolation(positionOffset);
        // The line sits at the bottom of the view, lineHeight tall.
        lineRect.top = getHeight() - lineHeight;
        lineRect.bottom = getHeight();
        if (!colors.isEmpty()) {
            // Chosen by position, so the colour changes when the position steps instead of
            // blending during the scroll; with two colours, pages 0, 2 and 4 share the first.
            paint.setColor(colors.get(position % colors.size()));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
    }

    public void setStartInterpolator(Interpolator startInterpolator) {
        this.startInterpolator = startInterpolator;
    }

    public void setEndInterpolator(Interpolator endInterpolator) {
        this.endInterpolator = endInterpolator;
    }

    /**
     * One colour per page, repeated when there are fewer colours than pages.
     */
    public void setColors(Integer... colors) {
        // Arrays.asList wraps the given array as a fixed-size list, in page order.
        this.colors = Arrays.asList(colors);
    }
}
