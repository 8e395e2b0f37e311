package org.afree.graphics.geom;

/** Stand-in for AFreeChart's RectShape: the area a chart is drawn into. */
public class RectShape {
    final double x, y, width, height;

    public RectShape(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public android.graphics.RectF toRectF() {
        return new android.graphics.RectF((float) x, (float) y, (float) (x + width), (float) (y + height));
    }
}
