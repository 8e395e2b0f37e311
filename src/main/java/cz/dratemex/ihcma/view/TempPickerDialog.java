/*
 * Shows a TempPicker in a dialog and reports the chosen temperature. newInstance stores type,
 * value, bounds and step in the fragment arguments, and onCreate reads them back. onCreateDialog
 * builds an untitled, transparent dialog around the view that setupContentView inflates and
 * configures. Save hands the type and the picker's current value to the listener, if one is set,
 * and closes the dialog. Cancelling or touching outside closes it without a callback.
 */
package cz.dratemex.ihcma.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;

public class TempPickerDialog extends DialogFragment implements View.OnClickListener {
    private TempPicker tempPicker;

    private double mStep, mTemperature, mMinTemp, mMaxTemp;
    private OnDialogEndListener mListener;
    private OnDialogEndListener.DialogType mType;
    private boolean isWhiteEnabled = false;

    public static TempPickerDialog newInstance(OnDialogEndListener.DialogType type, double temperature, double maxTemp, double minTemp, double step) {
        TempPickerDialog f = new TempPickerDialog();

        // The arguments bundle is read again in onCreate when the framework recreates the
        // fragment; mListener is a plain field and is not restored that way.
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putDouble("temperature", temperature);
        args.putDouble("maxTemp", maxTemp);
        args.putDouble("minTemp", minTemp);
        args.putDouble("step", step);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = (OnDialogEndListener.DialogType) getArguments().getSerializable("type");
        mTemperature = getArguments().getDouble("temperature");
        mMaxTemp = getArguments().getDouble("maxTemp");
        mMinTemp = getArguments().getDouble("minTemp");
        mStep = getArguments().getDouble("step");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = new Dialog(getActivity(), getTheme());
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // DialogFragment implements the dismiss listener, so every way of closing the dialog
        // reaches the fragment.
        dlg.setOnDismissListener(this);
        dlg.setContentView(setupContentView());
        return dlg;
    }

    public View setupContentView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.temp_picker_dialog, null, false);
        tempPicker = (TempPicker) v.findViewById(R.id.tempPicker);
        // Bounds and step come before setTemperature, which clamps at once; with both bounds still
        // at their default of 0, any start value would become 0.
        tempPicker.setMaxTemp(mMaxTemp);
        tempPicker.setMinTemp(mMinTemp);
        tempPicker.setStep(mStep);
        tempPicker.setTemperature(mTemperature);
        v.findViewById(R.id.save).setOnClickListener(this);
        return v;
    }

    public void setOnDialogEndListener(OnDialogEndListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            if (mListener != null) {
                mListener.onDialogEnd(mType, tempPicker.getTemperature());
            }
            dismiss();
        }
    }
}
