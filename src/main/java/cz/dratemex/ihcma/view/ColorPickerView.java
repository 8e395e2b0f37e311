/*
 * Draws a circular color picker over a background bitmap, with a draggable slider and a ring of 18
 * preset color circles, and reports colors through OnColorChangedListener. Touches set the slider
 * position and a selected preset, and update lastColor; the ring and the dragged area report
 * through colorChanged, a touch in the center reports -1, and lifting the finger reports lastColor
 * through colorSend. setColor runs the other way: it finds the background pixel nearest a given
 * color and moves the slider or selects a preset without notifying. All drawing and hit tests use
 * offsets from CENTER_X/CENTER_Y, which depend on the background bitmap size.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ResourceManager;

public class ColorPickerView extends View {

    /**
     * Pixel sizes converted from dp in the constructor; static, so they are shared by every
     * instance and hold the values from the last one constructed.
     */
    private static int CENTER_RADIUS;
    private static int OUTER_RADIUS;
    private static int SMALL_BMP_RADIUS;
    private static int SMALL_TOUCH_RADIUS;
    private static int CENTER_X;
    private static int CENTER_Y;
    private Paint mSmallInline, mSmallPaint, mSmallOutline, mSmallOutlineOn;
    private OnColorChangedListener mListener;
    private final Bitmap posuvnik;
    /**
     * Slider offset from the center in pixels; -1 on both axes means no slider is drawn yet, and
     * being static it is shared across instances.
     */
    private static float posuvnikX = -1;
    private static float posuvnikY = -1;
    private final Bitmap bacgkround;
    /**
     * Centers of the preset circles relative to the view center, used only for hit testing; onDraw
     * computes the same points again.
     */
    private Point[] mSmallCenter = new Point[18];
    /**
     * Index into smallColors of the highlighted preset circle, or -1 when none is selected.
     */
    private int mSelectedSmall = -1;
    /**
     * Color last reported through colorChanged, resent by colorSend when the finger lifts.
     */
    private int lastColor;

    /**
     * One ARGB color per preset circle, matched to mSmallCenter and to the draw loop by index.
     */
    private final int smallColors[];

    public interface OnColorChangedListener {
        void colorSend(int color);

        void colorChanged(int color);
    }

    public ColorPickerView(Context ctx, AttributeSet as) {
        super(ctx, as);

        OUTER_RADIUS = ResourceManager.convertDpToPixel(95, ctx);
        SMALL_BMP_RADIUS = ResourceManager.convertDpToPixel(115, ctx);
        CENTER_RADIUS = ResourceManager.convertDpToPixel(26, ctx);
        SMALL_TOUCH_RADIUS = ResourceManager.convertDpToPixel(15, ctx);

        smallColors = new int[]{0xff96ff05, 0xff00ff03, 0xff0aff50, 0xff0aff91,
                0xff05ffd2, 0xff0adcff, 0xff0aa0ff, 0xff0a50ff, 0xff1e0aff,
                0xff6e0aff, 0xffaf05ff, 0xffff05ff, 0xffff0a78, 0xffff0a1e,
                0xfffe5000, 0xffff7709, 0xffffbb06, 0xffffff06};
        mSmallOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallOutline.setStyle(Paint.Style.STROKE);
        mSmallOutline.setColor(Color.parseColor("#d8d9da"));
        mSmallOutline.setStrokeWidth(2);
        mSmallOutlineOn = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallOutlineOn.setStyle(Paint.Style.STROKE);
        mSmallOutlineOn.setColor(Color.WHITE);
        mSmallOutlineOn.setStrokeWidth(3.5f);
        mSmallInline = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallInline.setStyle(Paint.Style.FILL);
        mSmallInline.setColor(Color.parseColor("#242429"));
        mSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallPaint.setStyle(Paint.Style.FILL);
        // Both bitmaps must be decoded before CENTER_X/CENTER_Y, which depend on the background
        // size.
        posuvnik = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.posuvnik_rgb);
        bacgkround = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.kruh_dialog);

        // The center sits 1.328dp up and left of the bitmap midpoint, so a 300px-wide bitmap at
        // density 2 gives CENTER_X = 150 - 3 = 147.
        CENTER_X = (bacgkround.getWidth() / 2)
                - ResourceManager.convertDpToPixel(1.328f, ctx);
        CENTER_Y = (bacgkround.getHeight() / 2)
                - ResourceManager.convertDpToPixel(1.328f, ctx);

        // Places the 18 presets 20 degrees apart on a circle of SMALL_BMP_RADIUS; i=0 lies to the
        // right of center, and since canvas y grows downward, i=4 (80 degrees) lies almost
        // straight below.
        int angle = 0;
        for (int i = 0; i < 18; i++) {
            double U = (angle * Math.PI) / 180;
            float x0 = (float) Math.cos(U) * SMALL_BMP_RADIUS;
            float y0 = (float) Math.sin(U) * SMALL_BMP_RADIUS;
            mSmallCenter[i] = new Point(x0, y0);
            angle += 20;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The background is drawn unshifted, then the canvas is translated so the slider and
        // circles can be drawn at center-relative offsets.
        canvas.drawBitmap(bacgkround, 0, 0, null);
        canvas.translate(CENTER_X, CENTER_Y);

        if (posuvnikX != -1 && posuvnikY != -1) {
            // Centers the slider bitmap on its offset by subtracting half its width and height.
            canvas.drawBitmap(posuvnik, (posuvnikX - posuvnik.getWidth() / 2),
                    posuvnikY - posuvnik.getHeight() / 2, null);
        }

        float x0;
        float y0;
        double U;
        int angle = 0;
        for (int i = 0; i < 18; i++) {
            U = (angle * Math.PI) / 180;
            x0 = (float) Math.cos(U) * SMALL_BMP_RADIUS;
            y0 = (float) Math.sin(U) * SMALL_BMP_RADIUS;
            mSmallPaint.setColor(smallColors[i]);

            // Each preset is drawn as three layers: a dark disc of 9.96dp, an outline (thicker and
            // white when selected), then the color disc of 6.64dp on top.
            canvas.drawCircle(x0, y0,
                    ResourceManager.convertDpToPixel(9.96f, this.getContext()),
                    mSmallInline);
            if (i == mSelectedSmall) {
                canvas.drawCircle(
                        x0,
                        y0,
                        ResourceManager.convertDpToPixel(9.96f,
                                this.getContext()), mSmallOutlineOn);

            } else {
                canvas.drawCircle(
                        x0,
                        y0,
                        ResourceManager.convertDpToPixel(9.96f,
                                this.getContext()), mSmallOutline);

            }
            canvas.drawCircle(x0, y0,
                    ResourceManager.convertDpToPixel(6.64f, this.getContext()),
                    mSmallPaint);
            angle += 20;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs; the size is twice the center offset, slightly smaller than
        // the background bitmap.
        setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
    }

    public void setOnColorChangeListner(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Reads every background pixel and picks the one closest to c by Euclidean RGB distance; alpha
     * is ignored and the first pixel found wins ties.
     */
    public void setColor(int c) {
        int[] pixels = new int[bacgkround.getWidth() * bacgkround.getHeight()];
        bacgkround.getPixels(pixels, 0, bacgkround.getWidth(), 0, 0,
                bacgkround.getWidth(), bacgkround.getHeight());

        int red = Color.red(c);
        int green = Color.green(c);
        int blue = Color.blue(c);

        // Gray 100,100,100 and white both move the slider to the center, which matches
        // moveToCenter reporting -1, the int value of opaque white.
        if (red == 100 && green == 100 && blue == 100) {
            notifyColor(CENTER_X, CENTER_Y, false);
            return;
        }

        if (red == 255 && green == 255 && blue == 255) {
            notifyColor(CENTER_X, CENTER_Y, false);
            return;
        }

        double dMin = Double.MAX_VALUE;
        int xMin = 0, yMin = 0;
        final int h = bacgkround.getHeight();
        final int w = bacgkround.getWidth();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pos = x + y * w;
                double d = Math.sqrt((Color.red(pixels[pos]) - Color.red(c))
                        * (Color.red(pixels[pos]) - Color.red(c))
                        + (Color.blue(pixels[pos]) - Color.blue(c))
                        * (Color.blue(pixels[pos]) - Color.blue(c))
                        + (Color.green(pixels[pos]) - Color.green(c))
                        * (Color.green(pixels[pos]) - Color.green(c)));
                if (dMin > d) {
                    dMin = d;
                    xMin = x;
                    yMin = y;
                }
            }
        }
        // Offset of the best pixel from the center, used to choose between the ring and the inner
        // area.
        int t1 = (xMin - CENTER_X);
        int t2 = (yMin - CENTER_Y);

        // Same ring threshold as inSmall in onTouchEvent: outer radius minus half the slider width
        // plus 5.312dp.
        boolean b = Math.sqrt(t1 * t1 + t2 * t2) >= OUTER_RADIUS
                - posuvnik.getWidth()
                / 2
                + ResourceManager.convertDpToPixel(5.312f, this.getContext());

        if (b) {

            double div = Math.sqrt((Math.pow(t1, 2) + Math.pow(t2, 2)));
            // Keeps the direction of the match but pulls it to radius OUTER_RADIUS minus 13.28dp;
            // for example t1=30, t2=40 gives div 50, so the slider lands at 0.6 and 0.8 of that
            // radius.
            posuvnikX = (float) (((OUTER_RADIUS - ResourceManager
                    .convertDpToPixel(13.28f, this.getContext())) * t1) / div);
            posuvnikY = (float) (((OUTER_RADIUS - ResourceManager
                    .convertDpToPixel(13.28f, this.getContext())) * t2) / div);

            // A preset is highlighted only when its ARGB value equals c exactly; otherwise the
            // previous selection stays.
            for (int i = 0; i < smallColors.length; i++) {
                if (smallColors[i] == c)
                    mSelectedSmall = i;
            }
            invalidate();
        } else {
            posuvnikX = t1;
            posuvnikY = t2;
            mSelectedSmall = -1;
            invalidate();
        }
    }

    /**
     * x and y are view coordinates; the pixel is read from the background at those coordinates,
     * and the listener is called only when notify is true.
     */
    private void notifyColor(float x, float y, boolean notify) {
        posuvnikX = x - CENTER_X;
        posuvnikY = y - CENTER_Y;
        mSelectedSmall = -1;
        if (notify) {
            lastColor = bacgkround.getPixel((int) x, (int) y);
            mListener.colorChanged(lastColor);
        }
        invalidate();
    }

    /**
     * Every circle within SMALL_TOUCH_RADIUS selects and reports its color, so where touch areas
     * overlap the highest index wins; a miss keeps the current selection.
     */
    private void checkSmallTouchEvent(MotionEvent ev, float x, float y) {
        int i = 0;
        for (Point p : mSmallCenter) {
            float dx = x - p.x;
            float dy = y - p.y;
            double distance = Math.sqrt(dx * dx + dy * dy);

            if (distance <= SMALL_TOUCH_RADIUS) {
                mSelectedSmall = i;
                lastColor = smallColors[mSelectedSmall];
                mListener.colorChanged(lastColor);
            }
            i++;
        }
        invalidate();
    }

    /**
     * Reports -1, which as an ARGB int is opaque white.
     */
    private void moveToCenter() {
        posuvnikX = 0;
        posuvnikY = 0;
        lastColor = -1;
        mListener.colorChanged(lastColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Converts the touch to center-relative coordinates for the radius tests; notifyColor
        // still receives raw coordinates.
        float x = ev.getX() - CENTER_X;
        float y = ev.getY() - CENTER_Y;
        // The center disc is widened by half the slider width less 5.312dp, and the ring starts at
        // the outer radius less half the slider width plus 5.312dp; touches between the two pick
        // from the background bitmap.
        boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS
                + posuvnik.getWidth()
                / 2
                - ResourceManager.convertDpToPixel(5.312f, this.getContext());

        boolean inSmall = Math.sqrt(x * x + y * y) >= OUTER_RADIUS
                - posuvnik.getWidth()
                / 2
                + ResourceManager.convertDpToPixel(5.312f, this.getContext());

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (inCenter) {
                    moveToCenter();
                } else if (inSmall) {
                    checkSmallTouchEvent(ev, x, y);

                } else {
                    notifyColor(ev.getX(), ev.getY(), true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (inCenter) {
                    moveToCenter();
                } else if (inSmall) {
                    checkSmallTouchEvent(ev, x, y);
                } else {
                    notifyColor(ev.getX(), ev.getY(), true);
                }

                break;
            case MotionEvent.ACTION_UP:
                // A lift inside the ring sends only when it lands on a preset circle; a lift
                // anywhere else always sends lastColor.
                if (!inCenter && inSmall) {
                    for (Point p : mSmallCenter) {
                        float dx = x - p.x;
                        float dy = y - p.y;
                        double distance = Math.sqrt(dx * dx + dy * dy);

                        if (distance <= SMALL_TOUCH_RADIUS) {
                            mListener.colorSend(lastColor);
                            break;
                        }

                    }
                } else
                    mListener.colorSend(lastColor);
                break;
        }

        // Always consumes the event so the view keeps receiving MOVE and UP after DOWN.
        return true;
    }

    private class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
