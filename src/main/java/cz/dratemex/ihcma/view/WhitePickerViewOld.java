/*
 * A circular white-temperature picker view that draws a background bitmap, a center disc in the
 * chosen color, a draggable slider bitmap and sixteen preset swatches on an arc, and turns touches
 * into colors sampled from the background's pixels. Touches are sorted by distance from the
 * center: the outer ring hits swatches, a wedge below the center is ignored, and the band between
 * center disc and ring moves the slider through notifyColor. Slider progress 0–100 maps to a
 * Kelvin label between 2700 and 6500. setWhite places the slider from a progress value using the
 * path precomputed by fillValues. Several layout values and the slider position are static, so all
 * instances share them.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ResourceManager;

import java.text.DecimalFormat;

public class WhitePickerViewOld extends View {
    /**
     * Static and rewritten by each constructor call, so the most recently built instance sets the
     * geometry every instance measures, draws and hit-tests with. CENTER_X/Y are pixel coordinates
     * in the view and in the background bitmap.
     */
    private static int CENTER_X;
    private static int CENTER_Y;
    private static int OUTER_RADIUS;
    private static int CENTER_RADIUS;
    private static int SMALL_TOUCH_RADIUS;
    private static int SMALL_BMP_RADIUS;
    private OnWhiteChangedListener mListener;
    private Paint mSmallOutline;
    private Paint mSmallOutlineOn;
    private Paint mSmallInline;
    private Paint mSmallPaint;
    private Paint mSelectedColor;
    private final Bitmap posuvnik;
    private final Bitmap bacgkround;
    private final int[] smallColors;
    /**
     * Swatch centers relative to the view center, computed once in the constructor with the same
     * angles onDraw uses, so hit tests line up with what is drawn.
     */
    private Point[] mSmallCenter = new Point[16];
    private int mSelectedSmall = -1;
    /**
     * Slider offset from the view center in pixels; -1 in both means not yet placed, and onDraw
     * then skips the slider bitmap. Being static, the position is shared across instances.
     */
    private static float posuvnikX = -1;
    private static float posuvnikY = -1;

    /**
     * Slider positions along the track as pixel offsets from the center, filled by fillValues and
     * indexed by setWhite; they are not scaled by screen density.
     */
    public int[] valuesX = new int[280];
    public int[] valuesY = new int[280];

    public int lastColor;
    private boolean enabled = true;


    public WhitePickerViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);

        fillValues();



        // Radii are converted from dp so touch zones and the swatch arc scale with density.
        OUTER_RADIUS = ResourceManager.convertDpToPixel(95,context);
        SMALL_BMP_RADIUS = ResourceManager.convertDpToPixel(115,context);
        CENTER_RADIUS = ResourceManager.convertDpToPixel(26,context);
        SMALL_TOUCH_RADIUS = ResourceManager.convertDpToPixel(15,context);

        // One preset per swatch in arc order: index 0 sits at 135 degrees and each following one
        // 18 degrees further.
        smallColors  = new int[]{
                0xfff4953a,
                0xfff9bc37,
                0xfffddc35,
                0xfffff141,
                0xfffff683,
                0xfffff9b5,
                0xfffffdde,
                0xfffffff9,
                0xffffffff,
                0xfffafdfe,
                0xfff4fbfd,
                0xffe9f6fd,
                0xffd7f0fb,
                0xffc2e8f9,
                0xffa9def5,
                0xff87d2f2
        };

        mSmallOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallOutline.setStyle(Paint.Style.STROKE);
        mSmallOutline.setColor(Color.parseColor("#d8d9da"));
        mSmallOutline.setStrokeWidth(0);

        mSmallOutlineOn = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallOutlineOn.setStyle(Paint.Style.STROKE);
        mSmallOutlineOn.setColor(Color.WHITE);
        mSmallOutlineOn.setStrokeWidth(0);

        mSmallInline = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallInline.setStyle(Paint.Style.FILL);
        mSmallInline.setColor(Color.parseColor("#242429"));

        mSmallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSmallPaint.setStyle(Paint.Style.FILL);

        mSelectedColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSelectedColor.setStyle(Paint.Style.FILL);
        mSelectedColor.setColor(Color.BLACK);

        posuvnik = BitmapFactory.decodeResource(getResources(), R.drawable.posuvnik_rgb);

        bacgkround = BitmapFactory.decodeResource(getResources(), R.drawable.kruh_dialog_bila);
        // The center is half the background bitmap minus a small dp offset, and onMeasure sizes
        // the view from it, so the view is slightly smaller than the bitmap.
        CENTER_X = bacgkround.getWidth()/2 - ResourceManager.convertDpToPixel(1.328f,context);
        CENTER_Y = bacgkround.getHeight()/2 - ResourceManager.convertDpToPixel(1.328f,context);


        posTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        posTextPaint.setColor(Color.parseColor("#575757"));
        // Text size here is raw pixels, not dp.
        posTextPaint.setTextSize(30);


        // Sixteen steps of 18 degrees from 135 end at 405, that is 45 degrees; since screen y
        // grows downward, this runs from lower left over the top to lower right and leaves a
        // 90-degree gap at the bottom.
        int angle = 135;
        for (int i = 0; i < 16; i++) {
            double radians = angle * Math.PI / (float) 180;
            float x = (float) Math.cos(radians) * SMALL_BMP_RADIUS;
            float y = (float) Math.sin(radians) * SMALL_BMP_RADIUS;
            mSmallCenter[i] = new Point(x, y);
            angle += 18;
        }

        float r = ResourceManager.convertDpToPixel(-83.5f,getContext());
        float t = ResourceManager.convertDpToPixel(-55,getContext());
        float l = ResourceManager.convertDpToPixel(85,getContext());
        float b = ResourceManager.convertDpToPixel(98,getContext());

        triangle = new RectF(r,t,l,b);

        startAngle = 48;
        endAngle = 83;
    }

    private RectF triangle;

    private int startAngle;
    private int endAngle;

    @Override
    protected void onDraw(Canvas canvas) {



        // The background is drawn before translating, at the view origin; everything after is
        // drawn relative to the center.
        canvas.drawBitmap(bacgkround, 0, 0, null);
        canvas.translate(CENTER_X, CENTER_Y);

        canvas.drawCircle(
                ResourceManager.convertDpToPixel(-0.33f,getContext()),
                ResourceManager.convertDpToPixel(-1f,getContext()),
                ResourceManager.convertDpToPixel(24f,getContext()),
                mSelectedColor
        );

        // Each draw resets the center radius to 24 dp, so after the first draw the touch test's
        // center disc uses 24 dp rather than the constructor's 26 dp.
        CENTER_RADIUS = ResourceManager.convertDpToPixel(24,getContext());

        // The bitmap is centered on the slider offset by subtracting half its size.
        if (posuvnikX != -1 && posuvnikY != -1) {
            canvas.drawBitmap(posuvnik, posuvnikX - posuvnik.getWidth()/2, posuvnikY-posuvnik.getHeight()/2, null);
        }

        int angle = 135;
        int colorIdx = 0;
        for (int i = 0; i < 16; i++) {
            double radians = angle * Math.PI / (float) 180;
            float x = (float) Math.cos(radians) * SMALL_BMP_RADIUS;
            float y = (float) Math.sin(radians) * SMALL_BMP_RADIUS;

            mSmallPaint.setColor(smallColors[colorIdx]);
            colorIdx++;

            int WHITE = 0xffffff;
            int RED = 0xff0000;
            int GREEN = 0x00ff00;
            int BLUE = 0x0000ff;

            // Each swatch is a dark 8.96 dp disc with a thin outline, then a 6.64 dp dot of its
            // color on top; later circles cover earlier ones, so the order matters.
            canvas.drawCircle(x, y, ResourceManager.convertDpToPixel(8.960f,getContext()), mSmallInline);
            canvas.drawCircle(x, y, ResourceManager.convertDpToPixel(8.960f,getContext()), mSmallOutline);

            // Masking with 0xffffff drops alpha, so the extra 11.96 dp ring is drawn only when the
            // swatch's RGB is exactly pure red, green or blue.
            int col = smallColors[colorIdx-1] & WHITE;

            if (
                    col == RED ||
                    col == GREEN ||
                    col == BLUE
            ){
                canvas.drawCircle(x, y, ResourceManager.convertDpToPixel(11.960f,getContext()), mSmallOutline);

            }

            canvas.drawCircle(x, y, ResourceManager.convertDpToPixel(6.640f,getContext()), mSmallPaint);
            angle += 18;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size ignores the measure specs and always equals twice the center coordinates.
        setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
    }

    public void setOnWhiteChangeListner(OnWhiteChangedListener listner) {
        mListener = listner;
    }

    /**
     * whiteChanged fires on each color pick, smallWhiteChanged with true when a swatch is hit, and
     * whiteProgressChanged with progress and slider offset only when a drag ends.
     */
    public interface OnWhiteChangedListener {
        void whiteChanged(int color);
        void whiteSend(int color);
        void smallWhiteChanged(int position, boolean selected);
        void whiteProgressChanged(int brightness, int x, int y);
    }

    public void setColor(int color) {
        // Copies every background pixel so the search can scan them, width times height ints per
        // call.
        int[] pixels = new int[bacgkround.getWidth() * bacgkround.getHeight()];
        bacgkround.getPixels(pixels, 0, bacgkround.getWidth(), 0, 0, bacgkround.getWidth(), bacgkround.getHeight());
        int red, green, blue;
        double delta;
        double min = Double.MAX_VALUE;
        int x = 0, y = 0;
        if (color == Color.WHITE) {
            // White sits at the view center, so the slider is placed there directly.
            posuvnikX = 0;
            posuvnikY = 0;
            mSelectedSmall = -1;
            invalidate();
            return;
        }

        int h = bacgkround.getHeight();
        int w = bacgkround.getWidth();

        // find the background pixel closest to the requested color
        for (int i = 0; i < h; i++)
            for (int j = 0; j < w; j++) {
                // Distance is Euclidean in RGB, ignoring alpha; with the strict comparison the
                // first pixel in row-major order wins ties.
                int pixel = pixels[i * w + j];
                red = Color.red(pixel) - Color.red(color);
                blue = Color.blue(pixel) - Color.blue(color);
                green = Color.green(pixel) - Color.green(color);
                delta = Math.sqrt(red * red + blue * blue + green * green);
                if (min > delta) {
                    min = delta;
                    x = j;
                    y = i;
                }

            }

        // The match's pixel coordinates are turned into distance from the center to decide whether
        // it lies in the swatch ring.
        double distance = Math.sqrt((x - CENTER_X) * (x - CENTER_X) + (y - CENTER_Y) * (y - CENTER_Y));
        boolean bool2 = distance >= OUTER_RADIUS - posuvnik.getWidth()/2 + ResourceManager.convertDpToPixel(5.312f,getContext());

        if (bool2) {
            double test = Math.pow(x - CENTER_X, 2);
            double test2 = Math.pow(y - CENTER_Y, 2);
            double result = Math.sqrt(test + test2);
            // A match in the ring is pulled inward along the same ray to radius OUTER_RADIUS minus
            // 13.28 dp; for example offset (60, 80) at distance 100 with a target radius of 70
            // becomes (42, 56).
            posuvnikX = (float) ((x - CENTER_X) * (OUTER_RADIUS - ResourceManager.convertDpToPixel(13.28f,getContext())) / result);
            posuvnikY = (float) ((y - CENTER_Y) * (OUTER_RADIUS - ResourceManager.convertDpToPixel(13.28f,getContext())) / result);
            // Marks the swatch whose color equals the request exactly; with no match the previous
            // selection stays, with several the last wins.
            for (int i = 0; i < smallColors.length; i++) {
                if (smallColors[i] == color) {
                    mSelectedSmall = i;
                }
            }
            invalidate();
        } else {
            // Inside the ring the slider sits directly on the matched pixel. setColor leaves
            // lastColor and the center disc unchanged.
            posuvnikX = x - CENTER_X;
            posuvnikY = y - CENTER_Y;
            mSelectedSmall = -1;
            invalidate();
        }
    }

    /**
     * Stays 0 until setWhite or notifyColor runs.
     */
    public int kelvin;

    public void setWhite(int progress, int x, int y, boolean editingSeekBar) {

        // Progress maps linearly at 38 K per step: 0 gives 2700 and 100 gives 6500; the clamps
        // cover progress outside 0–100.
        kelvin = 2700+progress*38;
        if (kelvin>6500){
            kelvin = 6500;
        }
        if (kelvin<2700){
            kelvin = 2700;
        }
        // kelvin/100 is integer division, so the value is truncated to hundreds before rounding;
        // progress 35 gives 4030 and then 4000.
        kelvin = Math.round(kelvin/100)*100;

        pos = String.valueOf(kelvin)+" K";

        int degree ;



        // Progress 75 and above is folded as 200 minus progress, so 80 becomes 120.
        if (progress >= 75){
            degree = progress;
            degree = (100 - degree)+100;
        }else{
            degree = progress;
        }

        // Dividing by 100/280 multiplies by 2.8, so degree 50 gives index 140; negative degrees
        // count as 0.
        double valueIndex = (degree < 0 ? 0 : degree) / valuePerDegree();

        // nastaveni posuvniku
        if ((x == -1 && y == -1) || editingSeekBar) {
            // Clamping to 1–280 keeps index minus one inside the 280-entry arrays; progress 80
            // gives 336, clamped to 280, which reads entry 279.
            if (valueIndex > 280) {
                valueIndex = 280;
            }
            if (valueIndex<1){
                valueIndex = 1;
            }

            // The index is truncated to pick an entry. The slider only moves here when both
            // coordinates are -1 or the seek bar is being edited; otherwise only the label
            // updates.
            posuvnikX = valuesX[(int) valueIndex-1];
            posuvnikY = valuesY[(int) valueIndex-1];



            // Adding the center turns the offset back into bitmap pixels; getPixel needs the point
            // inside the bitmap or it throws.
            int lastX = (int) posuvnikX + CENTER_X;
            int lastY = (int) posuvnikY + CENTER_Y;

            lastColor = bacgkround.getPixel(lastX, lastY);
            mSelectedColor.setColor(lastColor);

        }

        invalidate();
    }

    private void notifyColor(float x, float y, boolean end) {
        // Raw view coordinates arrive here, not center-relative ones. atan2 gets dx as its first
        // argument, and the result is shifted by 90 degrees, then by -215, and wrapped into 0–360.
        double angle = Math.toDegrees(Math.atan2(x - CENTER_X, y - CENTER_Y) +  Math.PI/2 - Math.toRadians(0));
        angle = angle - 215;
        if (angle < 0){
            angle += 360;
        }

        // Only the bands (0, 185) and (285, 360) move the slider; any other angle returns with no
        // change.
        boolean boolean1 = angle < 185 && angle > 0;
        boolean boolean2 = angle < 360 && angle > 285;

        if (!(boolean1 || boolean2)){
            return;
        }

        posuvnikX = x - CENTER_X;
        posuvnikY = y - CENTER_Y;
        mSelectedSmall = -1;

        // The background is drawn at the view origin, so the raw touch point indexes the bitmap
        // directly. A listener must be registered before touches reach this line.
        lastColor = bacgkround.getPixel((int) x, (int) y);
        mSelectedColor.setColor(lastColor);
        mListener.whiteChanged(lastColor);

        // Angle times 100/280 gives a raw value; angle 100 gives 36.
        int progress = (int) Math.round( valuePerDegree()*angle);

        // In the first band progress falls as the angle grows: 36 becomes 34, angle 0 gives 70 and
        // angle 185 gives 4.
        if (boolean1){
            progress = 70-progress;
        }

        // In the second band progress is 195 minus the raw value: angle 300 gives 107 and then 88,
        // angle 285 gives 93, angle 360 gives 66.
        if (boolean2){
            progress -= 100;
            progress = 25-progress+70;
        }

        if (progress > 100){
            progress = 100;
        }


        kelvin = 2700+progress*38;
        if (kelvin>6500){
            kelvin = 6500;
        }
        if (kelvin<2700){
            kelvin = 2700;
        }
        kelvin = Math.round(kelvin/100)*100;

        pos = String.valueOf(kelvin)+" K";

        // The progress callback fires only on release, while whiteChanged above fires on every
        // move.
        if (end) {
            mListener.whiteProgressChanged(progress, (int) posuvnikX, (int) posuvnikY);
        }

        invalidate();
    }

    private void checkSmallTouchEvent(float touchX, float touchY) {
        int smallIdx = 0;
        // Every swatch within SMALL_TOUCH_RADIUS of the center-relative touch is selected in turn,
        // so with overlapping zones the last one wins and the listener is called once per hit.
        for (Point p : mSmallCenter) {
            float dx = touchX - p.x;
            float dy = touchY - p.y;

            if (Math.sqrt(dx * dx + dy * dy) <= SMALL_TOUCH_RADIUS) {
                mSelectedSmall = smallIdx;
                lastColor = smallColors[mSelectedSmall];
                mSelectedColor.setColor(lastColor);
                mListener.whiteChanged(lastColor);
                mListener.smallWhiteChanged(mSelectedSmall, true);
            }
            smallIdx++;
        }
        // Redraws even when no swatch was hit.
        invalidate();
    }

    /**
     * Puts the slider on the center and reports plain white.
     */
    private void moveToCenter(){
        posuvnikX = 0;
        posuvnikY = 0;
        lastColor = Color.WHITE;
        mListener.whiteChanged(lastColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false while disabled refuses the gesture, so its later events are not
        // delivered here.
        if (!enabled){
            return false;
        }

        // Center-relative coordinates drive every zone test below; notifyColor still receives the
        // raw ones.
        float touchX = event.getX() - CENTER_X;
        float touchY = event.getY() - CENTER_Y;
        // A raw-pixel box below the center, combined with touchY minus the absolute touchX above
        // 15, forms a wedge where touches are only logged; (10, 50) falls in it and (100, 50) does
        // not.
        boolean bool3 = touchX>-110 && touchX<110 && touchY>20 && touchY<180;
        boolean boolean1 = touchX>0 && ((touchY-touchX)>15);
        boolean boolean2 = touchX<0 && ((touchY-(touchX*-1))>15);

        double distance = Math.sqrt(touchX * touchX + touchY * touchY);
        // The center disc is widened by half the slider width minus 5.312 dp, and the ring starts
        // at OUTER_RADIUS less half the slider width plus 5.312 dp; the tests run in the order
        // center, ring, wedge.
        boolean bool1 = distance <= CENTER_RADIUS + posuvnik.getWidth()/2 - ResourceManager.convertDpToPixel(5.312f,getContext());
        boolean bool2 = distance >= OUTER_RADIUS - posuvnik.getWidth()/2 + ResourceManager.convertDpToPixel(5.312f,getContext());



        // Down only hit-tests swatches; move and up also drag the slider through notifyColor, and
        // only up reports progress.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (bool1) {
                    Log.e("E","inCenter");
                } else if (bool2) {
                    checkSmallTouchEvent(touchX, touchY);
                }else if (bool3 && (boolean1 || boolean2)){
                    Log.e("E","triangle touch");
                }
                else {
                    Log.e("E","touch");
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (bool1) {
                    Log.e("E","inCenter");
                } else if (bool2) {
                    checkSmallTouchEvent(touchX, touchY);
                }else if (bool3 && (boolean1 || boolean2)){
                    Log.e("E","triangle touch");
                }
                else {
                    notifyColor(event.getX(), event.getY(), false);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (bool1){
                    Log.e("E","inCenter");
                } else if (bool2) {
                    checkSmallTouchEvent(touchX, touchY);
                }else if (bool3 && (boolean1 || boolean2)){
                    Log.e("E","triangle touch");
                }
                else {
                    notifyColor(event.getX(), event.getY(), true);
                }
                break;
            }
        }

        // Consuming each event keeps the rest of the gesture coming to this view.
        return true;
    }

    public int getKelvin(){
        return this.kelvin;
    }


    // precomputes the slider positions along the track
    private void fillValues(){
        int x = 0;
        int y = 0;

        // First leg: 51 points stepping diagonally up-left from (-70, 55) to (-120, 5).
        for (int i=0;i<51;i++){
            x = -70-(i);
            y = 55-(i);
            valuesX[i] = x;
            valuesY[i] = y;
        }

        int startX = x;
        int startY = y;
        // Second leg: 95 points stepping up-right, ending at (-26, -89) for index 145.
        for (int i=51;i<146;i++){
            x = startX+(i-51);
            y = startY-(i-51);
            valuesX[i] = x;
            valuesY[i] = y;
        }

        // x is reset to 0 so the third leg starts at the vertical axis: index 146 is (1, -88).
        if (x<0){

            x = 0;
        }
        startX = x;
        startY = y;
        // Third leg: 89 points stepping down-right, ending at (89, 0) for index 234.
        for (int i=146;i<235;i++){
            x = startX+(i-145);
            y = startY+(i-145);
            valuesX[i] = x;
            valuesY[i] = y;
        }
        if (y<0){
            y = 0;
        }
        // The last 45 points keep x at (int)(89 × 1.35) = 120 and set y to (i − 234 + y) × 1.2
        // truncated, running from 1 to 54.
        for (int i=235;i<280;i++){
            valuesX[i] = (int) (x + x*0.35);
            valuesY[i] = (int) ((i-234+y)*1.2);
        }

        Log.d("X",String.valueOf(valuesX.length));
        Log.d("Y",String.valueOf(valuesY.length));
    }

    private class Point {
        public float x;
        public float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Label text written by setWhite and notifyColor; being static, all instances share it.
     */
    public static String pos = "4000 K";
    public TextPaint posTextPaint;
    public DecimalFormat format = new DecimalFormat("#.000");

    /**
     * 100 progress units over 280 track entries, about 0.357; setWhite divides by it and
     * notifyColor multiplies by it.
     */
    private float valuePerDegree(){
        return 100f / 280f;
    }

    /**
     * Only gates onTouchEvent; setColor and setWhite still move the slider.
     */
    public void setTouchEnabled(boolean enabled){
        this.enabled = enabled;
    }
}
