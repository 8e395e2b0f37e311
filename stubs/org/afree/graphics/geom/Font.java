package org.afree.graphics.geom;

import android.graphics.Paint;
import android.graphics.Typeface;

/** Stand-in for AFreeChart's Font: a typeface, style and size that text paints take. */
public class Font {
    private final Typeface typeface;
    private final int size;

    public Font(Typeface typeface, int style, int size) {
        this.typeface = Typeface.create(typeface, style);
        this.size = size;
    }

    public void applyTo(Paint paint) {
        paint.setTypeface(typeface);
        paint.setTextSize(size);
    }
}
