/*
 * Draws a fixed 90 by 30 dp rounded rectangle as a colour indicator, red until changeColor sets
 * another colour and redraws. The rectangle's size is fixed in pixels at construction and does not
 * follow the view's bounds.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cz.dratemex.ihcma.common.ResourceManager;

/**
 * round rectangle indicator
 */
public class RoundRect extends View {

	private RectF mRect;
	private Paint mPaint;

	public RoundRect(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = ResourceManager.convertDpToPixel(90, context);
		float height = ResourceManager.convertDpToPixel(30, context);

		mRect = new RectF(0, 0, width, height);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Corner radii are 6 raw pixels, not scaled by density.
		canvas.drawRoundRect(mRect, 6, 6, mPaint);
	}

	public void changeColor(int color) {
		mPaint.setColor(color);
		// Schedules onDraw so the new colour shows.
		invalidate();
	}

	public int getColor() {
		return mPaint.getColor();
	}
}
