package org.afree.chart.axis;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.afree.data.Range;
import org.afree.graphics.PaintType;
import org.afree.graphics.geom.Font;

import java.text.DecimalFormat;

/**
 * Stand-in for AFreeChart's NumberAxis: a value axis with a fixed range (setRange) or one fitted
 * to the data, ticks at the tick unit (or a 1-2-5 step), tick labels, axis line and label.
 */
public class NumberAxis {
    private String label;
    private PaintType labelPaint, axisLinePaint, tickLabelPaint;
    private Font labelFont, tickLabelFont;
    private NumberTickUnit tickUnit;
    private Range fixedRange;
    private boolean includesZero = true;
    private boolean axisLineVisible = true;

    public NumberAxis() {
    }

    public NumberAxis(String label) {
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelPaintType(PaintType paint) {
        labelPaint = paint;
    }

    public void setLabelFont(Font font) {
        labelFont = font;
    }

    public void setTickUnit(NumberTickUnit unit) {
        tickUnit = unit;
    }

    public void setAxisLinePaintType(PaintType paint) {
        axisLinePaint = paint;
    }

    public void setTickLabelPaintType(PaintType paint) {
        tickLabelPaint = paint;
    }

    public void setTickLabelFont(Font font) {
        tickLabelFont = font;
    }

    /** notify: the stand-in has no change listeners. */
    public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
        // Unlike AFreeChart, passing false for turnOffAutoRange drops the range and fits the data
        // again, and an empty or inverted range is not rejected.
        fixedRange = turnOffAutoRange ? range : null;
    }

    public void setAutoRangeIncludesZero(boolean include) {
        includesZero = include;
    }

    public void setAxisLineVisible(boolean visible) {
        axisLineVisible = visible;
    }

    /** The axis bounds: the fixed range, or the data's with zero if asked and 5% room above. */
    public double[] bounds(double min, double max) {
        if (fixedRange != null) {
            return new double[]{fixedRange.getLowerBound(), fixedRange.getUpperBound()};
        }
        if (includesZero) {
            min = Math.min(min, 0);
            max = Math.max(max, 0);
        }
        return max > min ? new double[]{min, max + (max - min) * 0.05} : new double[]{min - 1, max + 1};
    }

    private double step(double lower, double upper) {
        if (tickUnit != null && tickUnit.size > 0) {
            return tickUnit.size;
        }
        double raw = (upper - lower) / 5, pow = Math.pow(10, Math.floor(Math.log10(raw)));
        return raw <= pow ? pow : raw <= 2 * pow ? 2 * pow : raw <= 5 * pow ? 5 * pow : 10 * pow;
    }

    private static Paint paint(PaintType type, Font font) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(type == null ? 0xff808080 : type.getColor());
        if (font != null) {
            font.applyTo(p);
        }
        return p;
    }

    /** Room the axis takes beside the plot: tick labels, then the axis label. */
    public float space(boolean vertical, double lower, double upper) {
        Paint tick = paint(tickLabelPaint, tickLabelFont);
        float s = vertical ? Math.max(tick.measureText(format(lower)), tick.measureText(format(upper))) : tick.getTextSize();
        return s + 6 + (label == null || label.isEmpty() ? 0 : paint(labelPaint, labelFont).getTextSize() + 4);
    }

    /** Draws ticks, gridlines (if asked), the axis line and label along the plot's left or bottom edge. */
    public void draw(Canvas c, RectF area, RectF plot, double lower, double upper, boolean vertical, boolean grid) {
        // Gridlines take the axis line paint here. AFreeChart gives them the plot's own gridline
        // paint.
        Paint line = paint(axisLinePaint, null), text = paint(tickLabelPaint, tickLabelFont);
        double step = step(lower, upper);
        for (double v = Math.ceil(lower / step) * step; v <= upper + step * 1e-9; v += step) {
            String s = format(v);
            float pos = (float) ((v - lower) / (upper - lower));
            if (vertical) {
                pos = plot.bottom - pos * plot.height();
                c.drawText(s, plot.left - 4 - text.measureText(s), pos + text.getTextSize() / 3, text);
                if (grid) c.drawLine(plot.left, pos, plot.right, pos, line);
            } else {
                pos = plot.left + pos * plot.width();
                c.drawText(s, pos - text.measureText(s) / 2, plot.bottom + text.getTextSize() + 2, text);
                if (grid) c.drawLine(pos, plot.top, pos, plot.bottom, line);
            }
        }
        if (axisLineVisible) {
            c.drawLine(plot.left, vertical ? plot.top : plot.bottom, vertical ? plot.left : plot.right, plot.bottom, line);
        }
        if (label != null && !label.isEmpty()) {
            Paint lp = paint(labelPaint, labelFont);
            if (vertical) {
                c.save();
                c.rotate(-90, area.left + lp.getTextSize(), plot.centerY());
                c.drawText(label, area.left + lp.getTextSize() - lp.measureText(label) / 2, plot.centerY(), lp);
                c.restore();
            } else {
                c.drawText(label, plot.centerX() - lp.measureText(label) / 2, area.bottom - 2, lp);
            }
        }
    }

    private static String format(double v) {
        return new DecimalFormat("0.##").format(v);
    }
}
