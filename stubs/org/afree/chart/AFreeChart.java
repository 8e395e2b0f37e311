package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.plot.XYPlot;
import org.afree.graphics.PaintType;
import org.afree.graphics.geom.RectShape;
import org.afree.ui.RectangleInsets;

/**
 * Stand-in for AFreeChart's AFreeChart (a renderer, not rebuilt): draws its XY plot on a Canvas
 * with the background, border and padding set. It draws no legend.
 */
public class AFreeChart {
    private final XYPlot plot;
    private PaintType background;
    /**
     * The border starts shown here, unlike AFreeChart, where it starts hidden.
     */
    private boolean borderVisible = true;
    private RectangleInsets padding;

    public AFreeChart(XYPlot plot) {
        this.plot = plot;
    }

    public void setBackgroundPaintType(PaintType paint) {
        background = paint;
    }

    public void setBorderVisible(boolean visible) {
        borderVisible = visible;
    }

    public void setPadding(RectangleInsets insets) {
        padding = insets;
    }

    /** The stand-in draws no legend, so there is none to take away. */
    public void removeLegend() {
    }

    public void draw(Canvas canvas, RectShape area) {
        RectF r = area.toRectF();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (background != null) {
            p.setColor(background.getColor());
            canvas.drawRect(r, p);
        }
        if (borderVisible) {
            p.setColor(0xff000000);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, p);
        }
        plot.draw(canvas, padding == null ? r : padding.shrink(r));
    }
}
