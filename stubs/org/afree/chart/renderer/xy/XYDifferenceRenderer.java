package org.afree.chart.renderer.xy;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.afree.data.xy.XYSeries;
import org.afree.graphics.PaintType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AFreeChart's XYDifferenceRenderer: draws a series as a line in its series paint and
 * stroke, fills the area between the line and the zero level (or the nearest axis bound) with the
 * positive paint, and marks the points when shapes are visible.
 */
public class XYDifferenceRenderer {
    private Paint positivePaint;
    private boolean shapesVisible = true;
    private final Map<Integer, Float> strokes = new HashMap<>();
    private final Map<Integer, PaintType> paints = new HashMap<>();

    public void setPositivePaint(Paint paint) {
        positivePaint = paint;
    }

    public void setShapesVisible(boolean visible) {
        shapesVisible = visible;
    }

    public void setSeriesStroke(int series, Float width) {
        strokes.put(series, width);
    }

    /** notify: the stand-in has no change listeners. */
    public void setSeriesPaintType(int series, PaintType paint, boolean notify) {
        paints.put(series, paint);
    }

    /** x and y are the domain and range bounds the plot maps onto the plot area. */
    public void draw(Canvas c, RectF plot, XYSeries s, int series, double[] x, double[] y) {
        if (s.getItemCount() == 0) {
            return;
        }
        // Each series is filled down to zero on its own. AFreeChart fills only between a dataset's
        // first two series, with the positive or negative paint.
        float base = py(Math.max(y[0], Math.min(0, y[1])), plot, y);
        Path line = new Path(), fill = new Path();
        for (int i = 0; i < s.getItemCount(); i++) {
            float px = plot.left + (float) ((s.getX(i) - x[0]) / (x[1] - x[0])) * plot.width(), py = py(s.getY(i), plot, y);
            if (i == 0) {
                line.moveTo(px, py);
                fill.moveTo(px, base);
            } else {
                line.lineTo(px, py);
            }
            fill.lineTo(px, py);
            if (i == s.getItemCount() - 1) {
                fill.lineTo(px, base);
            }
        }
        fill.close();
        if (positivePaint != null) {
            c.drawPath(fill, positivePaint);
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(paints.containsKey(series) ? paints.get(series).getColor() : 0xffff0000);
        p.setStrokeWidth(strokes.containsKey(series) ? strokes.get(series) : 1f);
        c.drawPath(line, p);
        if (shapesVisible) {
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < s.getItemCount(); i++) {
                c.drawCircle(plot.left + (float) ((s.getX(i) - x[0]) / (x[1] - x[0])) * plot.width(), py(s.getY(i), plot, y), 3, p);
            }
        }
    }

    private static float py(double v, RectF plot, double[] y) {
        return plot.bottom - (float) ((v - y[0]) / (y[1] - y[0])) * plot.height();
    }
}
