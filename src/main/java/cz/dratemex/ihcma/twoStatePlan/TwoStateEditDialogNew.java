/*
 * Dialog fragment that creates or edits one interval of a two-state (ON/OFF) schedule. newInstance
 * packs the schedule, mode, day and position into arguments; onCreate reads them, with position -1
 * meaning a new interval, and onCreateDialog builds the view. Picker dialogs report back through
 * onDialogEnd, which updates secondsFrom, secondsTo, mDayPosition and mState. Save runs
 * checkValues and then saveSchedule, which sends the OnIntervalDialogEndListener one interval, or
 * two when the end is not after the start and the interval wraps past midnight. Delete sends a
 * delete event unless the day was changed.
 */
package cz.dratemex.ihcma.twoStatePlan;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.listeners.OnIntervalDialogEndListener;
import cz.dratemex.ihcma.listeners.OnIntervalDialogEndListener.IntervalDialogType;
import cz.dratemex.ihcma.view.FragPicker;
import cz.dratemex.ihcma.view.TimePickerDialog;
import cz.dratemex.ihcma.view.TwoStateSwitchDialog;

public class TwoStateEditDialogNew extends DialogFragment implements OnClickListener, OnDialogEndListener{

	private OnIntervalDialogEndListener mListener;
	
	/**
	 * Day-name resources, Monday first; an index into this array is the day position used by
	 * getDayByPosition and by the listener calls.
	 */
	private static final int res[] = {
		R.string.temp_schedule_monday, 
		R.string.temp_schedule_tuesday, 
		R.string.temp_schedule_wednesday, 
		R.string.temp_schedule_thursday,
		R.string.temp_schedule_friday,
		R.string.temp_schedule_saturday,
		R.string.temp_schedule_sunday
	};

	/**
	 * -1 means no day chosen yet; checkValues forces 0 for DAY-type schedules.
	 */
	private int mDayPosition = 0;
	/**
	 * Day passed in at creation, kept so a day change can be detected and reported alongside the
	 * new day.
	 */
	private int mDayPositionOldValue = 0;
	private int mModePosition;
	
	/**
	 * Times are held in seconds because the time pickers are seeded with them and return them;
	 * interval start and end times are in minutes.
	 */
	private int secondsFrom = 0;
	private int secondsTo = 0;
	/**
	 * 0 is shown as OFF, any other value as ON.
	 */
	private int mState = 0;
	
	private TextView day,
					 onOff;

	private TwoStatePlanSchedule.TwoStateMode mMode;
	private TwoStatePlanSchedule twoStatePlanSchedule;
	
	/**
	 * Mode id of the edited interval, or -1 for a new one until addSplitInterval assigns one.
	 */
	private int mModeId;
	
	/**
	 * Only set for existing intervals; it routes saves to the five-argument listener call and
	 * blocks delete.
	 */
	private boolean isDayChanged = false;
	private boolean isNew = false;
	
	/**
	 * DAY-type schedules hide the day selector and always store into day 0.
	 */
	private boolean isDayType = false;
	
	/**
	 * position -1 marks a new interval.
	 */
	public static TwoStateEditDialogNew newInstance(TwoStatePlanSchedule schedule, TwoStatePlanSchedule.TwoStateMode mode, int day, int position, boolean limitEditing){
		TwoStateEditDialogNew dialog = new TwoStateEditDialogNew();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("schedule", schedule);		
		bundle.putSerializable("mode", mode);
		bundle.putInt("dayPosition", day);
		bundle.putInt("position", position);
		bundle.putBoolean("limitEditing", limitEditing);
		
		dialog.setArguments(bundle);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		twoStatePlanSchedule = (TwoStatePlanSchedule) getArguments().getSerializable("schedule");
		mMode = (TwoStatePlanSchedule.TwoStateMode) getArguments().getSerializable("mode");
		mDayPosition = getArguments().getInt("dayPosition");
		mModePosition = getArguments().getInt("position");
		mModeId = mMode == null ? -1 : mMode.mode;
		
		mDayPositionOldValue = getArguments().getInt("dayPosition");
		
		if(mModePosition == -1){
			isNew = true;
		}
		
		isDayType = twoStatePlanSchedule.type.equalsIgnoreCase("DAY");
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the inflated layout's own background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setOnDismissListener(this);
		dialog.setContentView(setupContentView());
		return dialog;
	}

	private View setupContentView() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.two_state_edit_dialog_new, null, false);
		
		setupHeader(view);
		setupFooter(view);
		
		return view;
	}

	private void setupHeader(View view) {
		view.findViewById(R.id.selectDay).setOnClickListener(this);
		view.findViewById(R.id.selectFrom).setOnClickListener(this);
		view.findViewById(R.id.selectTo).setOnClickListener(this);
		view.findViewById(R.id.selectTemp).setOnClickListener(this);
		
		day = (TextView) view.findViewById(R.id.selectDayText);
		onOff = (TextView) view.findViewById(R.id.selectTempText);
		
		// when a day position is given, show its name
		if(mDayPosition != -1){
			// mDayPosition must be 0..6 here, since it indexes res directly.
			day.setText(res[mDayPosition]);
		}
		
		if(isDayType){
			view.findViewById(R.id.selectDay).setVisibility(View.GONE);
		}
		
		if(mMode != null){
			mState = mMode.state;
			
			// Minutes become seconds for the pickers: startTime 450 gives 27000 s, hours 7,
			// minutes 30, shown as "07:30".
			secondsFrom = mMode.startTime * 60;
			
			int hours = secondsFrom / 3600;
			int minutes = (secondsFrom - hours * 3600) / 60;
			
			((TextView) view.findViewById(R.id.selectFromText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
			
			secondsTo = mMode.endTime * 60;
			
			hours = secondsTo / 3600;
			minutes = (secondsTo - hours * 3600) / 60;
			
			((TextView) view.findViewById(R.id.selectToText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
		}
		
		// A new interval starts from the schedule's defaultState; an existing one keeps its own
		// state.
		if(mMode != null){
			mState = mMode.state;
		}else{
			mState = twoStatePlanSchedule.defaultState; 
		}
		
		if(mState == 0){
			onOff.setText("OFF");
		}else {
			onOff.setText("ON");
		}		
	}

	private void setupFooter(View view) {
		view.findViewById(R.id.delete).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		
		// A new interval has nothing to delete, so the button is hidden.
		if(mMode == null){
			view.findViewById(R.id.delete).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a same-day interval in minutes and sends it; for example 08:00–17:30 gives start 480,
	 * end 1050, duration 570. When the day changed, the old day is passed too.
	 */
	private void addSingleInterval(int hourFrom, int minuteFrom, int hourTo, int minuteTo, int mode){
		mMode = new TwoStatePlanSchedule.TwoStateMode();
		
		mMode.mode = mode;
		mMode.state = mode;
		mMode.startTime = hourFrom * 60 + minuteFrom;
		mMode.endTime = hourTo * 60 + minuteTo;
		mMode.duration = mMode.endTime - mMode.startTime;
		
		if(mListener != null){
			if(isDayChanged){
				mListener.onDialogEnd(IntervalDialogType.addCurrentDayScheduleTwoStatePlan, mMode, mModePosition, mDayPosition, mDayPositionOldValue);
			}else{
				mListener.onDialogEnd(IntervalDialogType.addCurrentDayScheduleTwoStatePlan, mMode, mModePosition, mDayPosition);
			}
		}	
			
	}
		
	/**
	 * Splits a wrapping interval into start..24:00 on the chosen day and 00:00..end sent as a new
	 * next-day interval (position -1). For 22:00–06:00 that is 1320–1440 (duration 120) and 0–360
	 * (duration 360); both parts share one mode id.
	 */
	private void addSplitInterval(int hourFrom, int minuteFrom, int hourTo, int minuteTo, int mode){
		mMode = new TwoStatePlanSchedule.TwoStateMode();
		
		if(mModeId == -1){
			mModeId = assignModeId();
		}
		
		mMode.mode = mModeId;
		mMode.startTime = hourFrom * 60 + minuteFrom;
		mMode.endTime = 24*60;
		mMode.duration = mMode.endTime - mMode.startTime;
		mMode.state = mode;
		
		if(mListener != null){
			if(isDayChanged){
				mListener.onDialogEnd(IntervalDialogType.addCurrentDayScheduleTwoStatePlan, mMode, mModePosition, mDayPosition, mDayPositionOldValue);
			}else{
				mListener.onDialogEnd(IntervalDialogType.addCurrentDayScheduleTwoStatePlan, mMode, mModePosition, mDayPosition);
			}
		}	
		
		if(mModeId == -1){
			mModeId = assignModeId();
		}
		
		mMode = new TwoStatePlanSchedule.TwoStateMode();
		mMode.mode = mModeId;
		mMode.state = mode;
		mMode.startTime = 0;
		mMode.endTime = hourTo * 60 + minuteTo;
		mMode.duration = mMode.endTime - mMode.startTime;
		
		// An end of 00:00 gives a zero-length second part, which is not sent.
		if(mListener != null && mMode.duration != 0){
			mListener.onDialogEnd(IntervalDialogType.addNextDayScheduleTwoStatePlan, mMode, -1, mDayPosition);		
		}
			
	}

	
	/**
	 * Set Listener that receives the data of this schedule edit dialog
	 * @param mListener
	 */
	public void setOnIntervalDialogEndListener(OnIntervalDialogEndListener mListener) {
		this.mListener = mListener;
	}
	
	/**
	 * Blocks saving without a day, and blocks a new interval once the day already holds 16.
	 */
	private boolean checkValues(){
		// if day type, then day doesn't matter
		if(isDayType){
			mDayPosition = 0;
		}
		
		if(mDayPosition == -1){
			Toast.makeText(getActivity(), R.string.selectDay, Toast.LENGTH_SHORT).show();
			return false;
		}
		if(twoStatePlanSchedule.getDayByPosition(mDayPosition).modes.size() >= 16 && isNew){
			Toast.makeText(getActivity(), getString(R.string.maxIntervals, "16"), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.save:
			try{
				if(checkValues()){
					saveSchedule();
				}
			}catch(NumberFormatException e){
				Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.delete:
			if(mListener != null){
				// mModePosition indexes the interval in the original day's list, while the call
				// passes the current mDayPosition, so deletion is refused after a day change.
				if(isDayChanged){
					Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_day_changed, Toast.LENGTH_SHORT).show();					
				}else{
					mListener.onDialogEnd(IntervalDialogType.deleteTimeScheduleTwoStatePlan, mModePosition, mDayPosition);
				}
			}
			// The dialog closes even when the delete was refused.
			dismissAllowingStateLoss();
			break;
			
		case R.id.selectDay:
			
			// The picker gets localized names; onDialogEnd maps the chosen name back to its index
			// in res.
			String days[] = new String[res.length];
			for(int i=0; i<res.length; i++){
				days[i] = getString(res[i]);
			}	
			
			FragPicker fragPicker = FragPicker.newInstance(days, DialogType.days);
			fragPicker.setOnDialogEndListener(this);
			fragPicker.show(getFragmentManager(), "dayPicker");
			
			break;
			
		case R.id.selectFrom:
			// Each picker is seeded with the current value in seconds.
			TimePickerDialog fromTabPicker = TimePickerDialog.newInstance(DialogType.fromTime, secondsFrom);
			fromTabPicker.setOnDialogEndListener(this);
			fromTabPicker.show(getFragmentManager(), "fromPicker");
			break;
			
		case R.id.selectTo:
			TimePickerDialog toTabPicker = TimePickerDialog.newInstance(DialogType.toTime, secondsTo);
			toTabPicker.setOnDialogEndListener(this);
			toTabPicker.show(getFragmentManager(), "toPicker");
			break;

		case R.id.selectTemp:
			TwoStateSwitchDialog dialog = TwoStateSwitchDialog.newInstance(DialogType.twoStateFavourite, mState);
			dialog.setOnDialogEndListener(this);
			dialog.show(getFragmentManager(), "twoStateSwitch");
			break;
			
		}
		
	}

	

	@Override
	public void onDialogEnd(DialogType type, Object data) {
		switch(type){
		// The chosen name is matched case-insensitively against res; choosing the original day
		// again clears isDayChanged.
		case days:
			if(data != null){
				for(int i=0; i<res.length; i++){
					if(((String) data).equalsIgnoreCase(getString(res[i]))){
						
						if(!isNew){
							if(mDayPositionOldValue != i){
								isDayChanged = true;
							}else{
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
			
		case fromTime:
			if(data != null){
				// For example 27000 seconds gives 7 hours and 30 minutes, shown as "07:30".
				secondsFrom = (Integer) data;
				
				int hours = secondsFrom / 3600;
				int minutes = (secondsFrom - hours * 3600) / 60;
				
				((TextView) getDialog().findViewById(R.id.selectFromText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
			}
			break;
			
		case toTime:
			if(data != null){
				secondsTo = (Integer) data;
				
				int hours = secondsTo / 3600;
				int minutes = (secondsTo - hours * 3600) / 60;
				
				((TextView) getDialog().findViewById(R.id.selectToText)).setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
			}
			break;
			
		// The state is normalised to 0 or 1 and also written to the schedule's defaultState, which
		// setupHeader uses for new intervals.
		case twoStateFavourite:
			if(data != null){
				mState = (Integer) data;
				if(mState == 0){
					onOff.setText("OFF");
					mState = 0;
					twoStatePlanSchedule.defaultState = 0;
				}else {
					onOff.setText("ON");
					mState = 1;
					twoStatePlanSchedule.defaultState = 1;
				}
			}
			break;
		}
		
	}

	/**
	 * Only the single-object overload carries picker results here.
	 */
	@Override
	public void onDialogEnd(DialogType type, Object... data) {
		
	}
	
	/**
	 * Converts the picked times to minutes, rejects values past 1440, and picks between a split
	 * and a single interval. 22:00 to 06:00 gives mFrom 1320 and mTo 360; because 360 <= 1320 it
	 * is saved as a split interval.
	 */
	private void saveSchedule() throws NumberFormatException{
		if(mDayPosition == -1){
			Toast.makeText(getActivity(), R.string.setDay, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int hoursFrom = secondsFrom / 3600;
		int minutesFrom = (secondsFrom - hoursFrom * 3600) / 60;
		
		int mFrom = hoursFrom*60 + minutesFrom;
		
		// 1440 (24:00) itself is allowed.
		if(mFrom > 24*60){
			Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int hoursTo = secondsTo / 3600;
		int minutesTo = (secondsTo  - hoursTo * 3600) / 60;
		
		int mTo = hoursTo*60 + minutesTo;
		
		if(mTo > 24*60){
			Toast.makeText(getActivity(), R.string.temp_schedule_dialog_error_wrong_time, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(mTo <= mFrom){
			addSplitInterval(hoursFrom, minutesFrom, hoursTo, minutesTo, mState);
		}else{
			
			// A new interval strictly inside an existing one needs room for two more entries, so
			// it is rejected when that would exceed 16.
			if(checkIfIntervalWillBeSplited(hoursFrom, minutesFrom, hoursTo, minutesTo)){
				if(twoStatePlanSchedule.getDayByPosition(mDayPosition).modes.size()+2 > 16 && isNew){
					Toast.makeText(getActivity(), getString(R.string.maxIntervals, "16"), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			addSingleInterval(hoursFrom, minutesFrom, hoursTo, minutesTo, mState);
		}
		
		dismissAllowingStateLoss();
	}
	
	/**
	 * True when the new interval starts strictly inside an existing interval and ends before it
	 * ends. For an existing 480–1080 and a new 600–720: 600 > 480, 600 < 1080 and 720 < 1080, so
	 * the result is true.
	 */
	private boolean checkIfIntervalWillBeSplited(int hoursFrom, int minutesFrom, int hoursTo, int minutesTo){
		TwoStatePlanSchedule.TwoStateMode tmpMode = new TwoStatePlanSchedule.TwoStateMode();
		tmpMode.startTime = hoursFrom * 60 + minutesFrom;
		tmpMode.endTime = hoursTo * 60 + minutesTo;
		tmpMode.duration = tmpMode.endTime - tmpMode.startTime;
		
		List<TwoStatePlanSchedule.TwoStateMode> modeList;
		modeList = twoStatePlanSchedule.getDayByPosition(mDayPosition).modes;
				
		for(TwoStatePlanSchedule.TwoStateMode m : modeList){
			if(tmpMode.startTime > m.startTime && tmpMode.startTime < m.endTime && tmpMode.endTime < m.endTime){
				return true;
			}
		}
		return false;
	}

	/**
	 * The loop only checks id 0: if no interval on the day uses it, 0 is returned, otherwise the
	 * number of intervals is. For ids 0, 1 and 2 the result is 3.
	 */
	private int assignModeId(){
		boolean k;
		for(int i=0; i < 1; i++){
			k = false;
			
			for(TwoStatePlanSchedule.TwoStateMode data : twoStatePlanSchedule.days[mDayPosition].modes){
				if(data.mode == i){
					k = true;
				}
			}
			if(!k){
				return i;
			}
		}
		return twoStatePlanSchedule.days[mDayPosition].modes.size();
	}
	
}
