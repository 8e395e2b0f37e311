package cz.dratemex.ihcma.common;

public class EpgItem {
	public String mHour;
	public String mName;
	public boolean mIsRecording;
	/**
	 * Start of the programme in epoch seconds.
	 */
	public long mTime;

	/**
	 * Only stores the values; nothing is checked or converted.
	 */
	public EpgItem(String hour, String name, boolean isRecording, long time) {
		mHour = hour;
		mName = name;
		mIsRecording = isRecording;
		mTime = time;
	}
}
