package org.afree.chart.plot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.renderer.xy.XYDifferenceRenderer;
import org.afree.data.xy.XYSeries;
import org.afree.data.xy.XYSeriesCollection;
import org.afree.graphics.PaintType;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for AFreeChart's XYPlot: numbered datasets, each drawn by the renderer of the same
 * number, between a domain axis (bottom) and a range axis (left), on its background.
 */
public class XYPlot {
    private final Map<Integer, XYSeriesCollection> datasets = new TreeMap<>();
    private final Map<Integer, XYDifferenceRenderer> renderers = new TreeMap<>();
    private NumberAxis domainAxis = new NumberAxis(), rangeAxis = new NumberAxis();
    private PaintType background;
    private boolean outlineVisible = true, domainGridlines = true, rangeGridlines = true;

    public void setOutlineVisible(boolean visible) {
        outlineVisible = visible;
    }

    public void setBackgroundPaintType(PaintType paint) {
        background = paint;
    }

    public void setDomainGridlinesVisible(boolean visible) {
        domainGridlines = visible;
    }

    public void setRangeGridlinesVisible(boolean visible) {
        rangeGridlines = visible;
    }

    public void setDomainAxis(NumberAxis axis) {
        domainAxis = axis;
    }

    public void setRangeAxis(NumberAxis axis) {
        rangeAxis = axis;
    }

    public void setDataset(int index, XYSeriesCollection dataset) {
        datasets.put(index, dataset);
    }

    public void setRenderer(int index, XYDifferenceRenderer renderer) {
        renderers.put(index, renderer);
    }

    public void draw(Canvas c, RectF area) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (XYSeriesCollection set : datasets.values()) {
            for (XYSeries s : set.getSeries()) {
                for (int i = 0; i < s.getItemCount(); i++) {
                    minX = Math.min(minX, s.getX(i));
                    maxX = Math.max(maxX, s.getX(i));
                    minY = Math.min(minY, s.getY(i));
                    maxY = Math.max(maxY, s.getY(i));
                }
            }
        }
        if (minX > maxX) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        double[] x = domainAxis.bounds(minX, maxX), y = rangeAxis.bounds(minY, maxY);
        RectF plot = new RectF(area.left + rangeAxis.space(true, y[0], y[1]), area.top + 4, area.right - 4,
                area.bottom - domainAxis.space(false, x[0], x[1]));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (background != null) {
            p.setColor(background.getColor());
            c.drawRect(plot, p);
        }
        if (outlineVisible) {
            p.setColor(0xff808080);
            p.setStyle(Paint.Style.STROKE);
            c.drawRect(plot, p);
        }
        domainAxis.draw(c, area, plot, x[0], x[1], false, domainGridlines);
        rangeAxis.draw(c, area, plot, y[0], y[1], true, rangeGridlines);
        c.save();
        c.clipRect(plot);
        for (Map.Entry<Integer, XYSeriesCollection> e : datasets.entrySet()) {
            // Here a dataset with no renderer at its own index is not drawn, whereas AFreeChart's
            // XYPlot then draws it with renderer 0.
            XYDifferenceRenderer r = renderers.get(e.getKey());
            for (int i = 0; r != null && i < e.getValue().getSeries().size(); i++) {
                r.draw(c, plot, e.getValue().getSeries().get(i), i, x, y);
            }
        }
        c.restore();
    }
}
