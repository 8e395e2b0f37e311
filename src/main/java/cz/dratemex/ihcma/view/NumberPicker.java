/*
 * Edits a duration as hours, minutes and seconds with up and down arrow buttons, keeping the total
 * between a minimum and maximum number of seconds. A short tap steps once; a press held past 300
 * ms repeats the step every 300 ms through a Handler runnable until release. Each step checks the
 * new total against the limits first, and an out-of-range total clamps the fields to that limit
 * instead. Shown values are reported to the optional listener. The fields and arrows are found in
 * onFinishInflate, so the setters need the layout inflated first.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.R;

import java.text.DecimalFormat;

/**
 * View NumberPicker - allow user to enter some value in format hh:mm:ss
 */
public class NumberPicker extends LinearLayout implements View.OnTouchListener {

	private OnSecondsChangeListener mListener;
	private int hour, minute, second;
	private TextView etMinute, etSeconds, etHour;
	private boolean hasHours = true;
	private Handler mHandler = new Handler();
	/**
	 * Pads to at least two digits, so 5 shows as "05".
	 */
	private DecimalFormat nft = new DecimalFormat("#00");
	private long pressTime;
	private boolean startPressed;
	private Runnable timeTick;
	private int touchedId;
	private static final int TOUCH_TIME = 300;
	private int maxSeconds, minSeconds;
	private boolean isWhiteEnabled = false;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Reposts itself while startPressed is set, giving one step per 300 ms during a long
		// press; release clears the flag and removes pending posts.
		timeTick = new Runnable() {

			@Override
			public void run() {
				if (startPressed) {
					changeTime(touchedId);
					mHandler.postDelayed(timeTick, TOUCH_TIME);
				}
			}
		};
	}

	public void setOnSecondsChangeListener(OnSecondsChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		etHour = (TextView) findViewById(R.id.pickerHour);
		etMinute = (TextView) findViewById(R.id.pickerMinute);
		etSeconds = (TextView) findViewById(R.id.pickerSecond);

		findViewById(R.id.pickerHourTop).setOnTouchListener(this);
		findViewById(R.id.pickerHourBot).setOnTouchListener(this);

		findViewById(R.id.pickerMinuteTop).setOnTouchListener(this);
		findViewById(R.id.pickerMinuteBot).setOnTouchListener(this);

		findViewById(R.id.pickerSecondsTop).setOnTouchListener(this);
		findViewById(R.id.pickerSecondsBot).setOnTouchListener(this);
	}

	public void setMaxSeconds(int value) {
		maxSeconds = value;

		// A maximum under one hour, such as 3599, dims the hour column to 30% alpha and detaches
		// its arrows; hasHours false keeps setTime from overwriting the "--".
		if (value / 3600 == 0) {
			hasHours = false;
			etHour.setText("--");
			AlphaAnimation anim = new AlphaAnimation(0.3f, 0.3f);
			anim.setDuration(0);
			anim.setFillAfter(true);

			etHour.startAnimation(anim);

			View v = findViewById(R.id.pickerHourTop);
			v.setOnTouchListener(null);
			v.startAnimation(anim);

			v = findViewById(R.id.pickerHourBot);
			v.setOnTouchListener(null);
			anim.setDuration(0);
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
	}

	public void setMinSeconds(int value) {
		minSeconds = value;
		// Re-clamps the current value at once so it obeys the new minimum.
		testMaxMin(hour, minute, second);
	}

	public int getSeconds() {
		// Example: 1 h 2 min 5 s gives 3725.
		return hour * 3600 + minute * 60 + second;
	}

	public int getMinutes() {
		return hour * 60 + minute;
	}

	// set time picker to current values
	private void setTime() {
		if (hasHours) {
			etHour.setText(nft.format(hour));
		}
		etMinute.setText(nft.format(minute));
		etSeconds.setText(nft.format(second));
		
		if (mListener != null) {
			mListener.onSecondsChange(hour, minute, second);
		}
	}

	//test if selected value is in min and max scale
	private boolean testMaxMin(int hourTmp, int minuteTmp, int secondTmp) {
		// Returns true when it clamped, so the caller skips its own step. Example: maxSeconds 5400
		// clamps to hour 1, minute (5400 - 3600) / 60 = 30, second 0.
		int tmp = hourTmp * 3600 + minuteTmp * 60 + secondTmp;
		if (tmp > maxSeconds) {

			hour = maxSeconds / 3600;
			minute = (maxSeconds - hour * 3600) / 60;
			second = maxSeconds % 60;
			setTime();
			return true;
		} else if (tmp < minSeconds) {

			hour = minSeconds / 3600;
			minute = (minSeconds - hour * 3600) / 60;
			second = minSeconds % 60;
			setTime();
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		if (!isEnabled()) {
			return true;
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// MOVE events also arrive here; the flag lets only the first event of a press
				// start the repeat timer.
				if (!startPressed) {
					touchedId = v.getId();
					pressTime = System.currentTimeMillis();
					startPressed = true;
					mHandler.postDelayed(timeTick, TOUCH_TIME);
					post(new Runnable() {

						@Override
						public void run() {
							switch (v.getId()) {
								case R.id.pickerHourTop:
								case R.id.pickerMinuteTop:
								case R.id.pickerSecondsTop:
									((ImageButton) v).setImageResource(R.drawable.arrow_up_button);
									break;

								default:
									((ImageButton) v).setImageResource(R.drawable.arrow_down_button);
									break;
							}
						}
					});
				}

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Removes every pending post on this handler, stopping the repeat.
				mHandler.removeCallbacksAndMessages(null);
				// pressTime now becomes the press length; under 300 ms counts as a tap and steps
				// once, while a longer press has already stepped through timeTick.
				pressTime = System.currentTimeMillis() - pressTime;
				startPressed = false;

				if (pressTime < TOUCH_TIME) {
					changeTime(v.getId());
				}

				post(new Runnable() {

					//change image
					@Override
					public void run() {
						switch (v.getId()) {
							case R.id.pickerHourTop:
							case R.id.pickerMinuteTop:
							case R.id.pickerSecondsTop:
								((ImageButton) v).setImageResource(R.drawable.arrow_up_button);
								break;

							default:
								((ImageButton) v).setImageResource(R.drawable.arrow_down_button);
								break;
						}
					}
				});
				break;
		}

		// Consumes every event so the arrow keeps receiving the rest of the gesture.
		return true;
	}

	//change values
	private void changeTime(int viewId) {
		switch (viewId) {

			case R.id.pickerHourTop:
				if (!testMaxMin(hour + 1, minute, second)) {
					hour++;
				} else {
					return;
				}
				break;

			case R.id.pickerHourBot:
				if (!testMaxMin(hour - 1, minute, second)) {
					hour--;
				} else {
					return;
				}
				break;

			case R.id.pickerMinuteTop:
				// The check uses the unnormalised minute; the total is the same, so 0:59:10 up
				// becomes 1:00:10.
				if (testMaxMin(hour, minute + 1, second)) {
					return;
				}
				minute++;
				if (minute >= 60) {
					hour++;
					minute = 0;
				}
				break;

			case R.id.pickerMinuteBot:
				if (testMaxMin(hour, minute - 1, second)) {
					return;
				}
				minute--;
				if (minute < 0) {
					hour--;
					minute = 59;
				}
				break;

			case R.id.pickerSecondsTop:
				if (testMaxMin(hour, minute, second + 1)) {
					return;
				}
				// Carries into minutes and hours, so 0:59:59 up becomes 1:00:00.
				second++;
				if (second >= 60) {
					minute++;
					second = 0;
					if (minute >= 60) {
						hour++;
						minute = 0;
					}
				}
				break;

			case R.id.pickerSecondsBot:
				if (testMaxMin(hour, minute, second - 1)) {
					return;
				}
				second--;
				// Borrows from the higher fields, so 1:00:00 down becomes 0:59:59.
				if (second < 0) {
					minute--;
					second = 59;
					if (minute < 0) {
						hour--;
						minute = 59;
					}
				}
				break;

		}

		setTime();
	}

	public void setSeconds(Integer seconds) {
		hour = seconds / 3600;
		// Example: 3725 gives 1 h, (3725 - 3600) / 60 = 2 min, 5 s; no limits are applied here,
		// and a null value fails on unboxing.
		minute = (seconds - hour * 3600) / 60;
		second = seconds % 60;
		setTime();
	}

	public interface OnSecondsChangeListener {
		public void onSecondsChange(int hours, int minutes, int seconds);
	}

}
