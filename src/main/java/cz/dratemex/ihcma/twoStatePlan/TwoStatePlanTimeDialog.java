/*
 * Hosts the editor for a weekly two-state schedule. The schedule arrives as a Serializable
 * argument, is handed to a TwoStatePlanTimeView, and is driven by the buttons in a ViewFlipper.
 * Add and favourite open child dialogs that report back through the onDialogEnd callbacks, which
 * edit either the view or the held schedule. Save copies the schedule out of the view into
 * mTwoStatePlanSchedule, asks for a password, then sends the program with DownloadTwoState. The
 * view is built in onCreateView, so every callback that touches it relies on that having run
 * first.
 */
package cz.dratemex.ihcma.twoStatePlan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.async.DownloadTwoState;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.listeners.OnIntervalDialogEndListener;

public class TwoStatePlanTimeDialog extends DialogFragment implements
        View.OnClickListener, OnIntervalDialogEndListener, OnDialogEndListener {
    private TwoStatePlanTimeView twoStatePlanTimeView;
    private Dialog dialog;

    /**
     * Schedule being edited. It is set in onCreate only when the arguments carry it, and replaced
     * by the view's schedule on save and on a favourite result. addNextDayScheduleTwoStatePlan and
     * sendData dereference it, so they need it to be non-null.
     */
    private TwoStatePlanSchedule mTwoStatePlanSchedule;
    /**
     * Switches between two button sets: child 0 is the default row and child 1 is shown by
     * changeFlipper(true).
     */
    private ViewFlipper mFlipper;
    public static final int max_programs = 16;

    /**
     * Stores the schedule in the arguments bundle under the key onCreate reads, so it is available
     * again when the framework re-creates the fragment.
     */
    public static TwoStatePlanTimeDialog newInstance(
            TwoStatePlanSchedule twoStatePlanSchedule) {
        TwoStatePlanTimeDialog fragment = new TwoStatePlanTimeDialog();
        Bundle args = new Bundle();
        args.putSerializable("twoStatePlanSchedule", twoStatePlanSchedule);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments or the key, mTwoStatePlanSchedule stays null and onCreateView leaves
        // the view's schedule unset.
        if (getArguments() == null
                || !getArguments().containsKey("twoStatePlanSchedule")) {
            return;
        }

        mTwoStatePlanSchedule = (TwoStatePlanSchedule) getArguments()
                .getSerializable("twoStatePlanSchedule");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Anonymous Dialog subclass so the back key asks for confirmation instead of closing at
        // once; only the positive button dismisses.
        dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                new AlertDialog.Builder(getDialog().getContext(), getTheme())
                        .setMessage(R.string.backButtonDialog)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // getDialog() here resolves to the fragment's own dialog,
                                        // so confirming closes the whole editor and not just the
                                        // confirmation box.
                                        getDialog().dismiss();
                                    }
                                }).create().show();
            }
        };
        // Only outside touches are blocked; the back key goes to the overridden onBackPressed
        // above.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Routes dismissal of this dialog to the fragment, which DialogFragment handles as an
        // OnDismissListener.
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.two_state_schedule_dialog, null, false);

        twoStatePlanTimeView = (TwoStatePlanTimeView) v
                .findViewById(R.id.two_state_schedule_view);
        twoStatePlanTimeView.setCurrentDialog(this);
        if (mTwoStatePlanSchedule != null)
            twoStatePlanTimeView.setTwoStateSchedule(mTwoStatePlanSchedule);
        mFlipper = (ViewFlipper) v.findViewById(R.id.AddAndSaveAndOk);
        v.findViewById(R.id.add).setOnClickListener(this);
        v.findViewById(R.id.favourite).setOnClickListener(this);
        v.findViewById(R.id.save).setOnClickListener(this);
        v.findViewById(R.id.back).setOnClickListener(this);
        v.findViewById(R.id.copy).setOnClickListener(this);

        return v;
    }

    /**
     * true shows the second button set (child 1) and false the first (child 0). Back, copy and a
     * delete result all return to child 0.
     */
    public void changeFlipper(boolean b) {
        if (b)
            mFlipper.setDisplayedChild(1);
        else
            mFlipper.setDisplayedChild(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Opens the interval editor on the view's current schedule; its result comes back
                // through onDialogEnd(IntervalDialogType, ...).
                TwoStateEditDialogNew TSEdn = TwoStateEditDialogNew.newInstance(
                        twoStatePlanTimeView.getTwoStateSchedule(), null, -1, -1,
                        false);
                TSEdn.setOnIntervalDialogEndListener(this);
                TSEdn.show(getFragmentManager(), "timeScheduleDialog");
                break;
            case R.id.back:
                // Back clears the grid selection and leaves the mode before restoring the default
                // buttons.
                twoStatePlanTimeView.clearGridStates();
                twoStatePlanTimeView.deselectMode();
                changeFlipper(false);
                break;

            case R.id.copy:
                // After copyDayToOthers the view leaves its mode and the default buttons return,
                // the same as for back.
                twoStatePlanTimeView.copyDayToOthers();
                twoStatePlanTimeView.deselectMode();
                changeFlipper(false);
                break;
            case R.id.favourite:
                TwoStateFavouriteDialog dialog = TwoStateFavouriteDialog
                        .newInstance(twoStatePlanTimeView.getTwoStateSchedule());
                dialog.setOnDialogEndListener(this);
                dialog.show(getFragmentManager(), "favouriteDialog");
                break;
            case R.id.save:
                // Takes the view's schedule first, so the data sent holds the user's edits and not
                // the copy from the arguments.
                mTwoStatePlanSchedule = twoStatePlanTimeView.getTwoStateSchedule();
                sendData();
                break;
        }
    }

    @Override
    public void onDialogEnd(IntervalDialogType type, Object... params) {
        switch (type) {
            case addCurrentDayScheduleTwoStatePlan:
                // The number of params picks the action. Two give addMode(mode, p1) and three give
                // addMode(mode, p1, p2). Four or more with p3 != -1 add the mode at position -1
                // and remove the old entry later. Four or more with p3 == -1 do nothing.
                if (params.length > 2) {
                    if (params.length > 3) {
                        if (((int) params[3]) != -1) {
                            final int pos = (int) params[1];
                            final int day = (int) params[3];
                            twoStatePlanTimeView.addMode(
                                    (TwoStatePlanSchedule.TwoStateMode) params[0], -1, (int) params[2]);
                            // The old entry is removed 500 ms later on the looper of the calling
                            // thread. For params (mode, 2, 4, 3) that is addMode(mode, -1, 4) now
                            // and deleteMode(2, 3) after the delay.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    twoStatePlanTimeView.deleteMode(pos, day);
                                }
                            }, 500);
                        }
                    } else {
                        twoStatePlanTimeView.addMode((TwoStatePlanSchedule.TwoStateMode) params[0],
                                (int) params[1], (int) params[2]);
                    }
                } else {
                    twoStatePlanTimeView.addMode((TwoStatePlanSchedule.TwoStateMode) params[0],
                            (int) params[1]);
                }
                break;

            case addNextDayScheduleTwoStatePlan:
                // Takes the day after params[2], wrapping 6 to 0, so 3 gives 4 and 6 gives 0. This
                // edits the held schedule directly, not through the view, using its current
                // mState.
                int currentDay = (int) params[2];
                currentDay++;
                if (currentDay == 7)
                    currentDay = 0;
                int state = mTwoStatePlanSchedule.mState;
                mTwoStatePlanSchedule.getDayByPosition(currentDay).editMode((TwoStatePlanSchedule.TwoStateMode) params[0], (Integer) params[1], state);
                break;
            case deleteTimeScheduleTwoStatePlan:
                // Deletes the entry at params[0], params[1] and returns to the default buttons.
                twoStatePlanTimeView.deleteMode((int) params[0], (int) params[1]);
                changeFlipper(false);
                break;
        }
    }

    public void showMessage(int message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void sendData() {
        // The password is reset first and set again only when a non-empty one is entered.
        mTwoStatePlanSchedule.password = "";
        // The progress dialog is created here but handed to DownloadTwoState instead of being
        // shown by this method.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);

        final Dialog passDialog = new Dialog(getActivity());
        passDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        passDialog.setContentView(R.layout.password);
        final EditText et = (EditText) passDialog.findViewById(R.id.passwordEdit);
        // Not cancelable, so the prompt closes only through its button.
        passDialog.setCancelable(false);
        passDialog.findViewById(R.id.passwordBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String pass = et.getText().toString();
                        // An empty entry shows a toast and closes the prompt without sending; the
                        // user has to press save again.
                        if (pass == null || pass.length() == 0) {
                            Toast.makeText(getActivity(), R.string.emptyPass,
                                    Toast.LENGTH_SHORT).show();
                            passDialog.dismiss();
                            return;
                        }
                        mTwoStatePlanSchedule.password = pass;
                        // Sends the program data and program name in SEND_TWO_STATE mode, passing
                        // this fragment along with the progress dialog.
                        new DownloadTwoState(getActivity(), dialog, TwoStatePlanTimeDialog.this, null, null,
                                DownloadTwoState.SEND_TWO_STATE)
                                .execute(mTwoStatePlanSchedule.createProgramData(),
                                        mTwoStatePlanSchedule.programName);
                        passDialog.dismiss();
                    }
                });
        passDialog.show();
        passDialog.getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    public void onDialogEnd(DialogType type, Object result) {
        switch (type) {
            case twoStateFavourite:
                if (result != null) {
                    mTwoStatePlanSchedule = twoStatePlanTimeView.getTwoStateSchedule();
                    mTwoStatePlanSchedule.favourite = (Object[]) result;
                    twoStatePlanTimeView.setTwoStateSchedule(mTwoStatePlanSchedule);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDialogEnd(DialogType type, Object... params) {
        switch (type) {
            case twoStateFavourite:
                if (params != null) {
                    mTwoStatePlanSchedule = twoStatePlanTimeView.getTwoStateSchedule();
                    mTwoStatePlanSchedule.favourite = params;
                    twoStatePlanTimeView.setTwoStateSchedule(mTwoStatePlanSchedule);
                }
                break;

            default:
                break;
        }
    }
}
