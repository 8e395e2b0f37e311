package org.afree.ui;

import android.graphics.RectF;

/** Stand-in for AFreeChart's RectangleInsets: the space kept free around a chart. */
public class RectangleInsets {
    private final double top, left, bottom, right;

    public RectangleInsets(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public RectF shrink(RectF area) {
        return new RectF((float) (area.left + left), (float) (area.top + top), (float) (area.right - right), (float) (area.bottom - bottom));
    }
}
