/*
 * setChart stores the chart and invalidates the view, so the next onDraw renders it. Until a chart
 * is set, nothing but the view's own background is drawn.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.afree.chart.AFreeChart;
import org.afree.graphics.geom.RectShape;

/**
 * Draws the AFreeChart it is given over the whole view.
 */
public class ChartView extends View {
    private AFreeChart mChart;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChart(AFreeChart chart) {
        mChart = chart;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChart != null) {
            // The rectangle is rebuilt on every draw from the current width and height, so the
            // chart follows any resize of the view.
            mChart.draw(canvas, new RectShape(0, 0, getWidth(), getHeight()));
        }
    }
}
