package org.afree.graphics;

/** Stand-in for AFreeChart's PaintType: how a chart part is painted; the stand-in knows solid colours. */
public interface PaintType {
    int getColor();
}
