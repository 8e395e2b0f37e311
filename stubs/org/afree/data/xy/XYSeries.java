package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AFreeChart's XYSeries: a named list of points, drawn in the order added. */
public class XYSeries {
    final Comparable key;
    final List<XYDataItem> items = new ArrayList<>();

    public XYSeries(Comparable key) {
        this.key = key;
    }

    /** The stand-in has no change listeners, so notify has nothing to tell. */
    public void add(XYDataItem item, boolean notify) {
        // Items stay in the order added; AFreeChart sorts them by x.
        items.add(item);
    }

    public int getItemCount() {
        return items.size();
    }

    public double getX(int i) {
        return items.get(i).x;
    }

    public double getY(int i) {
        return items.get(i).y;
    }
}
