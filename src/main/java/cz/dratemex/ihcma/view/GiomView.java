/*
 * Draws a row of point bitmaps as a level gauge, with the minimum and maximum written below it.
 * setMin and setMax define the range. setValue turns a value into a fraction of that range and
 * redraws, and the fraction decides how many points are on.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cz.dratemex.ihcma.R;

public class GiomView extends View {
	private Bitmap pointOn;
	private Bitmap pointOff;

	private int mMin;
	private int mMax;


	private double mPercent;
	private Paint textPaint;

	public GiomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pointOn = BitmapFactory.decodeResource(getResources(), R.drawable.item_giom_point_on);
		pointOff = BitmapFactory.decodeResource(getResources(), R.drawable.item_giom_point_off);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.parseColor("#7c8389"));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pW = getWidth() - getPaddingLeft() - getPaddingRight();
		// Fits as many points as the padded width allows, so 200 px with 20 px points gives 10.
		int count = pW / pointOff.getWidth();
		// The count is truncated, so a fraction of 0.25 with 10 points lights 2. A fraction below
		// 0 lights none and a fraction above 1 lights all.
		int point = (int) (count * mPercent);

		// center the row of points inside the padded width
		int offset = (pW - (count * pointOff.getWidth())) / 2;
		int x = offset + getPaddingLeft();
		Bitmap tmpPoint;
		for (int i = 0; i < count; i++) {
			if (i >= point) {
				tmpPoint = pointOff;
			} else {
				tmpPoint = pointOn;
			}
			canvas.drawBitmap(tmpPoint, x + i * pointOff.getWidth(), getPaddingTop(), null);
		}

		// Both labels sit 4 dp above the bottom edge. The min label starts at the left padding,
		// and the max label is placed so its text ends at the padded width.
		canvas.drawText(mMin + "", getPaddingLeft(), getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics()), textPaint);
		canvas.drawText(mMax + "", pW - textPaint.measureText(mMax+""), getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics()), textPaint);
	}

	public void setMin(int min) {
		this.mMin = min;
	}

	public void setMax(int max) {
		this.mMax = max;
	}

	public void setValue(double value) {
		// With min 0 and max 100, a value of 25 gives 0.25. setMin and setMax have to be called
		// before setValue, because the fraction is computed only here and is not recomputed when
		// the range changes.
		double v = value - mMin;
		double tmp = mMax - mMin;
		mPercent = v / tmp;
		invalidate();
	}
}
