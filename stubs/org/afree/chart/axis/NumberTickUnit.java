package org.afree.chart.axis;

/** Stand-in for AFreeChart's NumberTickUnit: the step between an axis's ticks. */
public class NumberTickUnit {
    final double size;

    public NumberTickUnit(double size) {
        this.size = size;
    }
}
