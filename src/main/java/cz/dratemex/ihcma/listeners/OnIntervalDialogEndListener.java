/*
 * Callback reporting which add or delete schedule dialog ended, for normal and two-state plans,
 * with results passed as varargs.
 */
package cz.dratemex.ihcma.listeners;

public interface OnIntervalDialogEndListener {

	public enum IntervalDialogType {
		addCurrentDaySchedule,
		addNextDaySchedule, 
		deleteTimeSchedule,
		//simple favorites plan
		addCurrentDayScheduleTwoStatePlan,
		addNextDayScheduleTwoStatePlan, 
		deleteTimeScheduleTwoStatePlan
		
	}
	
	public void onDialogEnd(IntervalDialogType type, Object... obj);
}
