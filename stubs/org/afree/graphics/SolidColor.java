package org.afree.graphics;

/** Stand-in for AFreeChart's SolidColor: one ARGB colour. */
public class SolidColor implements PaintType {
    private final int color;

    public SolidColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
