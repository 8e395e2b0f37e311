/*
 * Lets the user step a temperature with four arrow buttons: two change it by whole degrees and two
 * by the configured step. onFinishInflate binds the two text views and makes this view the touch
 * listener of the buttons. onTouch then applies one change on a short tap, or lets timeTick repeat
 * the change through mHandler while a button is held. Every change goes through changeTemperature,
 * which rounds and clamps with normalizeTemp and redraws with setText. Bounds should be set before
 * setTemperature, because normalizeTemp clamps against whatever bounds are current.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.R;

import java.util.Locale;

public class TempPicker extends LinearLayout implements View.OnTouchListener {

    /**
     * Milliseconds used both as the cut-off between a tap and a hold and as the repeat interval; a
     * press held about 950 ms changes the value at 300, 600 and 900 ms and not again on release.
     */
    private final static int TOUCH_TIME = 300;

    private Handler mHandler = new Handler();
    private TextView etTemp, etTempDec;
    private OnSecondsChangeListener mListener;
    private boolean startPressed;
    private long pressTime;
    private double step, temperature, minTemp, maxTemp;
    private int touchedId;

    /**
     * Re-posts itself every TOUCH_TIME while startPressed holds, applying the change for
     * touchedId; clearing startPressed or the handler's callbacks ends the chain.
     */
    private Runnable timeTick = new Runnable() {
        @Override
        public void run() {
            if (startPressed) {
                changeTemperature(touchedId);
                mHandler.postDelayed(timeTick, TOUCH_TIME);
            }
        }
    };

    public TempPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSecondsChangeListener(OnSecondsChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        etTemp = (TextView) findViewById(R.id.pickerTemp);
        etTempDec = (TextView) findViewById(R.id.pickerTempDec);

        findViewById(R.id.pickerTempTop).setOnTouchListener(this);
        findViewById(R.id.pickerTempBot).setOnTouchListener(this);
        findViewById(R.id.pickerTempDecTop).setOnTouchListener(this);
        findViewById(R.id.pickerTempDecBot).setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // A disabled picker still consumes the event, so the buttons neither react nor pass it on.
        if (!isEnabled()) {
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // MOVE shares the DOWN path; the startPressed guard turns every later event of the
                // same press into a no-op, so only one timer is armed.
                if (!startPressed) {
                    touchedId = v.getId();
                    pressTime = System.currentTimeMillis();
                    startPressed = true;
                    mHandler.postDelayed(timeTick, TOUCH_TIME);

                    post(new Runnable() {
                        @Override
                        public void run() {
                            switch (v.getId()) {
                                case R.id.pickerTempTop:
                                case R.id.pickerTempDecTop:
                                    ((ImageButton) v).setImageResource(R.drawable.arrow_up_button);
                                    break;
                                case R.id.pickerTempBot:
                                case R.id.pickerTempDecBot:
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
                // Removes timeTick from mHandler; the image resets go through View.post and are
                // not affected.
                mHandler.removeCallbacksAndMessages(null);

                // a short press changes the value once; long presses are handled by timeTick
                pressTime = System.currentTimeMillis() - pressTime;
                startPressed = false;
                // pressTime now holds the duration. A release before TOUCH_TIME means timeTick
                // never ran, so the tap applies exactly one change.
                if (pressTime < TOUCH_TIME) {
                    changeTemperature(v.getId());
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        switch (v.getId()) {
                            case R.id.pickerTempTop:
                            case R.id.pickerTempDecTop:
                                ((ImageButton) v).setImageResource(R.drawable.arrow_up_button);
                                break;
                            case R.id.pickerTempBot:
                            case R.id.pickerTempDecBot:
                            default:
                                ((ImageButton) v).setImageResource(R.drawable.arrow_down_button);
                                break;
                        }
                    }
                });
        }
        return true;
    }

    /**
     * Any other id changes nothing but still re-normalizes and redraws.
     */
    private void changeTemperature(int resId) {
        switch (resId) {
            case R.id.pickerTempTop:
                temperature += 1;
                break;
            case R.id.pickerTempBot:
                temperature -= 1;
                break;
            case R.id.pickerTempDecTop:
                temperature += step;
                break;
            case R.id.pickerTempDecBot:
                temperature -= step;
                break;
            default:
                break;
        }
        normalizeTemp();
        setText();
    }

    private void normalizeTemp() {
        // Rounds to hundredths to drop floating-point drift, e.g. 21.5 + 0.1 = 21.600000000000001
        // becomes 21.6, then clamps into [minTemp, maxTemp].
        temperature = (double) Math.round(temperature * 100) / 100;
        if (temperature > maxTemp) {
            temperature = maxTemp;
        } else if (temperature < minTemp) {
            temperature = minTemp;
        }
    }

    public void setMaxTemp(double maxTemp) {
        this.maxTemp = (double) Math.round(maxTemp * 100) / 100;
    }

    public void setMinTemp(double minTemp) {
        this.minTemp = (double) Math.round(minTemp * 100) / 100;
    }

    public void setStep(double step) {
        this.step = step;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
        normalizeTemp();
        setText();
    }

    /**
     * Writes to the views bound in onFinishInflate. The (int) cast truncates toward zero, so
     * values between -1 and 0 would show 0; they get an explicit "-0" instead.
     */
    private void setText() {
        if (temperature < 0 && temperature > -1) {
            etTemp.setText("-0");
        } else {
            etTemp.setText((int) temperature + " ");
        }
        // Only the tenths digit is shown: for -2.35 the fraction gives -35 hundredths, then 35,
        // then 35 / 10 = "3".
        long decSeconds = Math.round(100 * (temperature - (int) temperature));
        if (decSeconds < 0) {
            decSeconds = Math.abs(decSeconds);
        }
        String formatted = decSeconds > 0 ? String.format(Locale.getDefault(), "%01d", (int) decSeconds / 10)
            : String.format(Locale.getDefault(), "%01d", (int) decSeconds);

        etTempDec.setText(formatted);
    }

    public interface OnSecondsChangeListener {
        void onSecondsChange(int id, int temperature, int step);
    }

}
