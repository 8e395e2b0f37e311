package org.afree.data;

/** Stand-in for AFreeChart's Range: the lower and upper bound of an axis. */
public class Range {
    final double lower, upper;

    /**
     * Nothing checks that lower is at most upper; AFreeChart throws.
     */
    public Range(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public double getLowerBound() {
        return lower;
    }

    public double getUpperBound() {
        return upper;
    }
}
