/*
 * Offers an on and an off button for a two-state value and reports the choice to an
 * OnDialogEndListener. newInstance stores the type and current state in the arguments, and
 * onCreate restores them into mType and mState. setupContentView highlights the button that
 * matches mState. Tapping on or off sets mState to 1 or 0, reports it and closes the dialog at
 * once. Save reports mState unchanged.
 */
package cz.dratemex.ihcma.view;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;

public class  TwoStateSwitchDialog extends DialogFragment implements View.OnClickListener {

    private TempPicker tempPicker;

    private double mStep, mTemperature, mMinTemp, mMaxTemp;
    private OnDialogEndListener mListener;
    private OnDialogEndListener.DialogType mType;
    /**
     * 0 means off; any other value is shown as on.
     */
    private int mState;
    private Button btnOn, btnOff;
    private boolean isWhiteEnabled = false;

    public static TwoStateSwitchDialog newInstance(OnDialogEndListener.DialogType type, int state) {
        TwoStateSwitchDialog f = new TwoStateSwitchDialog();

        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putInt("state", state);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = (OnDialogEndListener.DialogType) getArguments().getSerializable("type");
        mState = getArguments().getInt("state");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = new Dialog(getActivity(), getTheme());
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dlg.setOnDismissListener(this);
        dlg.setContentView(setupContentView());
        return dlg;
    }

    public View setupContentView() {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.two_state_switch_dialog, null, false);
        btnOn = (Button) v.findViewById(R.id.btn_on);
        btnOff = (Button) v.findViewById(R.id.btn_off);
        btnOn.setOnClickListener(this);
        btnOff.setOnClickListener(this);

        // The selected button gets white text and the other dark gray; only 0 selects off, so a
        // passed state of 2 highlights on.
        if (mState == 0) {
            btnOn.setTextColor(getResources().getColor(R.color.progress_gray_dark));
            btnOff.setTextColor(getResources().getColor(R.color.white));
        } else {
            btnOff.setTextColor(getResources().getColor(R.color.progress_gray_dark));
            btnOn.setTextColor(getResources().getColor(R.color.white));

        }

        v.findViewById(R.id.save).setOnClickListener(this);
        return v;
    }

    public void setOnDialogEndListener(OnDialogEndListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // With no button tapped, save reports mState exactly as it was passed in, so a start
            // state of 2 comes back as 2, not 1.
            case R.id.save:
                if (mListener != null) {
                    mListener.onDialogEnd(mType, mState);
                }
                dismiss();
                break;
            // Each choice button commits at once: it updates mState, reports it the same way save
            // does and dismisses, so no save tap is needed after it.
            case R.id.btn_on:
                btnOff.setTextColor(getResources().getColor(R.color.progress_gray_dark));
                btnOn.setTextColor(getResources().getColor(R.color.white));
                mState = 1;
                if (mListener != null) {
                    mListener.onDialogEnd(mType, mState);
                }
                dismiss();
                break;
            // Mirror of the on branch, with state 0.
            case R.id.btn_off:
                btnOn.setTextColor(getResources().getColor(R.color.progress_gray_dark));
                btnOff.setTextColor(getResources().getColor(R.color.white));
                mState = 0;
                if (mListener != null) {
                    mListener.onDialogEnd(mType, mState);
                }
                dismiss();
                break;
        }
    }
}
