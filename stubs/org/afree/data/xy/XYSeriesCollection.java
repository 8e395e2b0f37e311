package org.afree.data.xy;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AFreeChart's XYSeriesCollection: the series of one dataset. */
public class XYSeriesCollection {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public List<XYSeries> getSeries() {
        return series;
    }
}
