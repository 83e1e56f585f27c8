/*
 * Draws a translucent dark disc over the part of a square that progress has not yet reached,
 * uncovering it clockwise from the top centre as progress goes from 0 to 100. The size comes only
 * from setLayoutParams, which also allocates the offscreen bitmap. setProgress redraws that bitmap
 * and invalidates, and onDraw just copies it to the screen. setLayoutParams with positive pixel
 * width and height must therefore run before setProgress or the first draw.
 */
package com.talvetix.android.im.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GalvoLixInstallLoadView extends View {
	
	private int width;
	private int height;
	private Paint paint = new Paint();
	private Bitmap bitmap;
	/**
	 * Point where the progress boundary meets the square's border, recomputed inside each branch
	 * of drawProgress.
	 */
	private int clipX = 0;
	private int clipY = 0;
	private int progress = 0;

	public GalvoLixInstallLoadView(Context context) {
		this(context, null);
	}
	
	public GalvoLixInstallLoadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GalvoLixInstallLoadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}
	
	private void initPaint() {
		paint.setDither(true);
		paint.setAntiAlias(true);
	}
	
	private void drawProgress() {
		// width=height
		Canvas canvas = new Canvas(bitmap);
		// The bitmap is reused across updates, so the previous frame is wiped first.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		Path path = new Path();
		// The path runs from the top centre to the centre, then out to the progress point, then
		// clockwise along the uncovered border back to the top centre, enclosing the region still
		// to be covered.
		path.moveTo(width / 2, 0);
		path.lineTo(width / 2, height / 2);
		// distance along the border, 2 * (width + height) in total, covered by the progress
		float nowProgress = (width + height) * 2.0f / 100.0f * progress;
		// trace the border not yet covered, clockwise back to the top center
		if(nowProgress == 0f || nowProgress < (width / 2)) {
			// Example with a 100 by 100 square: the perimeter is 400, so progress 10 gives 40,
			// below 50, and clipX is 90 on the top edge. Progress 0 gives a path round the whole
			// square, so the full disc is drawn.
			clipX = (int)((width / 2f) + nowProgress);
			path.lineTo(clipX, 0);
			path.lineTo(width, 0);
			path.lineTo(width, height);
			path.lineTo(0, height);
			path.lineTo(0, 0);
			path.lineTo(width / 2, 0);
		} else if(nowProgress >= (width / 2) && nowProgress < (width / 2 + height)) {
			// Right edge, going down. Progress 25 gives 100, which falls in [50, 150), so clipY is
			// 50.
			clipY = (int)(nowProgress - (width / 2f));
			path.lineTo(width, clipY);
			path.lineTo(width, height);
			path.lineTo(0, height);
			path.lineTo(0, 0);
			path.lineTo(width / 2, 0);
		} else if(nowProgress >= (width / 2 + height) && nowProgress < (width + width / 2 + height)) {
			// Bottom edge, going from right to left.
			clipX = (int)(width - (nowProgress - (width / 2 + height)));
			path.lineTo(clipX, height);
			path.lineTo(0, height);
			path.lineTo(0, 0);
			path.lineTo(width / 2, 0);
		} else if(nowProgress >= (width + width / 2 + height) && nowProgress < (width + width / 2 + height * 2f)) {
			// Left edge, going up.
			clipY = (int)(height - (nowProgress - (width + width / 2 + height)));
			path.lineTo(0, clipY);
			path.lineTo(0, 0);
			path.lineTo(width / 2, 0);
		} else if(nowProgress >= (width + width / 2 + height * 2f) && nowProgress < ((width + height) * 2f)) {
			// Last stretch of the top edge, from the left corner toward the centre.
			clipX = (int)(nowProgress - (width + width / 2 + height * 2f));
			path.lineTo(clipX, 0);
			path.lineTo(width / 2, 0);
		}
		// At progress 100 or above, no branch matches, so the path is just the line to the centre
		// and back, which encloses no area, and no disc is drawn.
		path.close();
		// Clipping to the polygon limits the disc below to the uncovered region.
		canvas.clipPath(path);
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#55000000"));
		int radius = width / 2;
		// The disc is inscribed in the square, centred at (radius, radius).
		canvas.drawCircle(radius, radius, radius, paint);
		// Schedules onDraw, which shows the freshly drawn bitmap.
		invalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0f, 0f, null);
		super.onDraw(canvas);
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		width = params.width;
		height = params.height;
		// A new blank bitmap is allocated each time, so nothing shows until the next setProgress
		// redraws it.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		clipX = width / 2;
		clipY = 0;
		super.setLayoutParams(params);
	}

	/**
	 * 0 - 100
	 * @param progress
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		drawProgress();
	}
}
