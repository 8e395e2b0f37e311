/*
 * Draws a two-state schedule as vertical day columns, with time running top to bottom from
 * midnight to midnight. It lets the user select an interval, drag its start or end edge, open an
 * editor on long press and copy one day's intervals onto other days. onDraw must run its steps in
 * a fixed order. drawTimeAxis sets the pixel bounds of the day, drawModes lays out the columns and
 * records one touch rectangle per interval, drawModeSelection places drag handles beside the
 * selected interval, and drawCopy places the seven day toggles. Every touch handler hit-tests
 * against the rectangles from the most recent draw. The selection lives in mModeDay and
 * mModePosition (-1 when unset), and many methods re-point the shared working day mDay.
 */
package cz.dratemex.ihcma.twoStatePlan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.twoStatePlan.TwoStatePlanSchedule.TwoStateMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Graphical representation of planned state
 */
public class TwoStatePlanTimeView extends View implements GestureDetector.OnGestureListener {

    /**
     * Short day-name resources indexed by day position, 0 = Monday to 6 = Sunday. drawCopy uses
     * the same index for its toggle buttons.
     */
    private static final int[] res = new int[] { R.string.temp_schedule_monday_short, R.string.temp_schedule_tuesday_short,
            R.string.temp_schedule_wednesday_short, R.string.temp_schedule_thursday_short,
            R.string.temp_schedule_friday_short, R.string.temp_schedule_saturday_short,
            R.string.temp_schedule_sunday_short };

    /**
     * These layout values are static but assigned from resources in each constructor call, so
     * every new instance overwrites them for all instances. drawModes also resets LEFT_OFFSET on
     * each draw.
     */
    private static float LINE_PADDING;
    private static float LINE_OFFSET;
    private static float LINE_TOP_OFFSET;
    private static float TIME_AXIS_OFFSET;
    private static float LEFT_OFFSET;
    private static float RIGHT_OFFSET;
    private static float GRAPH_OFFSET_START;
    private static float GRAPH_OFFSET_END;

    /**
     * Y coordinates of 00:00 and 24:00 on the time axis. drawTimeAxis sets them on every draw, and
     * drawModes converts them into WIDTH_TO_TIME.
     */
    private float startBorderY;
    private float endBorderY;
    /**
     * Pixels per minute of the day; it multiplies minute values (0..1440) to get y offsets from
     * startBorderY.
     */
    private float WIDTH_TO_TIME;
    /**
     * Scratch list for the day being laid out. It is replaced, not cleared, per day, because each
     * list is kept in mTouchRectsByDay.
     */
    private ArrayList<RectF> mTouchRects = new ArrayList<RectF>();
    private ArrayList<Watches> mWatchesRects = new ArrayList<Watches>();
    /**
     * Day index to that day's interval rectangles from the last draw. A rectangle's list index
     * equals the interval's index in the day's modes list, and processTouch, onSingleTapUp and
     * onLongPress rely on that.
     */
    private Map<Integer, ArrayList<RectF>> mTouchRectsByDay = new HashMap<Integer, ArrayList<RectF>>();
    /**
     * Top and bottom y of each interval per day, filled alongside mTouchRectsByDay in drawModes.
     */
    private Map<Integer, float[]> mModeStartYByDay = new HashMap<Integer, float[]>();
    private Map<Integer, float[]> mModeEndYByDay = new HashMap<Integer, float[]>();
    /**
     * Hit areas of the seven copy toggles; the list index is the day index passed to touchCopy.
     */
    private ArrayList<RectF> mCopyTouch = new ArrayList<RectF>();

    private TwoStatePlanSchedule mTwoStatePlanSchedule;
    private Paint timeAxisPaint;
    private Paint timeAxisLinePaint;
    private TextPaint timeAxisText;
    private TextPaint daysText;
    private TextPaint copyTextPaint;
    /**
     * Fill paints. The ones used for intervals have their alpha changed on every draw, so
     * drawModes sets the alpha before each use.
     */
    private Paint color1;
    private Paint color2;
    private Paint color3;
    private Paint color4;
    private Paint color5;
    private Paint color6;
    private Paint color7;
    private Paint color8;
    private Paint color9;
    private Paint color10;
    private Paint color11;
    private Paint color12;
    private Paint color13;
    private Paint color14;
    private Paint color15;
    private Paint color16;
    private Paint bgPaint;
    private Paint modeTextPaint;

    /**
     * Day index to whether that day is marked as a copy target. clearGridStates keeps all seven
     * keys present.
     */
    private SparseBooleanArray mGridStates = new SparseBooleanArray();

    private Paint modeTimePaint;

    /**
     * Selected interval index within the selected day and the selected day index; -1 means no
     * selection.
     */
    private int mModePosition;
    private int mModeDay;
    /**
     * Index into mWatchesRects of the handle grabbed by the last onDown, or -1.
     */
    private int selected;

    /**
     * Handle and toggle bitmaps; their pixel sizes drive the column shifts and the handle and
     * button placement.
     */
    private Bitmap mBorder;
    private Bitmap mCopyBorder;
    private Bitmap mCopyBorderNotSelected;

    /**
     * True while dragging the start (top) edge of the selected interval, false while dragging its
     * end (bottom) edge.
     */
    private boolean isLeftDirection;
    /**
     * True for a single-day schedule: only one column is drawn, with no day labels and no copy
     * toggles.
     */
    private boolean isDayType = false;

    /**
     * Extra horizontal shift for columns after the selected day, recomputed per column in
     * drawModes.
     */
    float offsetBorder;

    private Context mContext;
    /**
     * Host dialog; it receives flipper changes on day selection, listens to the long-press editor
     * and supplies its fragment manager.
     */
    private TwoStatePlanTimeDialog mDialog;

    /**
     * Converts all sizes from dp/sp through the display metrics, builds the paints, decodes the
     * bitmaps once and starts with no selection and no copy marks.
     */
    public TwoStatePlanTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mGestureDetector = new GestureDetector(context, this);

        LINE_OFFSET = getResources().getDimension(R.dimen.heat_time_schedule_row_height);
        LINE_PADDING = getDip(1.7f);
        LINE_TOP_OFFSET = getResources().getDimension(R.dimen.heat_time_schedule_row_top_offset);
        TIME_AXIS_OFFSET = getDip(0);
        LEFT_OFFSET = getDip(40);
        RIGHT_OFFSET = getDip(16);
        GRAPH_OFFSET_START = getDip(50);
        GRAPH_OFFSET_END = getDip(65);

        timeAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeAxisLinePaint.setColor(Color.parseColor("#6D6E71"));
        timeAxisLinePaint.setStrokeWidth(getDip(1));

        timeAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeAxisPaint.setColor(Color.parseColor("#f1f1f1"));
        timeAxisPaint.setStrokeWidth(getDip(3));

        copyTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        copyTextPaint.setTextSize(getSp(10));
        copyTextPaint.setColor(Color.WHITE);

        timeAxisText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timeAxisText.setTextSize(getSp(10));
        timeAxisText.setColor(Color.WHITE);

        daysText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        daysText.setTextSize(getSp(10));
        daysText.setColor(Color.GRAY);

        color1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color1.setColor(Color.parseColor("#FF977B"));

        color2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color2.setColor(Color.parseColor("#96be0f"));

        color3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color3.setColor(Color.parseColor("#808080"));

        color4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color4.setColor(Color.parseColor("#C20000"));

        color5 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color5.setColor(Color.parseColor("#FCF681"));

        color6 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color6.setColor(Color.parseColor("#F9E81E"));

        color7 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color7.setColor(Color.parseColor("#FF8E01"));

        color8 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color8.setColor(Color.parseColor("#D3591C"));

        color9 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color9.setColor(Color.parseColor("#117750"));

        color10 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color10.setColor(Color.parseColor("#079D2F"));

        color11 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color11.setColor(Color.parseColor("#4ECC2B"));

        color12 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color12.setColor(Color.parseColor("#B2E561"));

        color13 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color13.setColor(Color.parseColor("#2449CE"));

        color14 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color14.setColor(Color.parseColor("#005CFF"));

        color15 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color15.setColor(Color.parseColor("#48E5FF"));

        color16 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color16.setColor(Color.parseColor("#E0FBFF"));

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.WHITE);

        modeTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        modeTimePaint.setColor(Color.WHITE);
        modeTimePaint.setTextSize(getSp(10));

        modeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        modeTextPaint.setColor(Color.BLACK);
        modeTextPaint.setTextSize(getSp(10));

        // -1 marks "nothing selected"; drawModeSelection and drawCopy return early on it.
        mModePosition = -1;
        mModeDay = -1;
        selected = -1;

        mBorder = BitmapFactory.decodeResource(getResources(), R.drawable.ramecek_plan);
        mCopyBorder = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_on);
        mCopyBorderNotSelected = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_off2);

        offsetBorder = 0;

        // Fills mGridStates with seven false entries so copyDayToOthers, which loops to its size,
        // sees every day.
        clearGridStates();
    }

    /**
     * The order is required: each step reads fields written by the one before it (border y values,
     * then touch rectangles, then handle rectangles).
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawTimeAxis(canvas);
        drawModes(canvas);
        drawModeSelection(canvas);
        if (!isDayType) {
            drawCopy(canvas);
        }
    }

    /**
     * Lays out and paints the interval columns and rebuilds every per-day hit map. With a
     * selection, days before the selected day are skipped and the selected day moves into the
     * first column slot.
     */
    private void drawModes(Canvas canvas) {
        // Overwrites the constructor's 40 dp left offset with 35 dp on every draw.
        LEFT_OFFSET = getDip(35);
        // Example: with startBorderY 40 and endBorderY 760, 720 px / 1440 min = 0.5 px per minute.
        WIDTH_TO_TIME = (endBorderY - startBorderY) / 1440f; // mins in a day
        // Width of one column slot: the view width less a fixed 100 px, split seven ways.
        float dayWidth = (getWidth() - 100) / 7f;

        // The maps are rebuilt from scratch, so a day that is no longer drawn has no hit entries.
        mTouchRects.clear();
        mTouchRectsByDay.clear();
        mModeStartYByDay.clear();
        mModeEndYByDay.clear();

        if (mTwoStatePlanSchedule != null) {
            // In day mode with no selection, day 0 is treated as selected only for this draw; the
            // saved value is restored before the early return below.
            int mModeDayTemp = mModeDay;
            if (isDayType && mModeDay == -1) {
                mModeDay = 0;
            }
            for (int day = 0; day <= 6; day++) { // 6 = sunday
                // Draws only days from the selected day onward, or all seven days when nothing is
                // selected.
                if (mModeDay <= day || mModeDay == -1) {
                    int counter = 0;
                    float offset = 0;
                    float dayOffsetFinal = 0;
                    mDay = (mTwoStatePlanSchedule.getDayByPosition(day));
                    // Room for the handles: the copy-toggle bitmap width if the selected day has
                    // more than one interval, otherwise the handle bitmap width.
                    offsetBorder = mModeDay > day ? 0 : ((mTwoStatePlanSchedule.getDayByPosition(mModeDay).modes.size() > 1) ? mCopyBorder.getWidth() : mBorder.getWidth());
                    // Slot index relative to the selected day. Example: mModeDay 2 and day 4 give
                    // counter 2, so day 4 is drawn two slots from the left.
                    if (mModeDay <= day) {
                        counter = day - (mModeDay != -1 ? mModeDay : 0);
                    }
                    // The selected column grows 18 dp wider; later columns move right past the
                    // handles and copy toggles by the toggle width, offsetBorder and 6 dp.
                    if (mModeDay == day) {
                        offset = getDip(18);
                        dayOffsetFinal = mCopyBorder.getWidth() + offsetBorder + getDip(6);
                    } else if (mModeDay < 0) {
                        dayOffsetFinal = 0;
                        offset = getDip(0);
                    } else if (mModeDay < day) {
                        dayOffsetFinal = mCopyBorder.getWidth() + offsetBorder + getDip(6);
                        offset = getDip(18);
                    } else {
                        dayOffsetFinal = 0;
                        offset = getDip(0);
                    }

                    // With a selection, the other days' labels are dimmed to alpha 130 of 255.
                    if (mModeDay > -1 && mModeDay != day) {
                        daysText.setAlpha(130);
                    } else {
                        daysText.setAlpha(255);
                    }

                    // The label x uses the same shift as the column below it; the selected day is
                    // never shifted.
                    if (!isDayType) {
                        switch (day) {
                        case 0:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_monday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        case 1:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_tuesday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        case 2:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_wednesday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        case 3:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_thursday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        case 4:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_friday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        case 5:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_saturday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        case 6:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_sunday_short).toUpperCase(), (mModeDay != day ? (GRAPH_OFFSET_START + dayOffsetFinal) : GRAPH_OFFSET_START) + dayWidth * counter, getDip(20),
                                    daysText);
                            break;
                        }
                    }

                    // A new list per day, because the previous list object is now owned by
                    // mTouchRectsByDay.
                    mTouchRects = new ArrayList<RectF>();
                    float[] modeStartYArray = new float[mDay.modes.size()];
                    float[] modeEndYArray = new float[mDay.modes.size()];

                    int i = 0;
                    // White background for the whole day, from startBorderY to startBorderY + 1440
                    // minutes.
                    canvas.drawRect(GRAPH_OFFSET_START + ((mModeDay != day) ? dayOffsetFinal : 0) + dayWidth * counter, startBorderY, (GRAPH_OFFSET_END + ((mModeDay != day) ? dayOffsetFinal : offset)) + dayWidth * counter,
                            startBorderY + 1440 * WIDTH_TO_TIME, bgPaint);
                    for (TwoStateMode mode : mDay.modes) {
                        i++;
                        getState(mode.state);
                        Paint color;
                        // State 1 uses color2; state 0 and every other value use color3.
                        switch (mode.state) {
                        case 0: {
                            color = color3;
                            break;
                        }
                        case 1: {
                            color = color2;
                            break;
                        }
                        default: {
                            color = color3;
                            break;
                        }
                        }

                        // Paints are shared across days, so the alpha must be reset to 255 as well
                        // as dimmed to 130.
                        if (mModeDay > -1 && mModeDay != day) {
                            color.setAlpha(130);
                        } else {
                            color.setAlpha(255);
                        }

                        // Example: startTime 360 and endTime 720 at 0.5 px/min give startY =
                        // startBorderY + 180 and endY = startY + 180.
                        float startY = startBorderY + mode.startTime * WIDTH_TO_TIME;
                        float endY = startY + (mode.endTime - mode.startTime) * WIDTH_TO_TIME;
                        modeStartYArray[i - 1] = startY;
                        modeEndYArray[i - 1] = endY;
                        // The fill is inset by 1 px on each side so neighbouring intervals show a
                        // gap, while the stored hit rectangle covers the full interval bounds.
                        if (mModeDay == day) {
                            canvas.drawRect((GRAPH_OFFSET_START + dayWidth * counter) + 1, startY + 1, GRAPH_OFFSET_END + offset + dayWidth * counter - 1, endY - 1, color);
                            mTouchRects.add(new RectF(GRAPH_OFFSET_START + dayWidth * counter, startY, GRAPH_OFFSET_END + offset + dayWidth * counter - 1, endY));
                        } else {
                            canvas.drawRect((GRAPH_OFFSET_START + dayOffsetFinal + dayWidth * counter) + 1, startY + 1, GRAPH_OFFSET_END + dayOffsetFinal + dayWidth * counter - 1, endY - 1, color);
                            mTouchRects.add(new RectF(GRAPH_OFFSET_START + dayOffsetFinal + dayWidth * counter, startY, GRAPH_OFFSET_END + dayOffsetFinal + dayWidth * counter - 1, endY));
                        }
                    }
                    mTouchRectsByDay.put(day, mTouchRects);
                    mModeStartYByDay.put(day, modeStartYArray);
                    mModeEndYByDay.put(day, modeEndYArray);

                    // Day mode draws one column only: restore the real selection and stop.
                    if (isDayType) {
                        mModeDay = mModeDayTemp;
                        return;
                    } else if (day != 6) {
                        // Vertical divider after each column except Sunday's.
                        canvas.drawLine(getDip(77) + dayOffsetFinal + dayWidth * counter, WIDTH_TO_TIME * 45, getDip(77) + dayOffsetFinal + dayWidth * counter, LEFT_OFFSET + WIDTH_TO_TIME * 1440, timeAxisLinePaint);
                    }
                }
            }
        } else {
            // no schedule set: draw placeholder columns
            for (int day = 0; day <= 6; day++) {
                // Without a schedule, day labels use fixed per-day x positions and no hit
                // rectangles are recorded, so touches find nothing.
                switch (day) {
                case 0:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_monday_short).toUpperCase(), getDip(45) + day * dayWidth, getDip(20), daysText);
                    break;
                case 1:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_tuesday_short).toUpperCase(), getDip(48) + day * dayWidth, getDip(20), daysText);
                    break;
                case 2:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_wednesday_short).toUpperCase(), getDip(46) + day * dayWidth, getDip(20), daysText);
                    break;
                case 3:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_thursday_short).toUpperCase(), getDip(48) + day * dayWidth, getDip(20), daysText);
                    break;
                case 4:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_friday_short).toUpperCase(), getDip(50) + day * dayWidth, getDip(20), daysText);
                    break;
                case 5:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_saturday_short).toUpperCase(), getDip(47) + day * dayWidth, getDip(20), daysText);
                    break;
                case 6:
                    canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_sunday_short).toUpperCase(), getDip(47) + day * dayWidth, getDip(20), daysText);
                    break;
                }

                // Placeholder column: a fixed pattern of five coloured segments at minute
                // boundaries 500, 750, 1150, 1300 and 1440, inset half a pixel at each boundary.
                canvas.drawRect((GRAPH_OFFSET_START + dayWidth * day), startBorderY, (GRAPH_OFFSET_END + dayWidth * day), startBorderY + 1440 * WIDTH_TO_TIME, bgPaint);
                if (day == 0) {
                    canvas.drawRect(
                            (GRAPH_OFFSET_START + dayWidth * day) + 1,
                            startBorderY + 1,
                            GRAPH_OFFSET_END + dayWidth * day - 1,
                            (startBorderY - 0.5f) + 500 * WIDTH_TO_TIME,
                            color1);

                    canvas.drawRect(
                            (GRAPH_OFFSET_START + dayWidth * day) + 1,
                            (startBorderY + 0.5f) + 500 * WIDTH_TO_TIME,
                            GRAPH_OFFSET_END + dayWidth * day - 1,
                            (startBorderY - 0.5f) + 750 * WIDTH_TO_TIME,
                            color3);
                } else {
                    canvas.drawRect(
                            (GRAPH_OFFSET_START + dayWidth * day) + 1,
                            startBorderY + 1,
                            GRAPH_OFFSET_END + dayWidth * day - 1,
                            (startBorderY - 0.5f) + 500 * WIDTH_TO_TIME,
                            color1);

                    canvas.drawRect(
                            (GRAPH_OFFSET_START + dayWidth * day) + 1,
                            (startBorderY + 0.5f) + 500 * WIDTH_TO_TIME,
                            GRAPH_OFFSET_END + dayWidth * day - 1,
                            (startBorderY - 0.5f) + 750 * WIDTH_TO_TIME,
                            color3);
                }

                canvas.drawRect(
                        (GRAPH_OFFSET_START + dayWidth * day) + 1,
                        (startBorderY + 0.5f) + 750 * WIDTH_TO_TIME,
                        GRAPH_OFFSET_END + dayWidth * day - 1,
                        (startBorderY - 0.5f) + 1150 * WIDTH_TO_TIME,
                        color2);

                canvas.drawRect(
                        (GRAPH_OFFSET_START + dayWidth * day) + 1,
                        (startBorderY + 0.5f) + 1150 * WIDTH_TO_TIME,
                        GRAPH_OFFSET_END + dayWidth * day - 1,
                        (startBorderY - 0.5f) + 1300 * WIDTH_TO_TIME,
                        color4);

                if (day == 0) {
                    canvas.drawRect(
                            (GRAPH_OFFSET_START + dayWidth * day) + 1,
                            (startBorderY + 0.5f) + 1300 * WIDTH_TO_TIME,
                            GRAPH_OFFSET_END + dayWidth * day - 1,
                            (startBorderY - 1f) + 1440 * WIDTH_TO_TIME,
                            color1);
                } else {
                    canvas.drawRect(
                            (GRAPH_OFFSET_START + dayWidth * day) + 1,
                            (startBorderY + 0.5f) + 1300 * WIDTH_TO_TIME,
                            GRAPH_OFFSET_END + dayWidth * day - 1,
                            (startBorderY - 1f) + 1440 * WIDTH_TO_TIME,
                            color1);
                }

                // Same divider as in the schedule branch, without any selection shift.
                if (day != 6) {
                    canvas.drawLine(
                            getDip(77) + dayWidth * day,
                            WIDTH_TO_TIME * 45,
                            getDip(77) + dayWidth * day,
                            LEFT_OFFSET + WIDTH_TO_TIME * 1440,
                            timeAxisLinePaint);
                }
            }
        }
    }

    /**
     * Draws hour labels down the left edge and sets the y bounds of the day that drawModes scales
     * against.
     */
    private void drawTimeAxis(Canvas canvas) {
        float offset = getDip(43) + timeAxisLinePaint.getStrokeWidth();
        float textH = timeAxisText.getFontMetrics().descent - timeAxisText.getFontMetrics().ascent;
        // The height is split into 96 quarter-hour steps after reserving 38 stroke widths.
        float space = (getHeight() - timeAxisLinePaint.getStrokeWidth() * 38) / 96f;
        // The day's top border sits one text height above the first tick, so 00:00 lines up with
        // the "0" label drawn above its tick.
        startBorderY = offset + (0 * space) - textH;

        // Steps j = 0..96 are quarter hours; only whole hours (j divisible by 4) get a label.
        for (int j = 0; j <= 96; j++) {
            float height = offset + (j * space);

            // Every 24 steps (6 hours) the label comes from the switch. Example: j = 48 gives j /
            // 24 = 2, so the label is "12".
            if (j % 24 == 0) {
                String label;
                switch (j / 24) {
                case 0:
                    label = "0";
                    break;
                case 1:
                    label = "6";
                    break;
                case 2:
                    label = "12";
                    break;
                case 3:
                    label = "18";
                    break;
                case 4:
                    // Only at the 24:00 tick: the bottom border is set at the label's baseline.
                    endBorderY = height - textH / 2f;
                    label = "24";
                    break;
                default:
                    label = null;
                }
                timeAxisText.measureText(label);

                // x = 35 is in raw pixels, unlike the dp-converted values elsewhere.
                canvas.drawText(label, 35, height - textH / 2, timeAxisText);
            } else if (j % 4 == 0) {
                timeAxisText.measureText(String.valueOf(j / 4));

                canvas.drawText(String.valueOf(j / 4), 35, height - textH / 2, timeAxisText);
            }
        }
        timeAxisText.measureText("24");
    }

    /**
     * Hit area of one drag handle. isLeft picks the edge that a drag moves (start when true),
     * isStart picks which time is printed on it, and both times are copied from the interval when
     * the handle is built.
     */
    private class Watches extends RectF {
        public boolean isLeft;
        public boolean isStart;
        public int startTime;
        public int endTime;

        public Watches(float left, float top, float right, float bottom, boolean left1, boolean start, int startTime, int endTime) {
            super(left, top, right, bottom);
            this.isLeft = left1;
            this.isStart = start;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Places up to two handles to the right of the selected interval, one centred on its top edge
     * and one on its bottom edge, and records their rectangles for onDown.
     */
    private void drawModeSelection(Canvas canvas) {
        float offset = LINE_TOP_OFFSET;
        float space = LINE_OFFSET;
        float padding = LINE_PADDING;
        float firstRowFix = getDip(6);

        // Returns when nothing is selected, when the day index is past Sunday, or when the
        // position is stale for the current layout.
        if (mModePosition < 0 && mModeDay < 0) {
            return;
        }
        if (mModeDay >= 7) {
            return;
        }
        if (mModePosition >= mTouchRectsByDay.get(mModeDay).size()) {
            return;
        }

        // Rebuilt on every draw, so handles always follow the interval's current edges.
        mWatchesRects.clear();

        // The first interval has no start handle. For later positions isLeft is true, so this
        // handle drags the start.
        if (mModePosition > 0) {
            mWatchesRects
                    .add(new Watches(mTouchRectsByDay.get(mModeDay).get(mModePosition).right, mTouchRectsByDay.get(mModeDay).get(mModePosition).top - (mBorder.getHeight() / 2f), mTouchRectsByDay.get(mModeDay).get(mModePosition).right
                            + mBorder.getWidth(), mTouchRectsByDay.get(mModeDay).get(mModePosition).top + (mBorder.getHeight() / 2f), mModePosition != 0, true, mTwoStatePlanSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).startTime,
                            mTwoStatePlanSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).endTime));
        }

        // The last interval has no end handle. Here isLeft evaluates to false, so this handle
        // drags the end.
        if (mModePosition != mTouchRectsByDay.get(mModeDay).size() - 1) {
            mWatchesRects
                    .add(new Watches(mTouchRectsByDay.get(mModeDay).get(mModePosition).right, mTouchRectsByDay.get(mModeDay).get(mModePosition).bottom - (mBorder.getHeight() / 2f), mTouchRectsByDay.get(mModeDay).get(mModePosition).right
                            + mBorder.getWidth(), mTouchRectsByDay.get(mModeDay).get(mModePosition).bottom + (mBorder.getHeight() / 2f), mModePosition == mTouchRectsByDay.get(mModeDay).size() - 1, false, mTwoStatePlanSchedule.getDayByPosition(
                            mModeDay).modes.get(mModePosition).startTime, mTwoStatePlanSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).endTime));
        }

        // Each handle shows its time centred on the bitmap, nudged by small dp offsets.
        for (Watches i : mWatchesRects) {
            canvas.drawBitmap(mBorder, i.left, i.top, null);
            String time = getTimeFromMinute(i.isStart ? i.startTime : i.endTime);
            canvas.drawText(time, i.left + mBorder.getWidth() / 2f - modeTimePaint.measureText(time) / 2 + getDip(3), i.top + mBorder.getHeight() / 2f + modeTimePaint.getTextSize() / 2 - getDip(1.5f), modeTimePaint);
        }
    }

    /**
     * Week mode only: draws a divider and a stack of seven day toggles to the right of the
     * selected column, spanning the selected day's height, and records their hit areas.
     */
    private void drawCopy(Canvas canvas) {
        if (mModeDay < 0) {
            return;
        }

        mCopyTouch.clear();
        float offset;
        float top;
        float bottom;

        // With handles present, the toggles start 7 dp past the first handle; otherwise 7 dp past
        // the selected interval's right edge.
        if (mModePosition >= 0 && mWatchesRects.size() > 0) {
            offset = mWatchesRects.get(0).right + getDip(7);
            top = mTouchRectsByDay.get(mModeDay).get(0).top;
            bottom = mTouchRectsByDay.get(mModeDay).get(mTouchRectsByDay.get(mModeDay).size() - 1).bottom;
        } else {
            offset = mTouchRectsByDay.get(mModeDay).get(mModePosition).right + getDip(7);
            top = mTouchRectsByDay.get(mModeDay).get(0).top;
            bottom = mTouchRectsByDay.get(mModeDay).get(mTouchRectsByDay.get(mModeDay).size() - 1).bottom;
        }
        // The column height is divided into seven bands, one per toggle.
        float distanceY = (bottom - top) / 7f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#00C0F3"));
        paint.setTextSize(getSp(12));

        // timeAxisLinePaint is shared with the column dividers, so its stroke is thinned only for
        // this line and then restored to 1 dp.
        timeAxisLinePaint.setStrokeWidth(getDip(0.8f));
        canvas.drawLine(offset, top, offset, bottom, timeAxisLinePaint);
        timeAxisLinePaint.setStrokeWidth(getDip(1f));

        // Marked days use the "on" bitmap with black text; unmarked days use the "off" bitmap with
        // white text.
        for (int j = 0; j < 7; j++) {
            if (mGridStates.get(j)) {
                // Sunday's button is anchored to the bottom of the column instead of stepping down
                // from the top.
                if (j == 6) {
                    canvas.drawBitmap(mCopyBorder, offset, (bottom - mCopyBorderNotSelected.getHeight()), null);
                } else {
                    canvas.drawBitmap(mCopyBorder, offset, top + (getDip(7.9f) + distanceY) * j, null);
                }
                copyTextPaint.setColor(Color.BLACK);
                copyTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            } else {
                if (j == 6) {
                    canvas.drawBitmap(mCopyBorderNotSelected, offset, (bottom - mCopyBorderNotSelected.getHeight()), null);
                } else {
                    canvas.drawBitmap(mCopyBorderNotSelected, offset, top + (getDip(7.9f) + distanceY) * j, null);
                }
                copyTextPaint.setColor(Color.WHITE);
                copyTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            // Hit areas are added in day order, so a rectangle's index in mCopyTouch is the day
            // passed to touchCopy.
            if (j == 6) {
                mCopyTouch.add(new RectF(offset, top + (getDip(7.9f) + distanceY) * j, offset + mCopyBorder.getWidth(), (bottom - mCopyBorderNotSelected.getHeight()) + mCopyBorder.getHeight()));
                canvas.drawText(getResources().getString(res[j]).toUpperCase(), offset + mCopyBorder.getWidth() / 2f - modeTimePaint.measureText(getResources().getString(res[j])) / 2, (bottom - mCopyBorderNotSelected.getHeight()) + mCopyBorder.getHeight()
                        / 2f + modeTimePaint.getTextSize() / 3, copyTextPaint);
            } else {
                mCopyTouch.add(new RectF(offset, top + (getDip(7.9f) + distanceY) * j, offset + mCopyBorder.getWidth(), top + mCopyBorder.getHeight() + (distanceY + getDip(7.9f)) * j));
                canvas.drawText(getResources().getString(res[j]).toUpperCase(), offset + mCopyBorder.getWidth() / 2f - modeTimePaint.measureText(getResources().getString(res[j])) / 2, top + mCopyBorder.getHeight() / 2f + modeTimePaint.getTextSize() / 3
                        + (getDip(7.9f) + distanceY) * j, copyTextPaint);
            }
        }
    }

    /**
     * Unmarks all seven days while keeping all seven keys present.
     */
    public void clearGridStates() {
        for (int i = 0; i < 7; i++) {
            mGridStates.put(i, false);
        }
    }

    /**
     * Replaces the intervals of every marked day with copies of the selected day's intervals, then
     * redraws.
     */
    public void copyDayToOthers() {
        // Seven after clearGridStates, so every day 0..6 is checked.
        int size = mGridStates.size();
        for (int i = 0; i < size; i++) {
            if (mGridStates.get(i)) {
                TwoStatePlanSchedule.TwoStatePlaneDay day = mTwoStatePlanSchedule.getDayByPosition(i);
                // A new list of new mode objects, so later edits to one day leave the other days
                // unchanged; the original start and end times are carried over as well.
                day.modes = new ArrayList<TwoStateMode>();
                for (TwoStateMode mode : mTwoStatePlanSchedule.getDayByPosition(mModeDay).modes) {
                    TwoStateMode newMode = new TwoStateMode(mode.mode, mode.duration, mode.startTime, mode.endTime, mode.state);
                    newMode.originalEndTime = mode.originalEndTime;
                    newMode.originalStartTime = mode.originalStartTime;
                    day.modes.add(newMode);
                }
            }
        }
        invalidate();
    }

    /**
     * Formats minutes since midnight as HH:MM. Example: 485 gives hh 8 and mm 5, so "08:05"; 1440
     * gives "24:00".
     */
    private String getTimeFromMinute(int totalMinutes) {
        int hh = totalMinutes / 60;
        int mm = totalMinutes - hh * 60;
        String result = String.format("%02d", hh) + ":" + String.format("%02d", mm);
        return result;
    }

    /**
     * View width minus the left and right offsets.
     */
    private float getCorrectedWidth() {
        return getWidth() - LEFT_OFFSET - RIGHT_OFFSET;
    }

    /**
     * Working day, re-pointed by drawing, touch and edit methods; onSingleTapUp and onLongPress
     * read it.
     */
    private TwoStatePlanSchedule.TwoStatePlaneDay mDay;

    /**
     * Hands the mode, its position and its state to the selected day's editMode, then redraws.
     */
    public void addMode(TwoStateMode mode, int pos) {
        mDay = (mTwoStatePlanSchedule.getDayByPosition(mModeDay));

        mDay.editMode(mode, pos, mode.state);
        invalidate();
    }

    /**
     * Same as above, but for an explicit day index.
     */
    public void addMode(TwoStateMode mode, int pos, int day) {
        mDay = (mTwoStatePlanSchedule.getDayByPosition(day));

        mDay.editMode(mode, pos, mode.state);
        invalidate();
    }

    /**
     * Deletes through the day, then deselectMode resets the selection and clears the copy marks.
     */
    public void deleteMode(int pos, int day) {
        mDay = (mTwoStatePlanSchedule.getDayByPosition(day));

        int deleted = mDay.deleteMode(pos);

        mModePosition = deleted;
        deselectMode();
        invalidate();
    }

    /**
     * Converts dp to pixels using the current display metrics.
     */
    private float getDip(float p) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p, getResources().getDisplayMetrics());
    }

    /**
     * Converts sp to pixels, so text follows the user's font scale.
     */
    private float getSp(float f) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, f, getResources().getDisplayMetrics());
    }

    /**
     * The schedule must not be null, because its type is read right away.
     */
    public void setTwoStateSchedule(TwoStatePlanSchedule schedule) {
        mTwoStatePlanSchedule = schedule;

        // A type of "DAY", in any letter case, selects single-column mode.
        isDayType = mTwoStatePlanSchedule.type.equalsIgnoreCase("DAY");

        invalidate();
    }

    public TwoStatePlanSchedule getTwoStateSchedule() {
        return mTwoStatePlanSchedule;
    }

    /**
     * Clears the selection and all copy marks, so the handles and toggles disappear on the next
     * draw.
     */
    public void deselectMode() {
        mModeDay = -1;
        mModePosition = -1;
        clearGridStates();
        invalidate();
    }

    /**
     * Receives every touch event first; the callbacks below handle hits, taps and long presses.
     */
    private GestureDetector mGestureDetector;

    /**
     * Moves one edge of the selected interval from the finger's distance past that edge. It needs
     * a valid mModeDay and mModePosition and the hit rectangles from the last draw.
     */
    private void processTouch(MotionEvent event) {
        TwoStateMode mode = mTwoStatePlanSchedule.getDayByPosition(mModeDay).modes.get(mModePosition);
        RectF area = mTouchRectsByDay.get(mModeDay).get(mModePosition);
        float startTime = mode.startTime;
        float endTime = mode.endTime;

        mDay = (mTwoStatePlanSchedule.getDayByPosition(mModeDay));

        int action = event.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            float diff;
            if (isLeftDirection) {
                // diff is the pixel distance beyond the edge, truncated to whole pixels: above the
                // top edge for a start drag, below the bottom edge for an end drag.
                diff = (isLeftDirection) ? (int) (area.top - event.getY()) : (int) (event.getY() - area.bottom);

                // Pixels become minutes, are damped by 3 and are rounded toward zero to 10-minute
                // steps. Example: 45 px at 0.5 px/min gives 90 / 3 = 30, so the start moves 30
                // minutes earlier; 10 px gives 6.67, so 6, which rounds to 0 and causes no change.
                startTime = mode.startTime - (((int) (diff / WIDTH_TO_TIME / 3)) / 10 * 10);
            } else {
                diff = (isLeftDirection) ? (int) (area.top - event.getY()) : (int) (event.getY() - area.bottom);

                endTime = mode.endTime + (((int) (diff / WIDTH_TO_TIME / 3)) / 10 * 10);
            }

            // Rejects the whole move if the interval would be shorter than 30 px on screen.
            if ((endTime - startTime) * WIDTH_TO_TIME < 30) { // keep a minimum interval height
                return;
            }

            mode.startTime = (int) startTime;
            mode.endTime = (int) endTime;
            // Clamps to the day's 0..1440 minute range.
            if (mode.startTime < 0) {
                mode.startTime = 0;
            } else if (mode.endTime > 1440) {
                mode.endTime = 1440;
            }

            // The day is told which edge moved and which interval moved, through recountModes.
            mDay.recountModes(isLeftDirection, mModePosition);

            break;
        }
        // Redraws for every action, so the handles move with the new edge.
        invalidate();
    }

    /**
     * Toggles a day's copy mark; the selected day cannot be a target of its own copy.
     */
    private void touchCopy(int day) {
        if (day == mModeDay) {
            return;
        }

        boolean before = mGridStates.get(day);

        mGridStates.put(day, !before);
    }

    /**
     * Gesture callbacks are tried first. Moves are not consumed there (onScroll returns false), so
     * they reach the switch and drive handle dragging.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean flag = false;
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
        // On finger up the day normalises its intervals, and the selection follows the index that
        // joinAndDeleteModes returns.
        case MotionEvent.ACTION_UP: {
            mDay = (mTwoStatePlanSchedule.getDayByPosition(mModeDay));
            mDay.redefineModes();
            mModePosition = mDay.joinAndDeleteModes(mModePosition);
            Log.e(null, mModePosition + "");
            invalidate();
            return true;
        }
        // Cancel is treated exactly like up.
        case MotionEvent.ACTION_CANCEL: {
            mDay = (mTwoStatePlanSchedule.getDayByPosition(mModeDay));
            mDay.redefineModes();
            mModePosition = mDay.joinAndDeleteModes(mModePosition);
            Log.e(null, mModePosition + "");
            invalidate();
            return true;
        }
        default:
            // A handle grabbed in onDown sets the drag direction from that handle's isLeft.
            if (selected >= 0) {
                Watches watches = mWatchesRects.get(selected);
                if (watches.top < watches.bottom && (event.getY() >= watches.top || event.getY() <= watches.top) && (event.getY() < watches.bottom || event.getY() > watches.bottom)) {
                    flag = true;
                    isLeftDirection = watches.isLeft;
                }
            }

            // Returning false without a grabbed handle or a selected interval leaves the event
            // unhandled.
            if (!flag) {
                return false;
            }
            if (mModePosition == -1) {
                return false;
            }
            // inited by onDown()

            processTouch(event);
            return true;
        }
    }

    /**
     * Hit-tests handles, then interval rectangles, then copy toggles. Returning true keeps the
     * detector tracking the gesture for tap and long press.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        // The handle grab is reset on every new touch.
        selected = -1;

        // Strict bounds test; the first handle that contains the point wins.
        for (int s = 0; s < mWatchesRects.size(); s++) {
            Watches watches = mWatchesRects.get(s);
            if (event.getY() > watches.top && event.getY() < watches.bottom && event.getX() > watches.left && event.getX() < watches.right) {
                selected = s;
                break;
            }
        }

        // Rectangles are stored only from the first drawn day onward, so 7 minus the map size is
        // that day's index. Example: selected day 3 stores days 3..6, size 4, offset 3.
        int dayOffset = isDayType ? 0 : 7 - mTouchRectsByDay.size();

        for (int day = 0; day < mTouchRectsByDay.size(); day++) {
            for (RectF mode : mTouchRectsByDay.get(day + dayOffset)) {
                if (mode.contains(event.getX(), event.getY())) {
                    // Zero-width rectangles cannot be picked.
                    if (mode.left != mode.right) { // null regions are not
                        // selectable
                        mDay = (mTwoStatePlanSchedule.getDayByPosition(day + dayOffset));
                        return true;
                    }
                }
            }
        }

        // Toggle hit: its list position is the day index.
        int pos = 0;
        for (RectF day : mCopyTouch) {
            if (day.contains(event.getX(), event.getY())) {
                touchCopy(pos);
                return true;
            }
            pos++;
        }
        return false;
    }

    /**
     * Selects the tapped interval. mDay must already be set, by onDown or an earlier draw.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A day with no intervals has nothing to select.
        if (mDay.modes.size() == 0) {
            return false;
        }
        int dayOffset = isDayType ? 0 : 7 - mTouchRectsByDay.size();
        for (int day = 0; day < mTouchRectsByDay.size(); day++) {
            int mode = 0;
            for (RectF modeRect : mTouchRectsByDay.get(day + dayOffset)) {
                if (modeRect.contains(event.getX(), event.getY())) {
                    mModePosition = mode;
                    // Moving to another day clears the copy marks and tells the dialog, which gets
                    // !isDayType.
                    if (mModeDay != day + dayOffset) {
                        clearGridStates();
                        if (mDialog != null) {
                            mDialog.changeFlipper(!isDayType);
                        }
                    }
                    mModeDay = day + dayOffset;
                    mDay = (mTwoStatePlanSchedule.getDayByPosition(mModeDay));

                    invalidate();
                    return true;
                }
                mode++;
            }
        }

        return false;
    }

    /**
     * Opens the edit dialog for the interval under the finger; when rectangles overlap, the last
     * matching one wins because the loop does not stop.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        int selectDay = -1;
        int selectMode = -1;

        int dayOffset = isDayType ? 0 : 7 - mTouchRectsByDay.size();

        for (int day = 0; day < mTouchRectsByDay.size(); day++) {
            int mode = 0;
            for (RectF modeRect : mTouchRectsByDay.get(day + dayOffset)) {
                if (modeRect.contains(event.getX(), event.getY())) {
                    selectDay = day + dayOffset;
                    selectMode = mode;
                }
                mode++;
            }
        }

        if (selectMode == -1) {
            for (int day = 0; day < mTouchRectsByDay.size(); day++) {
                int mode = 0;
                for (RectF modeRect : mTouchRectsByDay.get(day + dayOffset)) {
                    if (modeRect.contains(event.getX(), event.getY())) {
                        mModePosition = mode;
                        if (mModeDay != day + dayOffset) {
                            clearGridStates();
                            if (mDialog != null) {
                                mDialog.changeFlipper(!isDayType);
                            }
                        }
                        mModeDay = day + dayOffset;
                        mDay = (mTwoStatePlanSchedule.getDayByPosition(mModeDay));

                        invalidate();
                        return;
                    }
                    mode++;
                }
            }
            return;
        }

        // The last argument is true when the working day has a single interval. mDialog must be
        // set, since its fragment manager shows the editor and it receives the result.
        TwoStateEditDialogNew tsedn = TwoStateEditDialogNew.newInstance(mTwoStatePlanSchedule, mTwoStatePlanSchedule.getDayByPosition(selectDay).modes.get(selectMode), selectDay, selectMode, mDay.modes.size() == 1 ? true : false);
        tsedn.setOnIntervalDialogEndListener(mDialog);
        tsedn.show(mDialog.getFragmentManager(), "scheduleEditDialog");
    }

    /**
     * Must be called before a long press reaches onLongPress.
     */
    public void setCurrentDialog(TwoStatePlanTimeDialog dialog) {
        mDialog = dialog;
    }

    /**
     * Returns false so flings are not consumed by the detector.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Returns false so move events fall through to onTouchEvent's switch.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Maps a state code to a label: 0 gives "ON", and 1 or any other value gives "OFF".
     */
    private String getState(int s) {
        String state = "OFF";
        switch (s) {
        case 0:
            state = "ON";
            break;
        case 1:
            state = "OFF";
            break;
        }
        return state;
    }
}
