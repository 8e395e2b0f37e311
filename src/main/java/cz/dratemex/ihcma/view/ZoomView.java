package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that fits its bitmap into the view and lets it be zoomed (1x to MAX_ZOOM of the fitted
 * size) and moved. The base matrix fits the bitmap; the supp matrix holds the user's zoom and pan.
 */
public class ZoomView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float ZOOM_STEP = 1.25f;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    /**
     * Scratch buffer reused by getScale.
     */
    private final float[] mValues = new float[9];
    private Bitmap mBitmap;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap fitted to the view; resetSupp drops the zoom and pan of the one before.
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        // With resetSupp false the old zoom and pan stay and are only re-centred on the new fit.
        fitBase();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size refits the bitmap and keeps the user's zoom.
        fitBase();
    }

    private void fitBase() {
        mBaseMatrix.reset();
        // With no bitmap or no size yet the base stays identity; onSizeChanged fits it later.
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // A 1000x500 bitmap in a 400x400 view scales by 0.4 to 400x200 and is moved down by
            // 100.
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2f,
                    (getHeight() - mBitmap.getHeight() * scale) / 2f);
        }
        center(true, true);
    }

    private void applyMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // Supp applies after base, so zoom and pan act in view coordinates.
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
    }

    public float getScale() {
        mSuppMatrix.getValues(mValues);
        // Supp holds only uniform scale and translation, so its x scale is the zoom.
        return mValues[Matrix.MSCALE_X];
    }

    public void zoomTo(float scale) {
        zoomToPoint(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Zooms keeping the view point (pointX, pointY) in place, within 1x to MAX_ZOOM.
     */
    public void zoomToPoint(float scale, float pointX, float pointY) {
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        // postScale multiplies, so the factor is the target over the current zoom: from 2 to 3 it
        // is 1.5.
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, pointX, pointY);
        // Zooming about a point can pull an edge into the view; center moves it back.
        center(true, true);
    }

    public void zoomIn() {
        zoomTo(getScale() * ZOOM_STEP);
    }

    public void zoomOut() {
        zoomTo(getScale() / ZOOM_STEP);
    }

    public void postTranslate(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /**
     * Moves the image back into view on the given axes: a side smaller than the view is centred,
     * a larger one may not leave a gap at either edge.
     */
    public void center(boolean horizontal, boolean vertical) {
        float dx = 0, dy = 0;
        if (mBitmap != null) {
            RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mBaseMatrix.mapRect(rect);
            mSuppMatrix.mapRect(rect);
            if (horizontal) dx = offset(rect.left, rect.right, getWidth());
            if (vertical) dy = offset(rect.top, rect.bottom, getHeight());
        }
        // Applies the matrix even when there is nothing to move.
        postTranslate(dx, dy);
    }

    private static float offset(float start, float end, int size) {
        // Smaller than the view: shift it so the margins on both sides are equal.
        if (end - start < size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
