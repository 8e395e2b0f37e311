/*
 * Callback reporting which kind of dialog finished, from schedule edits to value pickers, together
 * with its results.
 */
package cz.dratemex.ihcma.listeners;

public interface OnDialogEndListener {

	public enum DialogType {
		addCurrentDaySchedule,
		addNextDaySchedule, 
		deleteTimeSchedule, 
		days, 
		fromTime, 
		toTime, 
		temperature, 
		hc4planTypes, 
		hc4Favourite, 
		numberPicker, 
		monthPicker, 
		dayPicker, 
		hourPicker, 
		minutePicker, 
		//simple favorites plan
		twoStateFavourite
			
	}
	
	/**
	 * A call with exactly one result argument resolves to the single-Object overload, because Java
	 * tries non-varargs methods first.
	 */
	public void onDialogEnd(DialogType type, Object... obj);
	public void onDialogEnd(DialogType type, Object obj);
}
