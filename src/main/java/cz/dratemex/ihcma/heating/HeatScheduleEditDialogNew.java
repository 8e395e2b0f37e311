/*
 * Edits or creates one heating interval (start, end, temperature) on a day of a TempSchedule and
 * reports the result to an OnIntervalDialogEndListener. newInstance packs the schedule, the
 * existing interval (null when new), the day index and the interval index (-1 when new) into
 * arguments. onCreate unpacks them, and onCreateDialog builds a view pre-filled from the interval.
 * Tapping a field opens a day, time or temperature picker whose result returns through onDialogEnd
 * and updates the held state. Save runs checkValues and then saveSchedule, which emits one
 * interval, or two when the end is not after the start. Delete reports the interval index unless
 * the day was changed.
 */
package cz.dratemex.ihcma.heating;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.listeners.OnIntervalDialogEndListener;
import cz.dratemex.ihcma.view.FragPicker;
import cz.dratemex.ihcma.view.TempPickerDialog;
import cz.dratemex.ihcma.view.TimePickerDialog;

import java.util.Locale;

public class HeatScheduleEditDialogNew extends DialogFragment implements View.OnClickListener, OnDialogEndListener {

    /**
     * Day-name string ids with Monday first. An index here is a day position, and the day picker's
     * result is matched back against these strings.
     */
    private static final int[] res = {
            R.string.temp_schedule_monday,
            R.string.temp_schedule_tuesday,
            R.string.temp_schedule_wednesday,
            R.string.temp_schedule_thursday,
            R.string.temp_schedule_friday,
            R.string.temp_schedule_saturday,
            R.string.temp_schedule_sunday
    };

    /**
     * -1 means no day is chosen. mDayPositionOldValue keeps the day the interval came from, so a
     * move to another day can be detected.
     */
    private int mDayPosition = 0;
    private int mDayPositionOldValue = 0;
    private TextView day;
    private TextView temp;
    /**
     * Seconds since midnight, the unit the time picker uses; TempDayMode stores minutes instead.
     */
    private int secondsFrom = 0;
    private int secondsTo = 0;
    private double temperature = 0;
    private TempSchedule mTempSchedule;
    private OnIntervalDialogEndListener mListener;
    private TempSchedule.TempDayMode mMode;
    private int mModeId;
    private int mModePosition;
    /**
     * isDayChanged is only set for existing intervals, when the picked day differs from the
     * original one; isNew is true when the interval index is -1.
     */
    private boolean isDayChanged = false;
    private boolean isNew = false;
    private boolean isDayType = false;

    public static HeatScheduleEditDialogNew newInstance(TempSchedule schedule, TempSchedule.TempDayMode mode, int dayPosition, int position, boolean limit) {
        HeatScheduleEditDialogNew tsed = new HeatScheduleEditDialogNew();
        Bundle b = new Bundle();
        b.putSerializable("schedule", schedule);
        b.putSerializable("mode", mode);
        b.putInt("dayPosition", dayPosition);
        b.putInt("position", position);
        b.putBoolean("limitEditing", limit);
        tsed.setArguments(b);
        return tsed;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTempSchedule = (TempSchedule) getArguments().getSerializable("schedule");
        mMode = (TempSchedule.TempDayMode) getArguments().getSerializable("mode");
        mDayPosition = getArguments().getInt("dayPosition");
        mModePosition = getArguments().getInt("position");
        // -1 means no mode id yet; one is taken from assignModeId when the interval is saved.
        mModeId = mMode == null ? -1 : mMode.mode;
        mDayPositionOldValue = getArguments().getInt("dayPosition");
        if (mModePosition == -1) {
            isNew = true;
        }
        // For a "DAY" schedule the day selector is hidden and checkValues forces day 0.
        isDayType = mTempSchedule.type.equalsIgnoreCase("DAY");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog mDialog = new Dialog(getActivity(), getTheme());
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setOnDismissListener(this);
        // The content is set here rather than through onCreateView, so getDialog().findViewById
        // works when picker results arrive in onDialogEnd.
        mDialog.setContentView(setupContentView());
        return mDialog;
    }

    private View setupContentView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.heat_schedule_edit_dialog_new, null, false);

        setupHeader(v);
        setupFooter(v);

        return v;
    }

    private void setupHeader(View v) {
        v.findViewById(R.id.selectDay).setOnClickListener(this);
        v.findViewById(R.id.selectFrom).setOnClickListener(this);
        v.findViewById(R.id.selectTo).setOnClickListener(this);
        v.findViewById(R.id.selectTemp).setOnClickListener(this);
        day = (TextView) v.findViewById(R.id.selectDayText);
        temp = (TextView) v.findViewById(R.id.selectTempText);

        if (mDayPosition != -1) {
            // With -1 the day label keeps the text from the layout until a day is picked.
            day.setText(res[mDayPosition]);
        }

        if (isDayType) {
            v.findViewById(R.id.selectDay).setVisibility(View.GONE);
        }

        if (mMode != null) {
            // Minutes to seconds for the picker. For example, startTime 390 becomes 23400 s, which
            // is 6 h and 30 min, shown as "06:30".
            secondsFrom = mMode.startTime * 60;
            int hoursTemp = secondsFrom / 3600;
            int minutesTemp = (secondsFrom - hoursTemp * 3600) / 60;
            ((TextView) v.findViewById(R.id.selectFromText)).setText(String.format("%02d", hoursTemp) + ":" + String.format("%02d", minutesTemp));

            secondsTo = mMode.endTime * 60;
            hoursTemp = secondsTo / 3600;
            minutesTemp = (secondsTo - hoursTemp * 3600) / 60;
            ((TextView) v.findViewById(R.id.selectToText)).setText(String.format("%02d", hoursTemp) + ":" + String.format("%02d", minutesTemp));

            temperature = mMode.temp;
            // Uses the default locale, so the decimal separator follows the device; the time
            // strings are formatted without a locale.
            temp.setText(String.format(Locale.getDefault(), "%.1f °C", temperature));
        }
    }

    private void setupFooter(View v) {
        v.findViewById(R.id.delete).setOnClickListener(this);
        v.findViewById(R.id.save).setOnClickListener(this);
        // A new interval has nothing to delete, so the delete button is removed.
        if (mMode == null) {
            v.findViewById(R.id.delete).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh TempDayMode and reuses the existing mode id. The original interval index (-1
     * when new) is reported. The five-argument form also adds the original day index, and is used
     * only after the day was changed.
     */
    private void addSingleInterval(int hFrom, int mFrom, int hTo, int mTo, double temp) {
        mMode = new TempSchedule.TempDayMode();
        if (mModeId == -1) {
            mModeId = assignModeId();
        }
        mMode.mode = mModeId;
        mMode.temp = temp;
        mMode.startTime = hFrom * 60 + mFrom;
        mMode.endTime = hTo * 60 + mTo;
        mMode.duration = mMode.endTime - mMode.startTime;
        if (mListener != null) {
            if (isDayChanged) {
                mListener.onDialogEnd(OnIntervalDialogEndListener.IntervalDialogType.addCurrentDaySchedule, mMode, mModePosition, mDayPosition, mDayPositionOldValue);
            } else {
                mListener.onDialogEnd(OnIntervalDialogEndListener.IntervalDialogType.addCurrentDaySchedule, mMode, mModePosition, mDayPosition);
            }
        }

    }

    // Interval crossing midnight: the part until midnight stays on the current day, the rest goes to the next day
    private void addSplitInterval(int hFrom, int mFrom, int hTo, int mTo, double temp) {
        mMode = new TempSchedule.TempDayMode();
        if (mModeId == -1) {
            mModeId = assignModeId();
        }
        mMode.mode = mModeId;
        mMode.startTime = hFrom * 60 + mFrom;
        // Example: 22:00 to 06:00 gives a first part of 1320–1440 minutes (duration 120) at the
        // original index. The second part, 0–360, is reported as addNextDaySchedule with index -1.
        mMode.endTime = 24 * 60;
        mMode.duration = mMode.endTime - mMode.startTime;
        mMode.temp = temp;
        if (mListener != null) {
            if (isDayChanged) {
                mListener.onDialogEnd(OnIntervalDialogEndListener.IntervalDialogType.addCurrentDaySchedule, mMode, mModePosition, mDayPosition, mDayPositionOldValue);
            } else {
                mListener.onDialogEnd(OnIntervalDialogEndListener.IntervalDialogType.addCurrentDaySchedule, mMode, mModePosition, mDayPosition);
            }
        }
        mMode = new TempSchedule.TempDayMode();
        if (mModeId == -1) {
            mModeId = assignModeId();
        }
        mMode.mode = mModeId;
        mMode.startTime = 0;
        mMode.endTime = hTo * 60 + mTo;
        mMode.duration = mMode.endTime - mMode.startTime;
        mMode.temp = temp;
        // The second part is skipped when the end is 00:00, so 22:00 to 00:00 produces only the
        // first part.
        if (mListener != null && mMode.duration != 0) {
            mListener.onDialogEnd(OnIntervalDialogEndListener.IntervalDialogType.addNextDaySchedule, mMode, -1, mDayPosition);
        }
    }

    public void setOnIntervalDialogEndListener(OnIntervalDialogEndListener listener) {
        mListener = listener;
    }

    private boolean checkValues() {
        // Existing intervals can still be saved when the day holds 16; the limit blocks only new
        // ones.
        if (isDayType) {
            mDayPosition = 0;
        }
        if (mDayPosition == -1) {
            Toast.makeText(getActivity(), R.string.selectDay, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mTempSchedule.getDayByPosition(mDayPosition).modes.size() >= 16 && isNew) {
            Toast.makeText(getActivity(), getString(R.string.maxIntervals, "16"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                if (mListener != null) {
                    if (isDayChanged) {
                        Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_day_changed, Toast.LENGTH_SHORT).show();
                    } else {
                        mListener.onDialogEnd(OnIntervalDialogEndListener.IntervalDialogType.deleteTimeSchedule, mModePosition, mDayPosition);
                    }
                }
                // Delete always closes the dialog, even after the day-changed message or when no
                // listener is set.
                this.dismissAllowingStateLoss();
                break;
            case R.id.save:
                try {
                    if (checkValues()) {
                        saveSchedule();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.selectDay:
                // The picker gets the localized names, and the days case of onDialogEnd maps the
                // chosen name back to an index.
                String[] dayTemp = new String[res.length];
                for (int i = 0; i < res.length; i++) {
                    dayTemp[i] = getString(res[i]);
                }
                FragPicker dp = FragPicker.newInstance(dayTemp, OnDialogEndListener.DialogType.days);
                dp.setOnDialogEndListener(this);
                dp.show(getFragmentManager(), "dayPicker");
                break;
            case R.id.selectFrom:
                TimePickerDialog fp = TimePickerDialog.newInstance(OnDialogEndListener.DialogType.fromTime, secondsFrom);
                fp.setOnDialogEndListener(this);
                fp.show(getFragmentManager(), "fromPicker");
                break;
            case R.id.selectTo:
                TimePickerDialog tp = TimePickerDialog.newInstance(OnDialogEndListener.DialogType.toTime, secondsTo);
                tp.setOnDialogEndListener(this);
                tp.show(getFragmentManager(), "toPicker");
                break;
            case R.id.selectTemp:
                // Starts at the current temperature in degrees, with the same limit and step
                // arguments as the favourites picker.
                TempPickerDialog tpd = TempPickerDialog.newInstance(OnDialogEndListener.DialogType.temperature, temperature, 200, -40, 0.5);
                tpd.setOnDialogEndListener(this);
                tpd.show(getFragmentManager(), "tempPicker");
                break;
        }
    }

    @Override
    public void onDialogEnd(DialogType dialogType, Object value) {
        switch (dialogType) {
            case fromTime:
                if (value != null) {
                    // The picker returns seconds since midnight as an Integer, for example 23400,
                    // which is shown as 06:30.
                    secondsFrom = (int) value;
                    int hoursTemp = secondsFrom / 3600;
                    int minutesTemp = (secondsFrom - hoursTemp * 3600) / 60;
                    ((TextView) getDialog().findViewById(R.id.selectFromText)).setText(String.format("%02d", hoursTemp) + ":" + String.format("%02d", minutesTemp));
                }
                break;
            case toTime:
                if (value != null) {
                    secondsTo = (int) value;
                    int hoursTemp = secondsTo / 3600;
                    int minutesTemp = (secondsTo - hoursTemp * 3600) / 60;
                    ((TextView) getDialog().findViewById(R.id.selectToText)).setText(String.format("%02d", hoursTemp) + ":" + String.format("%02d", minutesTemp));
                }
                break;
            case days:
                if (value != null) {
                    for (int i = 0; i < res.length; i++) {
                        // Matched by localized name, ignoring case. If no name matches,
                        // mDayPosition keeps its value and only the label is refreshed.
                        if (((String) value).equalsIgnoreCase(getString(res[i]))) {
                            // A new interval is never flagged as moved, and picking the original
                            // day again clears the flag.
                            if (!isNew) {
                                if (mDayPositionOldValue != i) {
                                    isDayChanged = true;
                                } else {
                                    isDayChanged = false;
                                }
                            }
                            mDayPosition = i;
                            break;
                        }
                    }
                    day.setText(getString(res[mDayPosition]));
                }
                break;
            case temperature:
                if (value != null) {
                    temperature = (double) value;
                    temp.setText(String.format(Locale.getDefault(), "%.1f °C", temperature));
                }
        }
    }

    @Override
    public void onDialogEnd(DialogType dialogType, Object... values) {
    }

    private void saveSchedule() throws NumberFormatException {
        if (mDayPosition == -1) {
            Toast.makeText(getActivity(), R.string.setDay, Toast.LENGTH_SHORT).show();
            return;
        }
        int hFrom = secondsFrom / 3600;
        int mFrom = (secondsFrom - hFrom * 3600) / 60;
        int startMinutes = hFrom * 60 + mFrom;
        // The bound is inclusive, so 24:00 (1440 minutes) is accepted and anything later is
        // rejected.
        if (startMinutes > 24 * 60) {
            Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
            return;
        }
        int hTo = secondsTo / 3600;
        int mTo = (secondsTo - hTo * 3600) / 60;
        int endMinutes = hTo * 60 + mTo;
        if (endMinutes > 24 * 60) {
            Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
            return;
        }
        if (temperature == -1) {
            Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_temp, Toast.LENGTH_SHORT).show();
            return;
        }
        // Equal times also split. For example, 08:00 to 08:00 becomes 480–1440 on this day and
        // 0–480 on the next day.
        if (endMinutes <= startMinutes) {
            addSplitInterval(hFrom, mFrom, hTo, mTo, temperature);
        } else {
            // If the new interval lies strictly inside an existing one, the day must have room for
            // two more intervals. For example, an existing 06:00–22:00 and a new 10:00–12:00 with
            // 15 intervals present gives 17 > 16, so the save is rejected.
            if (checkIfIntervalWillBeSplited(hFrom, mFrom, hTo, mTo)) {
                if (mTempSchedule.getDayByPosition(mDayPosition).modes.size() + 2 > 16 && isNew) {
                    Toast.makeText(getActivity(), getString(R.string.maxIntervals, "16"), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            addSingleInterval(hFrom, mFrom, hTo, mTo, temperature);
        }
        // Reached only on success; every error path returns with the dialog still open.
        this.dismissAllowingStateLoss();
    }

    private boolean checkIfIntervalWillBeSplited(int hFrom, int mFrom, int hTo, int mTo) {
        TempSchedule.TempDayMode mEdited = new TempSchedule.TempDayMode();
        mEdited.startTime = hFrom * 60 + mFrom;
        mEdited.endTime = hTo * 60 + mTo;
        mEdited.duration = mEdited.endTime - mEdited.startTime;
        for (TempSchedule.TempDayMode original : mTempSchedule.getDayByPosition(mDayPosition).modes) {
            // True only when the edited start is strictly inside an existing interval and the
            // edited end is before that interval's end.
            if (mEdited.startTime > original.startTime && mEdited.startTime < original.endTime && mEdited.endTime < original.endTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lowest id from 0 to 6 that no interval of the day uses; for example, with ids 0,
     * 1 and 3 taken it returns 2. When all seven are taken, it falls back to the day's interval
     * count.
     */
    private int assignModeId() {
        for (int i = 0; i < 7; i++) {
            boolean exist = false;
            for (TempSchedule.TempDayMode original : mTempSchedule.days[mDayPosition].modes) {
                if (original.mode == i) {
                    exist = true;
                }
            }
            if (!exist) {
                return i;
            }
        }
        return mTempSchedule.days[mDayPosition].modes.size();
    }
}
