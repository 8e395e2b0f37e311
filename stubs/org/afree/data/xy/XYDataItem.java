package org.afree.data.xy;

/** Stand-in for AFreeChart's XYDataItem: one point of a series. */
public class XYDataItem {
    final double x, y;

    public XYDataItem(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
