/*
 * Draws a heating schedule as vertical day columns, one per day in week view or a single one in
 * day view, and lets the user select, resize and copy its temperature modes. onDraw runs
 * drawTimeAxis, drawModes, drawModeSelection and then drawCopy. The axis pass fixes the pixel span
 * of 0–24 h, the modes pass turns each mode into a rectangle stored per day, and the later passes
 * place drag badges and copy toggles from those rectangles. Touch handlers read the same
 * rectangles from the last draw, change the TempSchedule in place and invalidate. Selection state
 * (mModeDay, mModePosition, selected, mGridStates) is shared by drawing and touch code, with -1
 * meaning nothing selected.
 */
package cz.dratemex.ihcma.heating;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The view is its own GestureDetector listener, so downs, taps and long presses arrive through the
 * OnGestureListener methods below, while onTouchEvent itself handles badge drags.
 */
public class HeatScheduleTimeView extends View implements GestureDetector.OnGestureListener {
    private Context mContext;
    private Paint timeAxisLinePaint, timeAxisPaint;
    private TextPaint timeAxisText;
    private TextPaint daysText;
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
    /**
     * Pixels per minute of the day, recomputed at the start of each drawModes from the axis
     * bounds; it is 0 until the first draw, and touch code divides pixel distances by it.
     */
    private float WIDTH_TO_TIME;
    private Paint modeTimePaint;
    private TextPaint copyTextPaint;
    /**
     * Time badges of the selected mode, rebuilt by drawModeSelection on each draw; onDown
     * hit-tests them and stores the matching index in selected.
     */
    private ArrayList<Watches> mWatchesRects = new ArrayList<>();
    private Paint modeTextPaint;
    private TempSchedule mTempSchedule;
    /**
     * True when the current drag moves the mode's start edge, false for its end edge; taken from
     * the grabbed badge's isLeft in onTouchEvent.
     */
    private boolean isLeftDirection;
    private Bitmap mBorder;
    private Bitmap mCopyBorder;
    private Bitmap mCopyBorderNotSelected;
    /**
     * Width reserved beside the selected day for its badges, set by drawModes from the bitmap
     * widths.
     */
    float offsetBorder;
    /**
     * Index of the selected mode in the selected day's mode list, or -1.
     */
    private int mModePosition;
    /**
     * Selected day index 0–6, or -1; while a day is selected, the days before it are not drawn.
     */
    private int mModeDay;
    private TempSchedule.TempScheduleDay mDay;
    /**
     * These metrics are static, so every instance shares them and each constructor call reassigns
     * them from the current display metrics.
     */
    private static float GRAPH_OFFSET_START;
    private static float GRAPH_OFFSET_END;
    private static float LINE_OFFSET;
    private static float LINE_PADDING;
    private static float LINE_TOP_OFFSET;
    private static float TIME_AXIS_OFFSET;

    private static float LEFT_OFFSET;
    private static float RIGHT_OFFSET;

    /**
     * Pixel y of 0:00 and 24:00, written by drawTimeAxis and read by drawModes, which is why the
     * axis pass must run first.
     */
    private float startBorderY;
    private float endBorderY;
    private GestureDetector mGestureDetector;
    /**
     * Scratch list for the day being drawn; drawModes gives each day a new list, so the list
     * already stored in mTouchRectsByDay is not changed by the next day.
     */
    private ArrayList<RectF> mTouchRects = new ArrayList<>();
    /**
     * Mode rectangles from the last draw keyed by day index, where a rectangle's list position
     * equals the mode's index in that day's modes. Only drawn days are keys, so with day d
     * selected the keys run from d to 6.
     */
    private Map<Integer, ArrayList<RectF>> mTouchRectsByDay = new HashMap<>();
    /**
     * Top and bottom y of each mode per drawn day, filled alongside mTouchRectsByDay.
     */
    private Map<Integer, float[]> mModeStartYByDay = new HashMap<>();
    private Map<Integer, float[]> mModeEndYByDay = new HashMap<>();
    private HeatScheduleTimeDialog mDialog;
    /**
     * Hit boxes of the seven copy toggles in day-index order, rebuilt by drawCopy.
     */
    private ArrayList<RectF> mCopyTouch = new ArrayList<>();
    /**
     * Copy-target flag per day index; clearGridStates in the constructor puts all seven keys 0–6,
     * which copyDayToOthers relies on when it loops up to size().
     */
    private SparseBooleanArray mGridStates = new SparseBooleanArray();
    /**
     * Index in mWatchesRects of the badge hit by the last onDown, or -1.
     */
    private int selected;
    /**
     * Set from the schedule type: a day schedule shows one column and no copy toggles.
     */
    private boolean isDayType = false;

    /**
     * Builds every paint and decodes the three bitmaps once; the selection starts empty at -1 and
     * all copy flags start unchecked.
     */
    public HeatScheduleTimeView(Context context, AttributeSet attrs) {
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

        // Mode palette: drawModes uses colorN+1 for mode value N from 0 to 14 and color16 for any
        // other value.
        color1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color1.setColor(Color.parseColor("#FF977B"));
        color2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color2.setColor(Color.parseColor("#FF5B57"));
        color3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        color3.setColor(Color.parseColor("#FF1408"));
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

        // White background drawn under each day column before its modes.
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.WHITE);

        modeTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        modeTimePaint.setColor(Color.WHITE);
        modeTimePaint.setTextSize(getSp(10));

        modeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        modeTextPaint.setColor(Color.BLACK);
        modeTextPaint.setTextSize(getSp(10));

        mModePosition = -1;
        mModeDay = -1;
        selected = -1;
        // mBorder is the time badge drawn beside a dragged edge; the other two are the checked and
        // unchecked copy toggles, whose widths also drive column spacing in drawModes.
        mBorder = BitmapFactory.decodeResource(getResources(), R.drawable.ramecek_plan);
        mCopyBorder = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_on);
        mCopyBorderNotSelected = BitmapFactory.decodeResource(getResources(), R.drawable.topeni_tydenni_prehled_dny_off2);
        offsetBorder = 0;
        clearGridStates();
    }


    /**
     * Pass order matters: the axis sets startBorderY and endBorderY, drawModes records rectangles
     * from them, and the last two passes place badges and toggles from those rectangles.
     */
    @Override
    public void onDraw(Canvas canvas) {
        drawTimeAxis(canvas);
        drawModes(canvas);
        drawModeSelection(canvas);
        if (!isDayType)
            drawCopy(canvas);
    }

    private void drawModes(Canvas canvas) {
        // LEFT_OFFSET is overwritten on every draw; it sets the lower end of the column separators
        // below.
        LEFT_OFFSET = getDip(35);
        // Converts minutes to pixels: a 720 px span between 0:00 and 24:00 gives 720 / 1440 = 0.5
        // px per minute.
        WIDTH_TO_TIME = (endBorderY - startBorderY) / (24 * 60);

        // Column pitch leaves 100 px for the axis labels; a 1080 px wide view gives 980 / 7 = 140
        // px per day.
        float widthForDay = (getWidth() - 100) / 7.0f;
        mTouchRects.clear();
        mTouchRectsByDay.clear();
        mModeStartYByDay.clear();
        mModeEndYByDay.clear();
        if (mTempSchedule != null) {
            // original selection, restored after drawing a day schedule
            int selectedDay = mModeDay;
            // A day schedule with nothing selected is drawn as if day 0 were selected, giving it
            // the widened, full-alpha layout; the saved value is put back before the loop breaks.
            if (isDayType && selectedDay == -1) {
                mModeDay = 0;
            }
            for (int i = 0; i <= 6; i++) {
                // With a day selected, earlier days are skipped, so the selected day and the days
                // after it are drawn from the first column onwards.
                if (!(mModeDay <= i || mModeDay == -1))
                    continue;
                mDay = mTempSchedule.getDayByPosition(i);

                // The reserve is the copy-toggle width when the selected day has more than one
                // mode, otherwise the badge width.
                if (mTempSchedule.getDayByPosition(mModeDay).modes.size() > 1) {
                    offsetBorder = mCopyBorder.getWidth();
                } else
                    offsetBorder = mBorder.getWidth();

                // Columns shift left by the selected day: with day 2 selected, day 4 gets
                // positionToDraw 2, the third column.
                int positionToDraw = i;
                if (mModeDay <= i)
                    positionToDraw -= mModeDay == -1 ? 0 : mModeDay;
                float detla;
                float deltaEnd;

                // Days after the selected one move right by detla, leaving room for the badges and
                // copy toggles beside the selected day, which is itself 18 dp wider; with nothing
                // selected no column moves.
                if (mModeDay != i) {
                    if (mModeDay < 0) {
                        deltaEnd = getDip(0);
                        detla = 0;
                    } else if (mModeDay < i) {
                        deltaEnd = getDip(18);
                        detla = offsetBorder + mCopyBorder.getWidth() + getDip(6);
                    } else {
                        deltaEnd = getDip(0);
                        detla = 0;
                    }
                } else {
                    deltaEnd = getDip(18);
                    detla = offsetBorder + mCopyBorder.getWidth() + getDip(6);
                }
                float dayTextStart = mModeDay == i ? GRAPH_OFFSET_START : GRAPH_OFFSET_START + detla;

                // While a day is selected, every other day's label is dimmed to alpha 130.
                if (mModeDay > -1 && mModeDay != i)
                    daysText.setAlpha(130);
                else
                    daysText.setAlpha(255);

                // Week view labels each column with the day's short name in upper case, 20 dp from
                // the top; day view draws no label.
                if (!isDayType) {
                    switch (i) {
                        case 0:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_monday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                        case 1:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_tuesday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                        case 2:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_wednesday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                        case 3:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_thursday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                        case 4:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_friday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                        case 5:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_saturday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                        case 6:
                            canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_sunday_short).toUpperCase(), dayTextStart + widthForDay * positionToDraw, getDip(20), daysText);
                            break;
                    }
                }

                // A fresh list per day, because the previous one is now owned by mTouchRectsByDay.
                mTouchRects = new ArrayList<>();
                float[] startYByDay = new float[mDay.modes.size()];
                float[] endYByDay = new float[mDay.modes.size()];
                // The background spans the whole column from 0:00 to 24:00; the selected column
                // extends right by deltaEnd, and the others shift by detla.
                canvas.drawRect(GRAPH_OFFSET_START + (mModeDay == i ? 0 : detla) + widthForDay * positionToDraw, startBorderY, GRAPH_OFFSET_END + (mModeDay == i ? deltaEnd : detla) + widthForDay * positionToDraw, startBorderY + WIDTH_TO_TIME * 24 * 60, bgPaint);

                int position = 0;
                for (TempSchedule.TempDayMode mode : mDay.modes) {
                    position++;
                    Paint paint;
                    // Temperature with one decimal in the default locale, e.g. 21.5 gives 21.5°,
                    // or 21,5° where a comma is the decimal separator.
                    String tempValue = String.format(Locale.getDefault(), "%.1f°", mode.temp);
                    switch (mode.mode) {
                        case 0:
                            paint = color1;
                            break;
                        case 1:
                            paint = color2;
                            break;
                        case 2:
                            paint = color3;
                            break;
                        case 3:
                            paint = color4;
                            break;
                        case 4:
                            paint = color5;
                            break;
                        case 5:
                            paint = color6;
                            break;
                        case 6:
                            paint = color7;
                            break;
                        case 7:
                            paint = color8;
                            break;
                        case 8:
                            paint = color9;
                            break;
                        case 9:
                            paint = color10;
                            break;
                        case 10:
                            paint = color11;
                            break;
                        case 11:
                            paint = color12;
                            break;
                        case 12:
                            paint = color13;
                            break;
                        case 13:
                            paint = color14;
                            break;
                        case 14:
                            paint = color15;
                            break;
                        default:
                            paint = color16;
                            break;
                    }
                    // The palette paints are shared by all days, so alpha must be reset for every
                    // mode before it is drawn.
                    if (mModeDay > -1 && mModeDay != i)
                        paint.setAlpha(130);
                    else
                        paint.setAlpha(255);

                    // Mode times are minutes from midnight: with startBorderY 100 and 0.5 px/min,
                    // a mode from 360 to 480 (6:00–8:00) spans y 280 to 340.
                    float topY = startBorderY + (mode.startTime) * WIDTH_TO_TIME + 0;
                    float bottomY = topY + (mode.endTime - mode.startTime) * WIDTH_TO_TIME;
                    startYByDay[position - 1] = topY;
                    endYByDay[position - 1] = bottomY;

                    // The fill is inset by 1 px on each side, so the white background shows as a
                    // thin line between neighbouring modes.
                    if (mModeDay == i)
                        canvas.drawRect(GRAPH_OFFSET_START + widthForDay * positionToDraw + 1, topY + 1, GRAPH_OFFSET_END + deltaEnd - 1 + widthForDay * positionToDraw, bottomY - 1, paint);
                    else
                        canvas.drawRect(GRAPH_OFFSET_START + detla + widthForDay * positionToDraw + 1, topY + 1, GRAPH_OFFSET_END + detla - 1 + widthForDay * positionToDraw, bottomY - 1, paint);
                    // Only the selected day records its widened rectangle and shows temperatures,
                    // and only on blocks taller than the text size.
                    if (mModeDay == i) {
                        mTouchRects.add(new RectF(GRAPH_OFFSET_START + widthForDay * positionToDraw, topY, GRAPH_OFFSET_END + deltaEnd - 1 + widthForDay * positionToDraw, bottomY));
                        if (bottomY - topY > modeTextPaint.getTextSize()) {
                            canvas.drawText(tempValue, GRAPH_OFFSET_END + deltaEnd + widthForDay * positionToDraw - modeTextPaint.measureText(tempValue) - getDip(3), bottomY - getDip(5), modeTextPaint);
                        }
                    } else {
                        mTouchRects.add(new RectF(GRAPH_OFFSET_START + detla + widthForDay * positionToDraw, topY, GRAPH_OFFSET_END + detla - 1 + widthForDay * positionToDraw, bottomY));
                    }
                }
                // The three maps share the day index as key, so touch code can look up the
                // rectangles of any drawn day.
                mTouchRectsByDay.put(i, mTouchRects);
                mModeStartYByDay.put(i, startYByDay);
                mModeEndYByDay.put(i, endYByDay);


                // Week view draws a separator after every column but the last; day view stops
                // after its single column and restores the saved selection.
                if (!isDayType) {
                    if (i != 6) {
                        canvas.drawLine(detla + getDip(77) + widthForDay * positionToDraw, WIDTH_TO_TIME * 45, getDip(77) + detla + widthForDay * positionToDraw, LEFT_OFFSET + WIDTH_TO_TIME * 24 * 60, timeAxisLinePaint);
                    }
                } else {
                    mModeDay = selectedDay;
                    break;
                }
            }
        } else {
            // With no schedule set, a fixed sample week is drawn: five bands per column ending at
            // minutes 500, 750, 1150, 1300 and 1440 (8:20, 12:30, 19:10, 21:40, 24:00). No touch
            // rectangles are recorded, so touches hit no mode.
            for (int i = 0; i <= 6; i++) {
                switch (i) {
                    case 0:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_monday_short).toUpperCase(), getDip(45) + i * widthForDay, getDip(20), daysText);
                        break;
                    case 1:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_tuesday_short).toUpperCase(), getDip(48) + i * widthForDay, getDip(20), daysText);
                        break;
                    case 2:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_wednesday_short).toUpperCase(), getDip(46) + i * widthForDay, getDip(20), daysText);
                        break;
                    case 3:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_thursday_short).toUpperCase(), getDip(48) + i * widthForDay, getDip(20), daysText);
                        break;
                    case 4:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_friday_short).toUpperCase(), getDip(50) + i * widthForDay, getDip(20), daysText);
                        break;
                    case 5:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_saturday_short).toUpperCase(), getDip(47) + i * widthForDay, getDip(20), daysText);
                        break;
                    case 6:
                        canvas.drawText(ITPMApplication.getStringValue(R.string.temp_schedule_sunday_short).toUpperCase(), getDip(47) + i * widthForDay, getDip(20), daysText);
                        break;
                }
                canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i, startBorderY, GRAPH_OFFSET_END + widthForDay * i, startBorderY + WIDTH_TO_TIME * 24 * 60, bgPaint);
                if (i == 0) {
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + 1, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 50 - 0.5f, color1);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 50 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 75 - 0.5f, color3);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 75 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 115 - 0.5f, color2);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 115 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 130 - 0.5f, color4);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 130 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 144 - 1, color1);
                } else {
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + 1, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 50 - 0.5f, color1);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 50 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 75 - 0.5f, color3);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 75 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 115 - 0.5f, color2);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 115 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 130 - 0.5f, color4);
                    canvas.drawRect(GRAPH_OFFSET_START + widthForDay * i + 1, startBorderY + WIDTH_TO_TIME * 10 * 130 + 0.5f, GRAPH_OFFSET_END - 1 + widthForDay * i, startBorderY + WIDTH_TO_TIME * 10 * 144 - 1, color1);
                }
                if (i != 6)
                    canvas.drawLine(getDip(77) + widthForDay * i, WIDTH_TO_TIME * 45, getDip(77) + widthForDay * i, LEFT_OFFSET + WIDTH_TO_TIME * 24 * 60, timeAxisLinePaint);
            }
        }
    }

    /**
     * Splits the view height, minus 38 stroke widths, into 96 quarter-hour steps and labels every
     * fourth step, each hour, at x 35 px. A 1000 px view with a 3 px stroke gives (1000 − 114) /
     * 96 ≈ 9.23 px per step.
     */
    private void drawTimeAxis(Canvas canvas) {
        float startPoint = getDip(43) + timeAxisLinePaint.getStrokeWidth();
        // Text height from ascent to descent; every label's baseline is raised by half of it.
        float space = (timeAxisText.getFontMetrics().descent) - (timeAxisText.getFontMetrics().ascent);
        float delta = (getHeight() - (38 * timeAxisLinePaint.getStrokeWidth())) / 96.0f;
        canvas.drawText("0", 35, startPoint + delta * 0 - space / 2, timeAxisText);
        // 0:00 sits a full text height above the first step, and endBorderY, set at step 96, sits
        // half a height above the last, so WIDTH_TO_TIME spans these two marks.
        startBorderY = startPoint + delta * 0 - space;
        for (int i = 1; i <= 96; i++) {
            float yPos = startPoint + delta * i;
            String s = null;
            // Steps 24, 48, 72 and 96 take the labels 6, 12, 18 and 24; other multiples of 4 show
            // the hour number i / 4.
            if (i % 24 == 0) {
                switch (i / 24) {
                    case 1:
                        s = "6";
                        break;
                    case 2:
                        s = "12";
                        break;
                    case 3:
                        s = "18";
                        break;
                    case 4:
                        s = "24";
                        break;

                }
                float start = 35;
                if (s != null) {
                    float textSize = timeAxisText.measureText(s);
                    canvas.drawText(s, start, yPos - space / 2, timeAxisText);
                }
                if (s != null && s.equals("24"))
                    endBorderY = yPos - space / 2;
            } else if (i % 4 == 0) {
                s = (i / 4) + "";
                float start = 35;
                float textSize = timeAxisText.measureText(s);
                canvas.drawText(s, start, yPos - space / 2, timeAxisText);
            }
        }

        float textSize = timeAxisText.measureText("24");
    }

    /**
     * Places up to two time badges right of the selected mode's rectangle: one centred on its top
     * edge showing the start time, unless it is the first mode, and one centred on its bottom edge
     * showing the end time, unless it is the last. The first mode's start and the last mode's end
     * therefore get no badge. Rectangles come from this draw's mTouchRectsByDay.
     */
    private void drawModeSelection(Canvas canvas) {
        float startY = LINE_TOP_OFFSET;
        float height = LINE_OFFSET;
        float paddingY = LINE_PADDING;
        float paddingX = getDip(6);

        if (mModePosition >= 0 || mModeDay >= 0) {
            // When the day or mode index lies outside the recorded rectangles, the method returns
            // before the badge list is cleared, so mWatchesRects keeps its previous badges.
            if (mModeDay >= 7)
                return;
            if (mModePosition >= mTouchRectsByDay.get(mModeDay).size()) {
                return;
            }
            mWatchesRects.clear();
            // Start badge: this branch requires a position above 0, so isLeft comes out true and
            // dragging it moves the start time.
            if (mModePosition > 0)
                mWatchesRects.add(new Watches(
                        (mTouchRectsByDay.get(mModeDay).get(mModePosition).right),
                        (mTouchRectsByDay.get(mModeDay).get(mModePosition).top - (mBorder.getHeight() / 2.0f)),
                        ((mTouchRectsByDay.get(mModeDay).get(mModePosition).right) + mBorder.getWidth()),
                        (mTouchRectsByDay.get(mModeDay).get(mModePosition).top + (mBorder.getHeight() / 2.0f)),
                        mModePosition == 0 ? false : true,
                        true,
                        mTempSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).startTime,
                        mTempSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).endTime));
            // End badge: this branch excludes the last mode, so isLeft comes out false and
            // dragging it moves the end time.
            if (mModePosition != mTouchRectsByDay.get(mModeDay).size() - 1)
                mWatchesRects.add(new Watches(
                        (mTouchRectsByDay.get(mModeDay).get(mModePosition).right),
                        (mTouchRectsByDay.get(mModeDay).get(mModePosition).bottom - (mBorder.getHeight() / 2.0f)),
                        ((mTouchRectsByDay.get(mModeDay).get(mModePosition).right) + mBorder.getWidth()),
                        (mTouchRectsByDay.get(mModeDay).get(mModePosition).bottom + (mBorder.getHeight() / 2.0f)),
                        mModePosition == mTouchRectsByDay.get(mModeDay).size() - 1 ? true : false,
                        false,
                        mTempSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).startTime,
                        mTempSchedule.getDayByPosition(mModeDay).modes.get(mModePosition).endTime));
            for (Watches w : mWatchesRects) {
                canvas.drawBitmap(mBorder, w.left, w.top, null);
                // Each badge shows its own edge's time as HH:MM, centred in the bitmap and shifted
                // 3 dp right.
                String timeTxt = getTimeFromMinute(w.isStart ? w.startTime : w.endTime);
                canvas.drawText(timeTxt, w.left + (mBorder.getWidth() / 2.0f) - modeTimePaint.measureText(timeTxt) / 2.0f + getDip(3), w.top + (mBorder.getHeight() / 2.0f) + modeTimePaint.getTextSize() / 2.0f - getDip(1.5f), modeTimePaint);
            }
        }
    }

    /**
     * Draws a column of seven day toggles right of the selected day, spread from the top of its
     * first mode to the bottom of its last. Rows are height + 7.9 dp apart, where height is a
     * seventh of that span, and the last row is pinned to the bottom instead. Each toggle's hit
     * box goes into mCopyTouch in day order for onDown.
     */
    private void drawCopy(Canvas canvas) {
        if (mModeDay < 0)
            return;

        mCopyTouch.clear();
        float itemOffsetY;
        float startX;
        float endY;

        // The column starts 7 dp right of the first badge; with no badges it starts beside the
        // selected mode's own rectangle.
        if (mModePosition >= 0 && mWatchesRects.size() > 0) {
            startX = mWatchesRects.get(0).right + getDip(7);
            itemOffsetY = mTouchRectsByDay.get(mModeDay).get(0).top;
            endY = mTouchRectsByDay.get(mModeDay).get(mTouchRectsByDay.get(mModeDay).size() - 1).bottom;
        } else {
            startX = mTouchRectsByDay.get(mModeDay).get(mModePosition).right + getDip(7);
            itemOffsetY = mTouchRectsByDay.get(mModeDay).get(0).top;
            endY = mTouchRectsByDay.get(mModeDay).get(mTouchRectsByDay.get(mModeDay).size() - 1).bottom;
        }

        float height = (endY - itemOffsetY) / 7.0f;

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.parseColor("#00C0F3"));
        bg.setTextSize(getSp(12));

        // timeAxisLinePaint is shared with the column separators, so its stroke is narrowed only
        // for this line and then reset to 1 dp.
        timeAxisLinePaint.setStrokeWidth(getDip(0.8f));
        canvas.drawLine(startX, itemOffsetY, startX, endY, timeAxisLinePaint);
        timeAxisLinePaint.setStrokeWidth(getDip(1));

        for (int i = 0; i < 7; i++) {
            // Checked days use the checked bitmap with black text; unchecked days use the other
            // bitmap with white text.
            if (mGridStates.get(i)) {
                if (i == 6) {
                    canvas.drawBitmap(mCopyBorder, startX, endY - mCopyBorderNotSelected.getHeight(), null);
                } else
                    canvas.drawBitmap(mCopyBorder, startX, itemOffsetY + i * (height + getDip(7.9f)), null);

                copyTextPaint.setColor(Color.BLACK);
                copyTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            } else {
                if (i == 6) {
                    canvas.drawBitmap(mCopyBorderNotSelected, startX, endY - mCopyBorderNotSelected.getHeight(), null);
                } else
                    canvas.drawBitmap(mCopyBorderNotSelected, startX, itemOffsetY + i * (height + getDip(7.9f)), null);

                copyTextPaint.setColor(Color.WHITE);
                copyTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            // The last row is aligned to endY so the column ends with the last mode; its hit box
            // runs from the regular row position down to the bottom of that aligned bitmap.
            if (i == 6) {
                mCopyTouch.add(new RectF(startX, itemOffsetY + i * (height + getDip(7.9f)), startX + mCopyBorder.getWidth(), endY - mCopyBorderNotSelected.getHeight() + mCopyBorder.getHeight()));
                canvas.drawText(
                        getResources().getString(res[i]).toUpperCase(),
                        startX + mCopyBorder.getWidth() / 2.0f - (modeTimePaint.measureText(getResources().getString(res[i]))) / 2.0f,
                        (endY - mCopyBorderNotSelected.getHeight())
                                + mCopyBorder.getHeight() / 2.0f + (modeTimePaint.getTextSize()) / 3.0f,
                        copyTextPaint);
            } else {
                mCopyTouch.add(new RectF(startX, itemOffsetY + i * (height + getDip(7.9f)), startX + mCopyBorder.getWidth(), itemOffsetY + i * (height + getDip(7.9f)) + mCopyBorder.getHeight()));
                canvas.drawText(
                        getResources().getString(res[i]).toUpperCase(),
                        startX + mCopyBorder.getWidth() / 2.0f - (modeTimePaint.measureText(getResources().getString(res[i]))) / 2.0f,
                        (itemOffsetY + i * (height + getDip(7.9f))) + mCopyBorder.getHeight() / 2.0f + (modeTimePaint.getTextSize()) / 3.0f,
                        copyTextPaint);
            }
        }
    }

    /**
     * Unchecks all seven copy targets; called on construction, on deselection and whenever another
     * day becomes selected.
     */
    public void clearGridStates() {
        for (int i = 0; i < 7; i++) {
            mGridStates.put(i, false);
        }
    }


    /**
     * Replaces the modes of every checked day with new TempDayMode objects copied field by field
     * from the selected day's modes, original start and end times included, so the days do not
     * share mode objects. touchCopy cannot check the source day, and the flags stay set after
     * copying.
     */
    public void copyDayToOthers() {
        int gridValues = mGridStates.size();
        for (int i = 0; i < gridValues; i++) {
            if (mGridStates.get(i)) {
                TempSchedule.TempScheduleDay day = mTempSchedule.getDayByPosition(i);
                day.modes = new ArrayList<>();
                for (TempSchedule.TempDayMode mode : mTempSchedule.getDayByPosition(mModeDay).modes) {
                    TempSchedule.TempDayMode m = new TempSchedule.TempDayMode(mode.mode, mode.temp, mode.duration, mode.startTime, mode.endTime);
                    m.originalEndTime = mode.originalEndTime;
                    m.originalStartTime = mode.originalStartTime;
                    day.modes.add(m);
                }
            }
        }
        invalidate();
    }


    /**
     * Formats minutes from midnight as HH:MM: 450 gives 07:30 and 1440 gives 24:00.
     */
    private String getTimeFromMinute(int time) {
        String result = "";
        int hours = time / 60;

        result += String.format("%02d", hours);
        result += ":";
        result += String.format("%02d", (time - hours * 60));
        return result;
    }

    /**
     * Width left after both side offsets; LEFT_OFFSET here is the value the last drawModes set.
     */
    private float getCorrectedWidth() {
        return getWidth() - (LEFT_OFFSET) - RIGHT_OFFSET;
    }

    /**
     * Passes the mode and its position to the selected day's editMode along with the schedule's
     * default temperature, then redraws; mModeDay must name a day.
     */
    public void addMode(TempSchedule.TempDayMode currentMode, int currentModePosition) {
        mDay = mTempSchedule.getDayByPosition(mModeDay);
        mDay.editMode(currentMode, currentModePosition, mTempSchedule.defaultTemperature);
        invalidate();
    }

    /**
     * Same as the overload above, but for an explicit day index instead of the selected one.
     */
    public void addMode(TempSchedule.TempDayMode currentMode, int currentModePosition, int day) {
        mDay = mTempSchedule.getDayByPosition(day);
        mDay.editMode(currentMode, currentModePosition, mTempSchedule.defaultTemperature);
        invalidate();
    }

    /**
     * Deletes through the day model, then deselectMode clears the selection and copy flags, so the
     * view ends with nothing selected.
     */
    public void deleteMode(int position, int day) {
        mDay = mTempSchedule.getDayByPosition(day);
        mModePosition = mDay.deleteMode(position);
        deselectMode();
        invalidate();
    }


    /**
     * Converts dp to pixels using the current display density.
     */
    private float getDip(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Converts sp to pixels, so the text follows the user's font scale.
     */
    private float getSp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }


    /**
     * A type equal to DAY in any letter case switches to the single-column layout without copy
     * toggles; schedule.type must be non-null.
     */
    public void setTempSchedule(TempSchedule schedule) {
        this.mTempSchedule = schedule;
        isDayType = mTempSchedule.type.equalsIgnoreCase("DAY");
        invalidate();
    }

    public TempSchedule getTempSchedule() {
        return mTempSchedule;
    }

    /**
     * The dialog gets changeFlipper calls when the selected day changes, and supplies the fragment
     * manager and end listener for the edit dialog opened on a long press, so it must be set
     * before one.
     */
    public void setCurrentDialog(HeatScheduleTimeDialog dialog) {
        this.mDialog = dialog;
    }

    /**
     * Clears the day and mode selection and the copy flags; the next draw then shows every day
     * without badges.
     */
    public void deselectMode() {
        mModeDay = -1;
        mModePosition = -1;
        clearGridStates();
        invalidate();
    }

    /**
     * Short day-name strings in day-index order, used as copy-toggle labels.
     */
    private static final int[] res = new int[]{
            R.string.temp_schedule_monday_short,
            R.string.temp_schedule_tuesday_short,
            R.string.temp_schedule_wednesday_short,
            R.string.temp_schedule_thursday_short,
            R.string.temp_schedule_friday_short,
            R.string.temp_schedule_saturday_short,
            R.string.temp_schedule_sunday_short};

    /**
     * The gesture detector sees every event first; when it reports consumption, such as a down on
     * a mode or copy toggle or a tap handled by onSingleTapUp, handling ends there. An up or
     * cancel that gets past it tidies the selected day through redefineModes and
     * joinAndDeleteModes, which returns the selected mode's new index. Other events drag a badge
     * only when onDown hit one and a mode is selected.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector.onTouchEvent(event))
            return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDay = mTempSchedule.getDayByPosition(mModeDay);
                mDay.redefineModes();
                mModePosition = mDay.joinAndDeleteModes(mModePosition);
                Log.e(null, mModePosition + "");
                invalidate();
                return true;
        }
        int currentSelected = selected;
        boolean inFullRect = false;
        // The y tests accept every position except exactly the bottom edge, so once onDown picked
        // a badge, the drag goes on wherever the finger moves vertically.
        if (currentSelected >= 0) {
            Watches s = mWatchesRects.get(currentSelected);
            if (s.top < s.bottom
                    && (event.getY() >= s.top || event.getY() <= s.top)
                    && (event.getY() < s.bottom || event.getY() > s.bottom)) {
                isLeftDirection = s.isLeft;
                inFullRect = true;
            }
        }
        // Returning false from a down means, under Android's touch dispatch, that the rest of that
        // gesture is not delivered to this view.
        if (!inFullRect)
            return false;
        if (mModePosition == -1) {
            return false;
        }
        processTouch(event);
        return true;
    }

    /**
     * Moves one edge of the selected mode by how far the finger is past that edge of the mode's
     * rectangle from the last draw. Once a redraw records the new times, later moves measure from
     * the moved edge, so the edge follows the finger in steps.
     */
    private void processTouch(MotionEvent event) {
        TempSchedule.TempDayMode m = mTempSchedule.getDayByPosition(mModeDay).modes.get(mModePosition);
        RectF rg = mTouchRectsByDay.get(mModeDay).get(mModePosition);
        float startDelta = m.startTime;
        float endDelta = m.endTime;
        mDay = mTempSchedule.getDayByPosition(mModeDay);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int diff;
                if (isLeftDirection) {
                    // diff is positive when the finger is above the start edge or below the end
                    // edge, meaning the mode grows.
                    diff = (int) (rg.top - event.getY());
                } else {
                    diff = (int) (event.getY() - rg.bottom);
                }
                // drag distance in minutes, snapped to 10-minute steps
                int minutes = (int) (diff / WIDTH_TO_TIME / 3.0f) / 10 * 10;
                // At 0.5 px/min a 40 px diff is 80 min, damped by 3 to 26 and snapped to 20; −40
                // px gives −20 because integer division truncates toward zero.
                if (isLeftDirection) {
                    startDelta = m.startTime - minutes;
                } else {
                    endDelta = m.endTime + minutes;
                }

                // The event is dropped without a redraw when the mode would be under 30 px tall,
                // which at 0.5 px/min is 60 minutes.
                if ((endDelta - startDelta) * WIDTH_TO_TIME < 30)
                    return;


                m.startTime = (int) startDelta;
                m.endTime = (int) endDelta;

                // Times are clamped to 0–1440 minutes; because of the else, the end is clamped
                // only when the start is in range.
                if (m.startTime < 0)
                    m.startTime = 0;
                else if (m.endTime > 24 * 60)
                    m.endTime = 24 * 60;
                // The day model's recountModes gets the moved edge and the mode index, so it can
                // rework the rest of the day around the change.
                mDay.recountModes(isLeftDirection, mModePosition);
                break;
        }


        invalidate();
    }

    /**
     * Toggles a day's copy flag; the selected source day can never be toggled.
     */
    private void touchCopy(int position) {
        if (position != mModeDay) {
            boolean currentStatus = mGridStates.get(position);
            mGridStates.put(position, !currentStatus);
        }
    }

    /**
     * Hit-tests in order: badges, storing the index in selected and going on; then mode
     * rectangles, which set mDay to that day and return true so the detector goes on to report
     * taps and long presses; then copy toggles, which toggle on the press itself. Returns false
     * when nothing was hit.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        selected = -1;
        int position = 0;
        for (Watches w : mWatchesRects) {
            if (e.getY() > w.top && e.getY() < w.bottom && e.getX() > w.left && e.getX() < w.right) {
                selected = position;
                break;
            }
            position++;
        }
        // Keys start at the first drawn day: with day 2 selected in week view, days 2 to 6 are
        // stored and 7 − 5 = 2; day view assumes key 0.
        int day = isDayType ? 0 : 7 - mTouchRectsByDay.size();
        for (int i = 0; i < mTouchRectsByDay.size(); i++) {
            for (RectF r : mTouchRectsByDay.get(i + day)) {
                // Rectangles with zero width are skipped.
                if (r.contains(e.getX(), e.getY()) && (r.left != r.right)) {
                    mDay = mTempSchedule.getDayByPosition(i + day);
                    return true;
                }
            }
        }
        position = 0;
        for (RectF r : mCopyTouch) {
            if (r.contains(e.getX(), e.getY())) {
                touchCopy(position);
                return true;
            }
            position++;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Finds the mode under the press among the drawn days, where the last match wins, and opens
     * HeatScheduleEditDialogNew for it through mDialog's fragment manager with mDialog as its end
     * listener. The last argument says whether mDay, the day onDown set, has a single mode.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        int day = isDayType ? 0 : 7 - mTouchRectsByDay.size();
        int selectedItemPosition = -1;
        int selectedEditDay = -1;
        for (int i = 0; i < mTouchRectsByDay.size(); i++) {
            int position = 0;
            for (RectF r : mTouchRectsByDay.get(i + day)) {
                if (r.contains(e.getX(), e.getY())) {
                    selectedItemPosition = position;
                    selectedEditDay = i + day;
                }
                position++;
            }
        }
        // With no mode under the press, no editor is opened.
        if (selectedItemPosition == -1) {
            for (int i = 0; i < mTouchRectsByDay.size(); i++) {
                int position = 0;
                for (RectF r : mTouchRectsByDay.get(i + day)) {
                    if (r.contains(e.getX(), e.getY())) {
                        mModePosition = position;
                        if (mModeDay != i + day) {
                            clearGridStates();
                            if (mDialog != null)
                                mDialog.changeFlipper(!isDayType);
                        }
                        mModeDay = i + day;
                        mDay = mTempSchedule.getDayByPosition(mModeDay);
                        invalidate();
                        return;
                    }
                    position++;
                }
            }
            return;
        }
        HeatScheduleEditDialogNew dialogNew = HeatScheduleEditDialogNew.newInstance(mTempSchedule, mTempSchedule.getDayByPosition(selectedEditDay).modes.get(selectedItemPosition), selectedEditDay, selectedItemPosition, mDay.modes.size() == 1 ? true : false);
        dialogNew.setOnIntervalDialogEndListener(mDialog);
        dialogNew.show(mDialog.getFragmentManager(), "scheduleEditDialog");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Selects the tapped mode and its day; a change of day unchecks every copy target and calls
     * changeFlipper with true in week view. mDay is read first, so a draw with a schedule or an
     * earlier onDown must have set it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mDay.modes.size() == 0)
            return false;
        int day = isDayType ? 0 : 7 - mTouchRectsByDay.size();
        for (int i = 0; i < mTouchRectsByDay.size(); i++) {
            int position = 0;
            for (RectF r : mTouchRectsByDay.get(i + day)) {
                if (r.contains(e.getX(), e.getY())) {
                    mModePosition = position;
                    if (mModeDay != i + day) {
                        clearGridStates();
                        if (mDialog != null)
                            mDialog.changeFlipper(!isDayType);
                    }
                    mModeDay = i + day;
                    mDay = mTempSchedule.getDayByPosition(mModeDay);
                    invalidate();
                    return true;
                }
                position++;
            }
        }


        return false;
    }

    /**
     * A time badge: its rectangle, whether dragging it moves the start (isLeft), whether it shows
     * startTime or endTime (isStart), and the mode's two times when the badge was built.
     */
    private class Watches extends RectF {
        public boolean isLeft;
        public boolean isStart;
        public int startTime, endTime;

        public Watches(float left, float top, float right, float bottom, boolean isLeft, boolean isStart, int startTime, int endTime) {
            super(left, top, right, bottom);
            this.isLeft = isLeft;
            this.isStart = isStart;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

}
