/*
 * Draws a circular slider and turns touches on it into a progress value from 0 to mMax.
 * onSizeChanged fixes the arc's square bounds, which onDraw and the touch code both read, and
 * arcStart turns the arc's start into the canvas angle both of them use. onDraw paints the full
 * arc, then the progress part over it, then the knob bitmap at the progress end. A touch becomes
 * an angle around the centre and then a progress; onProgressRefresh clamps it, tells the listener
 * and redraws. A drag reaches the listener as start tracking, one change for each down or move,
 * then stop tracking on up or cancel.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dratemex.ihcma.R;

/**
 * Arc slider for the white balance, 0..mMax along an arc. Angles are in degrees, clockwise from
 * 12 o'clock: the arc begins at mStartAngle turned by mRotation and runs mSweepAngle, so start 0,
 * sweep 270 and rotation 225 go from lower left over the top to lower right.
 */
public class WhitePickerView extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(WhitePickerView seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(WhitePickerView seekArc);

        void onStopTrackingTouch(WhitePickerView seekArc);
    }

    private int mStartAngle = 0;
    private int mSweepAngle = 360;
    private int mRotation = 0;
    /**
     * When false, a press closer to the centre than half the arc's radius is refused and the
     * gesture is dropped.
     */
    private boolean mTouchInside = true;
    private boolean mRoundedEdges;
    private int mMax = 100;
    private int mProgress;
    private Paint mArcPaint;
    private Paint mProgressPaint;
    /**
     * Decoded once; its larger side also sets how far the arc is inset from the view edges.
     */
    private final Bitmap posuvnik;
    private final RectF mArcRect = new RectF();
    private OnSeekArcChangeListener mListener;

    public WhitePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        // The progress paint starts as a copy of the arc paint's anti-alias flag and stroke style,
        // but they are separate objects afterwards; onDraw sets both caps on every frame.
        mProgressPaint = new Paint(mArcPaint);
        posuvnik = BitmapFactory.decodeResource(getResources(), R.drawable.posuvnik_rgb);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The knob must fit inside the view at every point of the arc.
        float radius = Math.min(w, h) / 2f - Math.max(posuvnik.getWidth(), posuvnik.getHeight()) / 2f;
        mArcRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    /** Start of the arc in canvas degrees (clockwise from 3 o'clock). */
    private float arcStart() {
        // Example: start 0 and rotation 225 give 135, which on the y-down canvas points to the
        // lower left.
        return mStartAngle + mRotation - 90;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint.Cap cap = mRoundedEdges ? Paint.Cap.ROUND : Paint.Cap.BUTT;
        mArcPaint.setStrokeCap(cap);
        mProgressPaint.setStrokeCap(cap);
        // Example: sweep 270, progress 50 and max 100 give a 135 degree progress arc; a max of 0
        // draws none instead of dividing by zero.
        float progressSweep = mMax > 0 ? (float) mSweepAngle * mProgress / mMax : 0;
        canvas.drawArc(mArcRect, arcStart(), mSweepAngle, false, mArcPaint);
        canvas.drawArc(mArcRect, arcStart(), progressSweep, false, mProgressPaint);
        double angle = Math.toRadians(arcStart() + progressSweep);
        float x = mArcRect.centerX() + (float) Math.cos(angle) * mArcRect.width() / 2;
        // Canvas angles grow clockwise because y points down, so the cosine and sine of the same
        // angle put the knob centre on the arc at the end of the progress sweep.
        float y = mArcRect.centerY() + (float) Math.sin(angle) * mArcRect.height() / 2;
        canvas.drawBitmap(posuvnik, x - posuvnik.getWidth() / 2f, y - posuvnik.getHeight() / 2f, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dx = event.getX() - mArcRect.centerX();
                float dy = event.getY() - mArcRect.centerY();
                // Without touch inside, only a touch near the arc, not in its middle, starts a drag.
                if (!mTouchInside && Math.hypot(dx, dy) < mArcRect.width() / 4) {
                    return false;
                }
                if (mListener != null) mListener.onStartTrackingTouch(this);
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
        }
        // Each handled event returns true, so the rest of the gesture keeps coming to this view;
        // the early false on a refused press drops the whole gesture.
        return true;
    }

    private void updateOnTouch(MotionEvent event) {
        // atan2 in view coordinates gives the canvas angle of the touch; subtracting arcStart
        // gives how far along the arc the touch lies.
        double angle = Math.toDegrees(Math.atan2(event.getY() - mArcRect.centerY(),
                event.getX() - mArcRect.centerX())) - arcStart();
        // Java's % keeps the dividend's sign, so -30 becomes 330 only after adding 360 and taking
        // the remainder again.
        angle = ((angle % 360) + 360) % 360;
        // A touch in the gap of the arc goes to the nearer end.
        if (angle > mSweepAngle) {
            // Example with sweep 270: the gap is 270..360 with its midpoint at 315, so 300 snaps
            // to 270 (mMax) and 330 snaps to 0.
            angle = angle > mSweepAngle + (360 - mSweepAngle) / 2.0 ? 0 : mSweepAngle;
        }
        // Example: 135 degrees of a 270 sweep with max 100 gives progress 50.
        onProgressRefresh((int) Math.round(angle * mMax / mSweepAngle), true);
    }

    private void onProgressRefresh(int progress, boolean fromUser) {
        // The listener is told on every call, even when the clamped value has not changed.
        mProgress = Math.max(0, Math.min(mMax, progress));
        if (mListener != null) mListener.onProgressChanged(this, mProgress, fromUser);
        invalidate();
    }

    public void setProgress(int progress) {
        // Passes fromUser false, so listeners can tell changes made by code from drags.
        onProgressRefresh(progress, false);
    }

    public int getmProgress() {
        return mProgress;
    }

    public void setStartAngle(int startAngle) {
        mStartAngle = startAngle;
        invalidate();
    }

    public void setSweepAngle(int sweepAngle) {
        mSweepAngle = sweepAngle;
        invalidate();
    }

    public void setArcRotation(int rotation) {
        mRotation = rotation;
        invalidate();
    }

    public void setTouchInSide(boolean touchInside) {
        mTouchInside = touchInside;
    }

    public void setmArcPaint(Paint arcPaint) {
        mArcPaint = arcPaint;
        invalidate();
    }

    public void setmProgressPaint(Paint progressPaint) {
        mProgressPaint = progressPaint;
        invalidate();
    }

    public void setmMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setRoundedEdges(boolean roundedEdges) {
        mRoundedEdges = roundedEdges;
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }
}
