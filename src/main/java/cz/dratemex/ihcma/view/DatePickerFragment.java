/*
 * Shows a date picker dialog whose start date comes from the isCurrent and milis arguments stored
 * by newInstance and read back in onCreate. The OnDateSetListener is passed in through
 * setOnDateSetListener and handed to the dialog when onCreateDialog builds it.
 */
package cz.dratemex.ihcma.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    public static DatePickerFragment newInstance(boolean isCurrent, long milis) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCurrent", isCurrent);
        args.putLong("milis", milis);
        f.setArguments(args);
        return f;
    }

    private DatePickerDialog.OnDateSetListener listener;
    private boolean isCurrent;
    private long milis;

    public DatePickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCurrent = getArguments().getBoolean("isCurrent");
        milis = getArguments().getLong("milis");
    }

    /**
     * Returns this so it can be chained after newInstance; it must be called before the dialog is
     * created, since the listener is passed in only at that point.
     */
    public DatePickerFragment setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
        return DatePickerFragment.this;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // A milis of -1 means now; the 730-hour offset is 2,628,000,000 ms, beyond the int range,
        // so the factors are long.
        if (milis == -1)
            milis = c.getTimeInMillis();
        // roughly one month (730 hours) back
        if (!isCurrent)
            c.setTimeInMillis(milis - 1000L * 60L * 60L * 730L);
        else
            c.setTimeInMillis(milis);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(),
                listener, year, month, day);
    }
}
