/*
 * Drives the energy screen's filter panel: period buttons (day, week, month, year, time span),
 * From/To date fields and five zone toggles, reporting choices to the host activity through
 * OnEnergySettinsChangeListener, which onAttach takes from the activity. Period clicks go through
 * onClick, which checks the new button and unchecks the one named by lastCheckedId. The date
 * fields open a DatePickerFragment whose result comes back in onDateSet and is stored in from and
 * to, which the time-span button validates before it can be chosen. refresh relabels, shows or
 * hides and pre-checks the zone toggles for a device type.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.view.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FragEnergySettings extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    public static enum DataMode {
        day, week, month, year, timespan;

        /**
         * Maps a period button id to its mode by switch; any id not listed, including energyDay,
         * falls through to day.
         */
        public static DataMode assignMode(int buttonResource) {
            switch (buttonResource) {
                case R.id.energyMonth:
                    return month;
                case R.id.energyTimeSpan:
                    return timespan;
                case R.id.energyWeek:
                    return week;
                case R.id.energyYear:
                    return year;
                default:
                    break;
            }
            return day;
        }
    }

    /**
     * Zone toggle ids in display order; refresh pairs index i here with index i of the label
     * arrays below and with data.get(i).
     */
    private static final int[] checkArray = new int[]{R.id.energyCB1, R.id.energyCB2, R.id.energyCB3
            , R.id.energyCB4, R.id.energyCB5};
    private static final int[] energyArray = new int[]{R.string.energyZone1, R.string.energyZone2, R.string.energyZone3
            , R.string.energyZone4, R.string.energyZone5};

    /**
     * Label arrays per device type; their lengths match the visible counts refresh uses for water
     * (2) and gas (1), and summaryArray's three entries match the default count of 3.
     */
    private static final int[] waterArray = new int[]{R.string.energyHotWater, R.string.energyColdWater};

    private static final int[] summaryArray = new int[]{R.string.energyGas, R.string.energyWater, R.string.energyElectricity};

    private static final int[] gasArray = new int[]{R.string.energyGas};
    /**
     * Formats the picked dates for the From/To labels as day.month.four-digit year.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Id of the period button currently checked; onClick unchecks it when another period is chosen
     * and onResume re-checks it, so it must name a CheckedTextView in this layout.
     */
    public int lastCheckedId = R.id.energyDay;
    /**
     * Ends of the custom range, null until a date is picked; onDateSet stores to at 23:59 and from
     * at 00:00 of the chosen day.
     */
    public Calendar to;
    public Calendar from;

    private OnEnergySettinsChangeListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Period and date buttons share this fragment's onClick; the five zone toggles use
        // zoneListener instead.
        ViewGroup main = (ViewGroup) inflater.inflate(R.layout.energy_settings, container, false);
        main.findViewById(R.id.energyDay).setOnClickListener(this);
        main.findViewById(R.id.energyWeek).setOnClickListener(this);
        main.findViewById(R.id.energyMonth).setOnClickListener(this);
        main.findViewById(R.id.energyYear).setOnClickListener(this);
        main.findViewById(R.id.energyTimeSpan).setOnClickListener(this);
        main.findViewById(R.id.energyFrom).setOnClickListener(this);
        main.findViewById(R.id.energyTo).setOnClickListener(this);

        main.findViewById(R.id.energyCB1).setOnClickListener(zoneListener);
        main.findViewById(R.id.energyCB2).setOnClickListener(zoneListener);
        main.findViewById(R.id.energyCB3).setOnClickListener(zoneListener);
        main.findViewById(R.id.energyCB4).setOnClickListener(zoneListener);
        main.findViewById(R.id.energyCB5).setOnClickListener(zoneListener);

        // Reset on each view creation, so a recreated view starts with day as the button onResume
        // re-checks.
        lastCheckedId = R.id.energyDay;
        return main;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnEnergySettinsChangeListener, or this cast throws
        // ClassCastException and attaching fails.
        mListener = (OnEnergySettinsChangeListener) activity;
    }

    /**
     * Requires the view to exist, since it looks toggles up through getView(). endPosition is how
     * many toggles are shown. Example for water with data of size 1: toggle 1 is shown, checked
     * from data.get(0).visible and labelled hot water; toggle 2 is shown, checked by default and
     * labelled cold water; toggles 3 to 5 are hidden.
     */
    public void refresh(ReducedDeviceType type, List<ActivityEnergy.EnergyAdapterData> data) {
        int endPosition;
        switch (type) {
            case electricity:
                endPosition = 5;
                break;
            case water:
                endPosition = 2;
                break;
            case gas:
                endPosition = 1;
                break;
            default:
                endPosition = 3;
                break;
        }
        CheckedTextView checked;
        // The index runs from 1 so it can be compared directly with endPosition and data.size();
        // array access uses i - 1.
        for (int i = 1; i <= checkArray.length; i++) {
            checked = (CheckedTextView) getView().findViewById(checkArray[i - 1]);
            checked.setVisibility(i <= endPosition ? View.VISIBLE : View.GONE);
            // Toggles with no matching data entry default to checked.
            checked.setChecked(i <= data.size() ? data.get(i - 1).visible : true);
            switch (type) {
                case water:
                    if (i - 1 < waterArray.length)
                        checked.setText(waterArray[i - 1]);
                    break;
                case electricity:
                    if (i - 1 < energyArray.length)
                        checked.setText(energyArray[i - 1]);
                    break;
                case gas:
                    if (i - 1 < gasArray.length) {
                        checked.setText(gasArray[i - 1]);
                        // A non-empty string stored under the matching key replaces the built-in
                        // label.
                        if (gasArray[i - 1] == R.string.energyWater && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("W")))
                            checked.setText(SharedSettingsHelper.INSTANCE.getValueString("W"));
                        if (gasArray[i - 1] == R.string.energyGas && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("G")))
                            checked.setText(SharedSettingsHelper.INSTANCE.getValueString("G"));
                        if (gasArray[i - 1] == R.string.energyElectricity && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("E")))
                            checked.setText(SharedSettingsHelper.INSTANCE.getValueString("E"));
                    }
                    break;
                case summary:
                    if (i - 1 < summaryArray.length) {
                        checked.setText(summaryArray[i - 1]);
                        if (summaryArray[i - 1] == R.string.energyWater && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("W")))
                            checked.setText(SharedSettingsHelper.INSTANCE.getValueString("W"));
                        if (summaryArray[i - 1] == R.string.energyGas && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("G")))
                            checked.setText(SharedSettingsHelper.INSTANCE.getValueString("G"));
                        if (summaryArray[i - 1] == R.string.energyElectricity && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("E")))
                            checked.setText(SharedSettingsHelper.INSTANCE.getValueString("E"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        // Re-checks the remembered period button so it stays marked after the view returns.
        super.onResume();
        ((CheckedTextView) getView().findViewById(lastCheckedId)).setChecked(true);
    }

    /**
     * Toggles the clicked zone itself and then reports its view id with the new state to the
     * activity.
     */
    private View.OnClickListener zoneListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckedTextView ctv = (CheckedTextView) v;
            ctv.setChecked(!ctv.isChecked());
            mListener.onZoneChange(v.getId(), ctv.isChecked());
        }
    };

    @Override
    public void onClick(View v) {
        // The date fields open a picker seeded with the current value, or -1 when none is set; the
        // boolean tells onDateSet which field the picker belongs to.
        switch (v.getId()) {
            case R.id.energyFrom:
                DatePickerFragment.newInstance(false, from != null ? from.getTimeInMillis() : -1).setOnDateSetListener(this).show(getFragmentManager(), "datePicker");
                return;
            case R.id.energyTo:
                DatePickerFragment.newInstance(true, to != null ? to.getTimeInMillis() : -1).setOnDateSetListener(this).show(getFragmentManager(), "datePicker");
                return;
            default:
                break;
        }
        CheckedTextView ctv = (CheckedTextView) v;
        // Clicking the period already checked does nothing, except for time span, which is
        // re-validated and re-reported so a changed range takes effect.
        if (ctv.isChecked()) {
            if (v.getId() != R.id.energyTimeSpan)
                return;
        }
        // Time span needs both dates, and from must not be after to; otherwise a toast is shown
        // and the selection is left unchanged.
        if (v.getId() == R.id.energyTimeSpan) {
            if (to == null) {
                Toast.makeText(getActivity(), R.string.energyTimeSetFault, Toast.LENGTH_SHORT).show();
                return;
            }
            if (from == null) {
                Toast.makeText(getActivity(), R.string.energyTimeSetFault, Toast.LENGTH_SHORT).show();
                return;
            }
            if (from.after(to)) {
                Toast.makeText(getActivity(), "Datum od nesmí být po datu do", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The listener is told before the previous button is unchecked and lastCheckedId moves to
        // the new id.
        ctv.setChecked(true);
        mListener.onTimeChange(v.getId());
        ((CheckedTextView) getView().findViewById(lastCheckedId)).setChecked(false);
        lastCheckedId = v.getId();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Reads which field the picker serves from the fragment shown under the "datePicker" tag,
        // so only one picker may be shown under that tag at a time.
        boolean isTo = ((DatePickerFragment) getFragmentManager().findFragmentByTag("datePicker")).isCurrent();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        if (isTo) {
            // A future date is refused with a toast and nothing is stored; the time of day is
            // still the current one here, so picking today passes.
            if (cal.after(Calendar.getInstance())) {
                Toast.makeText(ITPMApplication.getApplication(), "Nelze jit do budoucna", Toast.LENGTH_SHORT).show();
                return;
            }
            // The end is pushed to 23:59 so the whole last day falls within the range.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            to = cal;
        } else {
            if (cal.after(Calendar.getInstance())) {
                Toast.makeText(ITPMApplication.getApplication(), "Nelze jit do budoucna", Toast.LENGTH_SHORT).show();
                return;
            }
            // A From date later than an already set To date is refused; a To date is not checked
            // against From here, which onClick does for time span.
            if (to != null) {
                if (cal.after(to)) {
                    Toast.makeText(ITPMApplication.getApplication(), "Datum od nesmí být po datu do", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            from = cal;
        }

        ((TextView) getView().findViewById(isTo ? R.id.energyTo : R.id.energyFrom)).setText(sdf.format(isTo ? to.getTime() : from.getTime()));
    }

    /**
     * onZoneChange gets the toggle's view id and new checked state; onTimeChange gets the period
     * button id, which DataMode.assignMode turns into a mode.
     */
    public interface OnEnergySettinsChangeListener {
        public void onZoneChange(int zoneId, boolean checked);

        public void onTimeChange(int timeId);
    }
}
