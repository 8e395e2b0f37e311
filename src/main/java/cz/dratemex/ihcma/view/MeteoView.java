/*
 * Draws an arc of small bitmaps rotated about the view's centre, lighting bars from the start up
 * to a level set by prepareView. prepareView turns a fraction into a bar index and calls
 * invalidate, so onDraw repaints with the new level.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cz.dratemex.ihcma.R;

public class MeteoView extends View {
	
	private Paint mPaint = new Paint();
	private Bitmap on, off;
	private int counter;
	/**
	 * Scales the input fraction; the loop draws 29 bars from -20 to 213.8 degrees in 8.35-degree
	 * steps, indexed 0 to 28.
	 */
	private static final int numBar = 28;
	private int lastPoint;
	
	public MeteoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	mPaint.setAntiAlias(true);
    	mPaint.setDither(true);
        mPaint.setStrokeWidth((float) 0.2); 
        on = BitmapFactory.decodeResource(context.getResources(), R.drawable.meteo_signalizace_on);
        off = BitmapFactory.decodeResource(context.getResources(), R.drawable.meteo_signalizace_off);
    }
  
    @Override 
    protected void onDraw(Canvas canvas) {
    	counter = 0;
    	double maxInput = 214.0;
    	// angular step between two bars, in degrees
    	double increment = 8.35;
    	for(double rot = -20.0;rot < maxInput; rot+=increment) {
    		canvas.save();
    		canvas.rotate((float)rot, getWidth()/2, getHeight()/2);
    		// A bar is lit when its index is at most lastPoint, except that lastPoint 0 lights
    		// none: value 0.5 gives lastPoint 14 and lights bars 0 to 14.
    		if((counter > lastPoint || lastPoint == 0))
    			canvas.drawBitmap(off, getWidth()/4.5f, getHeight()/2, mPaint);
			else
				canvas.drawBitmap(on, getWidth()/4.5f, getHeight()/2, mPaint);
    		canvas.restore();
    		counter++;
    	}
    }
    
    public void prepareView(double value) {
    	// Value 1.0 gives 28, lighting all 29 bars; values above that light no more.
    	lastPoint = (int) Math.round(value * numBar);
    	invalidate();
    }
	
}
