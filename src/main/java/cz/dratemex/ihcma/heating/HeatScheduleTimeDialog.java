/*
 * Edits a weekly temperature schedule inside a full-screen dialog and sends it after asking for a
 * password. The schedule arrives through the fragment arguments and is passed to the
 * HeatScheduleTimeView, which then holds the working copy. Each handler that changes the schedule
 * reads it back with getTempSchedule, edits it and passes it in again with setTempSchedule so the
 * view redraws. Child dialogs for intervals and favourites report back through the onDialogEnd
 * callbacks. Save starts a DownloadHeatControl task with the program data.
 */
package cz.dratemex.ihcma.heating;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.async.DownloadHeatControl;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.listeners.OnIntervalDialogEndListener;

public class HeatScheduleTimeDialog extends DialogFragment implements OnClickListener, OnIntervalDialogEndListener, OnDialogEndListener {

	public static final int max_programs = 16;

	private TempSchedule mTempSchedule;

	private HeatScheduleTimeView mScheduleTimeView;

	private Dialog dialog;

	private ViewFlipper mFlipper;

	/**
	 * Puts the schedule in the arguments under "schedule", which onCreate reads back; arguments
	 * are kept when the fragment is re-created.
	 */
	public static HeatScheduleTimeDialog newInstance(TempSchedule schedule) {
		HeatScheduleTimeDialog fragment = new HeatScheduleTimeDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable("schedule", schedule);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("schedule")) {
			mTempSchedule = (TempSchedule) getArguments().getSerializable("schedule");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back press does not close the dialog at once: a yes/no prompt appears, and only "yes"
		// dismisses it.
		dialog = new Dialog(getActivity(), getTheme()) {
			public void onBackPressed() {
				new AlertDialog.Builder(HeatScheduleTimeDialog.this.getDialog().getContext(), HeatScheduleTimeDialog.this.getTheme()).setMessage(R.string.backButtonDialog)
						.setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								HeatScheduleTimeDialog.this.getDialog().dismiss();
							}
						}).create().show();
			}
		};

		// Touching outside never closes the dialog, but it stays cancelable so back presses still
		// reach the onBackPressed override above.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.heat_schedule_time_dialog, null, false);

		mScheduleTimeView = (HeatScheduleTimeView) view.findViewById(R.id.time_schedule_view);
		mScheduleTimeView.setCurrentDialog(this);
		// With no "schedule" argument, mTempSchedule is null and the view keeps whatever schedule
		// it already has.
		if (mTempSchedule != null) {
			mScheduleTimeView.setTempSchedule(mTempSchedule);
		}

		mFlipper = (ViewFlipper) view.findViewById(R.id.AddAndSaveAndOk);
		view.findViewById(R.id.add).setOnClickListener(this);
		view.findViewById(R.id.favourite).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.copy).setOnClickListener(this);
		return view;
	}

	/**
	 * Switches the button bar between its first child (normal) and its second child; copy, back
	 * and delete all return it to the first.
	 */
	public void changeFlipper(boolean secondChild) {
		if (secondChild) {
			mFlipper.setDisplayedChild(1);
		} else {
			mFlipper.setDisplayedChild(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add:
			// Opens the interval editor on the view's current schedule and registers this
			// fragment, so the result comes back through onDialogEnd(IntervalDialogType, ...).
			HeatScheduleEditDialogNew hsedn = HeatScheduleEditDialogNew.newInstance(mScheduleTimeView.getTempSchedule(), null, -1, -1, false);
			hsedn.setOnIntervalDialogEndListener(this);
			hsedn.show(getFragmentManager(), "timeScheduleDialog");
			break;

		case R.id.favourite:
			HeatFavouriteDialog dialog = HeatFavouriteDialog.newInstance(mScheduleTimeView.getTempSchedule());
			dialog.setOnDialogEndListener(this);
			dialog.show(getFragmentManager(), "favouriteDialog");
			break;

		case R.id.save:
			// sendData works on mTempSchedule, so the view's current schedule must be taken first
			// or stale data would be sent.
			mTempSchedule = mScheduleTimeView.getTempSchedule();
			sendData();
			break;

		case R.id.copy:
			mScheduleTimeView.copyDayToOthers();
			mScheduleTimeView.deselectMode();
			changeFlipper(false);
			break;

		case R.id.back:
			mScheduleTimeView.clearGridStates();
			mScheduleTimeView.deselectMode();
			changeFlipper(false);
			break;
		}
	}

	@Override
	public void onDialogEnd(IntervalDialogType type, Object... values) {
		switch (type) {
		case addNextDaySchedule:
			// add next day to current
			int day = (Integer) values[2] + 1;
			// Wraps the day index in 0..6; for example values[2] = 6 gives 7, which becomes 0.
			if (day == 7) {
				day = 0;
			}
			// The mode is added to the view's current schedule, then pushed back so the view
			// redraws with it.
			mTempSchedule = mScheduleTimeView.getTempSchedule();
			mTempSchedule.getDayByPosition(day).editMode((TempSchedule.TempDayMode) values[0], (Integer) values[1], mTempSchedule.defaultTemperature);
			mScheduleTimeView.setTempSchedule(mTempSchedule);
			break;

		case addCurrentDaySchedule:
			// The number of values selects the action: 2 adds a mode, 3 adds it at the given
			// position, and 4 with values[3] not -1 moves it. Four values with values[3] == -1 do
			// nothing.
			if (values.length > 2) {
				if (values.length > 3) {
					if ((Integer) values[3] != -1) {
						// move mode
						int position = (Integer) values[1];
						int dayOfWeek = (Integer) values[3];
						mScheduleTimeView.addMode((TempSchedule.TempDayMode) values[0], -1, (Integer) values[2]);
						// The move first adds the mode as new (position -1), then deletes the
						// original from its day 500 ms later on the main thread.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mScheduleTimeView.deleteMode(position, dayOfWeek);
							}
						}, 500);
					}
				} else {
					// add New Mode, have new position
					mScheduleTimeView.addMode((TempSchedule.TempDayMode) values[0], (Integer) values[1], (Integer) values[2]);
				}
			} else {
				// add Mode
				mScheduleTimeView.addMode((TempSchedule.TempDayMode) values[0], (Integer) values[1]);
			}

			break;

		case deleteTimeSchedule:
			// values[0] is the mode position and values[1] the day.
			mScheduleTimeView.deleteMode((Integer) values[0], (Integer) values[1]);
			changeFlipper(false);
			break;
		}
	}

	/**
	 * Takes a string resource id, not text.
	 */
	public void showMessage(int m) {
		Toast.makeText(getActivity(), m, Toast.LENGTH_SHORT).show();
	}

	private void sendData() {
		// The password is cleared so it is only set when the user enters one in the prompt below.
		mTempSchedule.password = "";
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		final Dialog passDialog = new Dialog(getActivity());
		passDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passDialog.setContentView(R.layout.password);
		final EditText passwordField = ((EditText) passDialog.findViewById(R.id.passwordEdit));
		passDialog.setCancelable(false);
		passDialog.findViewById(R.id.passwordBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = passwordField.getText().toString();
				// An empty password closes the prompt without sending, so the user has to press
				// save again.
				if (password == null || password.isEmpty()) {
					Toast.makeText(getActivity(), R.string.emptyPass, Toast.LENGTH_SHORT).show();
					passDialog.dismiss();
					return;
				}

				mTempSchedule.password = password;
				// The progress dialog and this fragment are handed to the task, which receives the
				// serialized program and its name.
				new DownloadHeatControl(getActivity(), dialog, HeatScheduleTimeDialog.this, null, null, DownloadHeatControl.SEND_PLAN).execute(mTempSchedule.createProgramData(), mTempSchedule.programName);
				passDialog.dismiss();
			}
		});
		passDialog.show();
		passDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	/**
	 * Replaces the schedule's favourites with the array returned by the favourite dialog; a null
	 * result leaves them unchanged.
	 */
	@Override
	public void onDialogEnd(DialogType type, Object value) {
		switch (type) {
		case hc4Favourite:
			if (value != null) {
				mTempSchedule = mScheduleTimeView.getTempSchedule();
				mTempSchedule.favourite = (Object[]) value;
				mScheduleTimeView.setTempSchedule(mTempSchedule);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Same as the single-value overload; here the varargs array itself becomes the favourites
	 * list.
	 */
	@Override
	public void onDialogEnd(DialogType type, Object... value) {

		switch (type) {
		case hc4Favourite:
			if (value != null) {
				mTempSchedule = mScheduleTimeView.getTempSchedule();
				mTempSchedule.favourite = (Object[]) value;
				mScheduleTimeView.setTempSchedule(mTempSchedule);
			}
			break;
		default:
			break;
		}
	}

}
