/*
 * Shows a dialog that sets the color and brightness of one lighting device, which arrives as a
 * Gson string argument and is one of three kinds: an RF device, an RGB device or an RGB V2 device.
 * A color can come from the color wheel, the saved color tiles or the three V2 sliders. It is held
 * in the static fields red/green/blue and in the percent fields redV2/greenV2/blueV2. It leaves
 * through the activity's connection manager, either as an RFputAction map or as sendEpsnet writes
 * to the device's channel addresses. A content observer is registered in onResume and removed in
 * onPause, and it reruns updateState, which redraws the controls from the device fields. Several
 * views and values are static so that updateRgb and updateRgbV2 can push incoming values into the
 * open dialog.
 */
package cz.dratemex.ihcma.activity;

import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.listeners.RFListener;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.view.ColorPickerView;
import cz.dratemex.ihcma.view.RoundRect;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own listener for the wheel, for clicks on tiles and buttons, for long clicks
 * on tiles, for the brightness bar and for RF updates, so every handler shares the fields below.
 */
public class FragColorPickerDialog extends DialogFragment implements ColorPickerView.OnColorChangedListener, View.OnClickListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, RFListener {
    private BaseDevice.RFDevice device;
    private BaseDevice.RgbDevice rgbDevice;
    private BaseDevice.RgbV2Device rgbV2Device;
    private DeviceObserver mDeviceObserver;
    /**
     * Holds the swatch of the most recently inflated dialog, so the static update methods and long
     * clicks read and paint this view.
     */
    public static RoundRect selectedColor;
    /**
     * colorSend and tile clicks fill these with 0..255 channel values. updateState instead copies
     * an RGB device's values, which the code scales by 2.55 as percents. idDevice is written by
     * updateState.
     */
    public static int red, green, blue, idDevice;
    /**
     * Brightness percent 0..100 that follows the brightness bar. For RF devices updateState maps
     * the device state 0..255 onto it.
     */
    private int brightness;
    /**
     * V2 channels as percents 0..100. Each displayed color channel is round(value*2.55); for
     * example, 40 gives round(102.0) = 102.
     */
    public static int redV2, greenV2, blueV2;
    /**
     * onCreate sets this from the arguments. It selects which device field is filled and whether
     * the V2 sliders or the brightness bar are shown.
     */
    public static boolean isRGBV2;
    public static ColorPickerView picker;
    public static SeekBar mSeekBar, mSeekBarRed, mSeekBarGreen, mSeekBarBlue;
    private TextView brightnessProgress,txtRedProgress,txtGreenProgress,txtBlueProgress;
    private boolean demo;
    /**
     * The brightness in effect before the last on/off press, restored by the next press that turns
     * the light on.
     */
    private int lastBrightness;
    private FragItemSwitch.DataUpdateListener dataListener;
    private Button rgbCircleButton;
    /**
     * onLongClick raises this, so the click delivered after a long press does not also apply the
     * tile color.
     */
    private boolean longClick = false;
    private TableLayout tl;
    private RelativeLayout rgbSeeks;

    public FragColorPickerDialog() {

    }

    /**
     * True from onStart until onPause, and raised again in onResume.
     */
    public static boolean isOpen;

    /**
     * Stores the RF device under "rgb_device" with isRFdevice true. isRGBV2 is absent, so onCreate
     * reads it as false.
     */
    public static FragColorPickerDialog newInstance(BaseDevice.RFDevice rfDevice) {
        FragColorPickerDialog f = new FragColorPickerDialog();
        Bundle args = new Bundle();
        args.putString("rgb_device",  JsonClient.serializeGson(rfDevice));
        args.putBoolean("isRFdevice", true);
        f.setArguments(args);
        return f;
    }

    /**
     * Uses the same "rgb_device" key as the RF variant. The isRFdevice flag alone tells onCreate
     * which class to deserialize.
     */
    public static FragColorPickerDialog newInstance(BaseDevice.RgbDevice rfDevice) {
        FragColorPickerDialog f = new FragColorPickerDialog();
        Bundle args = new Bundle();
        args.putString("rgb_device",  JsonClient.serializeGson(rfDevice));
        args.putBoolean("isRFdevice", false);
        args.putBoolean("isRGBV2", false);
        f.setArguments(args);
        return f;
    }

    /**
     * The V2 device goes under its own key. onCreate reads "rgbV2_device" only when isRgbV2 is
     * true.
     */
    public static FragColorPickerDialog newInstance(BaseDevice.RgbV2Device rfDevice, boolean isRgbV2) {
        FragColorPickerDialog f = new FragColorPickerDialog();
        Bundle args = new Bundle();
        args.putString("rgbV2_device",  JsonClient.serializeGson(rfDevice));
        args.putBoolean("isRFdevice", false);
        args.putBoolean("isRGBV2", isRgbV2);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        FragmentActivity act = getActivity();
        if (act instanceof FragItemSwitch.DataUpdateListener) {
            dataListener = (FragItemSwitch.DataUpdateListener) act;
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        isOpen = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be read first because it decides which key and class the else branches use.
        isRGBV2 = getArguments().getBoolean("isRGBV2");
        if (getArguments().getBoolean("isRFdevice")){
            device =  JsonClient.deserializeGson(getArguments().getString("rgb_device"), BaseDevice.RFDevice.class);
        }else if (!isRGBV2){
            rgbDevice =  JsonClient.deserializeGson(getArguments().getString("rgb_device"), BaseDevice.RgbDevice.class);
        }else {
            rgbV2Device = JsonClient.deserializeGson(getArguments().getString("rgbV2_device"), BaseDevice.RgbV2Device.class);
        }
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // The Handler binds the observer to the looper of the thread running onCreate, normally
        // the main thread.
        mDeviceObserver = new DeviceObserver(new Handler());
    }

    /**
     * Copies the device's stored values into the shared channel fields and redraws the swatch, the
     * sliders and the tiles. It returns before touching any view when an RF device has no
     * RGBColors or no RGB device was restored.
     */
    private void updateState() {
        if (getArguments().getBoolean("isRFdevice")){
            if (device.RGBColors!= null && !device.RGBColors.equals("")){
                idDevice = device.id;
                // RGBColors is a comma list read as red,green,blue, so "255,128,0" gives 255, 128
                // and 0, and fewer than three parts throws.
                String[] colors = device.RGBColors.split(",");
                red = Integer.valueOf(colors[0]);
                green = Integer.valueOf(colors[1]);
                blue = Integer.valueOf(colors[2]);
                // Converts state 0..255 to percent. For example, 128 gives 128/255*100 = 50.19,
                // truncated to 50.
                brightness = (int)((device.state/255.0)*100);

            }else{
                return;
            }
        }else {
            if (rgbDevice == null && rgbV2Device == null){
                return;
            }
            if (rgbDevice != null)
            {
                idDevice = rgbDevice.id;
                red = (int)rgbDevice.valueRed;
                green = (int)rgbDevice.valueGreen;
                blue = (int)rgbDevice.valueBlue;
                brightness = (int)rgbDevice.valueBrightness;
                // RGB device channels are treated as percents here. For example, 50 gives
                // round(127.5) = 128 for the swatch.
                selectedColor.changeColor(Color.argb(255, (int) Math.round((double)red*2.55),(int)Math.round((double)green*2.55),(int)Math.round((double)blue*2.55)));
                // The wheel is set 500 ms later and reads the static fields when it runs, so a
                // change to red/green/blue made in between is what it shows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        picker.setColor(Color.argb(255, (int) Math.round((double)red*2.55),(int)Math.round((double)green*2.55),(int)Math.round((double)blue*2.55)));
                    }
                }, 500);
            }else{
                idDevice = rgbV2Device.id;
                redV2 = (int)Math.round(rgbV2Device.valueRed);
                greenV2 = (int)Math.round(rgbV2Device.valueGreen);
                blueV2 = (int)Math.round(rgbV2Device.valueBlue);
                selectedColor.changeColor(Color.argb(255, (int)Math.round((double)redV2*2.55),(int)Math.round((double)greenV2*2.55),(int)Math.round((double)blueV2*2.55)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        picker.setColor(Color.argb(255, (int)Math.round((double)redV2*2.55),(int)Math.round((double)greenV2*2.55),(int)Math.round((double)blueV2*2.55)));
                    }
                }, 500);
                // setProgress triggers the V2 slider listeners, which write back the same
                // redV2/greenV2/blueV2 values and repaint the swatch.
                mSeekBarRed.setProgress(redV2);
                mSeekBarGreen.setProgress(greenV2);
                mSeekBarBlue.setProgress(blueV2);
                txtRedProgress.setText(String.valueOf(redV2+"%"));
                txtGreenProgress.setText(String.valueOf(greenV2+"%"));
                txtBlueProgress.setText(String.valueOf(blueV2+"%"));
            }

        }
        demo = false;
        // For V2 devices brightness is not refreshed above, so the bar keeps whatever value
        // brightness already had.
        mSeekBar.setProgress(brightness);
        brightnessProgress.setText(mSeekBar.getProgress()+"%");
        if(demo){
            getView().findViewById(R.id.colorPickerCirkus).setBackgroundResource(R.drawable.dialog_tile_on);
            ((ImageView)getView().findViewById(R.id.colorPickerCirkusIcon)).setImageResource(R.drawable.rgb_cirkus_on);
        }else{
            getView().findViewById(R.id.colorPickerCirkus).setBackgroundResource(R.drawable.dialog_tile);
            ((ImageView)getView().findViewById(R.id.colorPickerCirkusIcon)).setImageResource(R.drawable.rgb_cirkus);
        }
        // The on/off tile shows its "on" drawables for any nonzero brightness.
        if(brightness != 0) {
            getView().findViewById(R.id.colorPickerOnOff).setBackgroundResource(R.drawable.dialog_tile_on);
            ((ImageView)getView().findViewById(R.id.colorPickerOnOffIcon)).setImageResource(R.drawable.rgb_on_off_on);
        } else{
            getView().findViewById(R.id.colorPickerOnOff).setBackgroundResource(R.drawable.dialog_tile);
            ((ImageView)getView().findViewById(R.id.colorPickerOnOffIcon)).setImageResource(R.drawable.rgb_on_off);
        }
    }

    /**
     * Walks every table row and treats each RelativeLayout cell as a saved-color tile keyed by its
     * tag. It wires click and long click to this fragment and paints the stored color. Every cell
     * needs a non-null tag.
     */
    private void setColorsMemory() {
        int count = tl.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = tl.getChildAt(i);
            if (child instanceof TableRow) {
                ViewGroup row = (ViewGroup) child;
                int countRow = row.getChildCount();
                for (int j = 0; j < countRow; j++) {
                    View child1 = row.getChildAt(j);
                    if (child1 instanceof RelativeLayout) {
                        RelativeLayout butt = (RelativeLayout) child1;
                        butt.setOnClickListener(this);
                        butt.setOnLongClickListener(this);
                        Log.d("ROW", "setColorsMemory: " + butt.getTag().toString());
                        setViewBackgroundColor(butt);
                    }
                }
            }
        }
    }

    private void setViewBackgroundColor(RelativeLayout ll) {
        SharedSettingsHelper prefHelper = SharedSettingsHelper.INSTANCE;
        // A stored value of 0 means the tile is empty, so it is painted dark gray and its text
        // color is left alone.
        int color = prefHelper.getIntValue(ll.getTag().toString());
        if (color == 0) {
            setDrawableBackgroundColor((View) ll, this.getResources().getColor(R.color.dark_gray));
        } else {
            setDrawableBackgroundColor((View) ll, color);
            // Computes perceived brightness with weights 299/587/114. For example, yellow
            // (255,255,0) gives (76245+149685)/1000 = 225, which is at least 150, so the label
            // turns black.
            int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            if (brightness >= 150) {
                ((TextView) ll.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.black));
            } else {
                ((TextView) ll.getChildAt(0)).setTextColor(this.getResources().getColor(R.color.white));
            }
        }
    }

    private void setDrawableBackgroundColor(View view, int color) {
        // The view's background must be a GradientDrawable, otherwise the cast throws.
        GradientDrawable bgShape = (GradientDrawable) view.getBackground();
        bgShape.setColor(color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds an untitled dialog on a transparent window so only the inflated layout is drawn.
        // Back and outside touches cancel it, and dismissal is routed back to this DialogFragment.
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(this);
        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Publishes the inflated views into the static fields, then wires one listener per
        // control.
        View view = inflater.inflate(R.layout.color_picker_dialog, container, false);
        selectedColor = (RoundRect) view.findViewById(R.id.colorPickerSelected);
        picker = (ColorPickerView) view.findViewById(R.id.colorPicker);
        picker.setOnColorChangeListner(this);
        LinearLayout brightnessControl = (LinearLayout) view.findViewById(R.id.seek_brightness);
        tl = (TableLayout) view.findViewById(R.id.color_tab);
        // tl has to be assigned on the line above before the tiles can be scanned.
        setColorsMemory();

        rgbCircleButton = (Button) view.findViewById(R.id.btn_rgb);
        rgbCircleButton.setOnClickListener(this);
        // V2 devices get the wheel/slider toggle button and no brightness bar, while other devices
        // get the reverse.
        if(isRGBV2) {
            rgbCircleButton.setVisibility(View.VISIBLE);
            brightnessControl.setVisibility(View.GONE);
        } else {
            rgbCircleButton.setVisibility(View.GONE);
            brightnessControl.setVisibility(View.VISIBLE);
        }
        txtRedProgress = (TextView) view.findViewById(R.id.redProgress);
        txtGreenProgress = (TextView) view.findViewById(R.id.greenProgress);
        txtBlueProgress = (TextView) view.findViewById(R.id.blueProgress);
        rgbSeeks = (RelativeLayout) view.findViewById(R.id.seeks);
        mSeekBarRed = (SeekBar) view.findViewById(R.id.colorPickerSeekbarRed);
        // In V2 mode, dragging updates redV2, its label and the swatch live, and the value is only
        // sent when the finger lifts.
        mSeekBarRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(isRGBV2){
                    redV2 = progress;
                    txtRedProgress.setText(String.valueOf(progress) + "%");
                    selectedColor.changeColor(Color.argb(255, (int)Math.round((double)redV2*2.55),(int)Math.round((double)greenV2*2.55),(int)Math.round((double)blueV2*2.55)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Raises ActivityMain.notUpdate while the slider is being touched.
                ActivityMain.notUpdate = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(isRGBV2){
                    // Stores the percent in the device copy, then sends it as a string to the red
                    // address; for example, progress 40 sends "40". The wheel is then synced to
                    // all three V2 channels.
                    rgbV2Device.valueRed = redV2;
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbV2Device.addressRed}, new String[]{""+seekBar.getProgress()});
                    Log.e("send", ""+seekBar.getProgress());
                    ActivityMain.notUpdate = false;
                    picker.setColor(Color.argb(255, (int) Math.round((double) redV2 * 2.55), (int) Math.round((double) greenV2 * 2.55), (int) Math.round((double) blueV2 * 2.55)));
                }
            }
        });

        mSeekBarGreen = (SeekBar) view.findViewById(R.id.colorPickerSeekbarGreen);
        // Same flow as the red slider, applied to greenV2 and the green address.
        mSeekBarGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(isRGBV2){
                    greenV2 = progress;
                    txtGreenProgress.setText(String.valueOf(progress)+"%");
                    selectedColor.changeColor(Color.argb(255, (int)Math.round((double)redV2*2.55),(int)Math.round((double)greenV2*2.55),(int)Math.round((double)blueV2*2.55)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ActivityMain.notUpdate = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(isRGBV2){
                    rgbV2Device.valueGreen = greenV2;
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbV2Device.addressGreen}, new String[]{""+seekBar.getProgress()});
                    Log.e("send", ""+seekBar.getProgress());
                    ActivityMain.notUpdate = false;
                    picker.setColor(Color.argb(255, (int) Math.round((double) redV2 * 2.55), (int) Math.round((double) greenV2 * 2.55), (int) Math.round((double) blueV2 * 2.55)));
                }
            }
        });

        mSeekBarBlue = (SeekBar) view.findViewById(R.id.colorPickerSeekbarBlue);
        // Same flow as the red slider, applied to blueV2 and the blue address.
        mSeekBarBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(isRGBV2){
                    blueV2 = progress;
                    txtBlueProgress.setText(String.valueOf(progress)+"%");
                    selectedColor.changeColor(Color.argb(255, (int)Math.round((double)redV2*2.55),(int)Math.round((double)greenV2*2.55),(int)Math.round((double)blueV2*2.55)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ActivityMain.notUpdate = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(isRGBV2){
                    rgbV2Device.valueBlue = blueV2;
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbV2Device.addressBlue}, new String[]{""+seekBar.getProgress()});
                    Log.e("send", ""+seekBar.getProgress());
                    ActivityMain.notUpdate = false;
                    picker.setColor(Color.argb(255, (int) Math.round((double) redV2 * 2.55), (int) Math.round((double) greenV2 * 2.55), (int) Math.round((double) blueV2 * 2.55)));
                }
            }
        });


        mSeekBar = (SeekBar) view.findViewById(R.id.colorPickerSeekbar);
        // The brightness bar uses this fragment's own onProgressChanged and
        // onStartTrackingTouch/onStopTrackingTouch.
        mSeekBar.setOnSeekBarChangeListener(this);

        // This is assigned after the bar's listener is attached, which is why onProgressChanged
        // checks it for null.
        brightnessProgress = (TextView)view.findViewById(R.id.brightnessProgress);

        view.findViewById(R.id.colorPickerCirkus).setOnClickListener(this);
        view.findViewById(R.id.colorPickerOnOff).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        dataListener.dataUpdate(false);
        // Watches BaseDevice.CONTENT_URI and every URI below it, so any device change reruns
        // updateState.
        getActivity().getContentResolver().registerContentObserver(BaseDevice.CONTENT_URI, true, mDeviceObserver);
        isOpen = true;
        // Runs after registration so the controls start from the deserialized device values.
        updateState();


    }

    @Override
    public void onPause(){
        super.onPause();
        dataListener.dataUpdate(false);
        // Unregisters the same observer that onResume registered.
        getActivity().getContentResolver().unregisterContentObserver(mDeviceObserver);
        isOpen = false;
    }

    @Override
    public void colorChanged(int i) {
        dataListener.dataUpdate(false);
        getActivity().getContentResolver().unregisterContentObserver(mDeviceObserver);
    }

    @Override
    public void colorSend(int i) {
        red = Color.red(i);
        blue = Color.blue(i);
        green = Color.green(i);
        redV2 = (int) Math.round((double) Color.red(i)/2.55);
        blueV2 = (int) Math.round((double) Color.blue(i)/2.55);
        greenV2 = (int) Math.round((double) Color.green(i)/2.55);

        if(getArguments().getBoolean("isRFdevice")){
            // RF devices get a single map that holds brightness and, for "rgb light", the
            // channels, while the other kinds receive percents.
            sendChangeColorRFdevice();
        }else{
            sendChangeColor((int) Math.round((double) Color.red(i)/2.55),(int) Math.round((double) Color.green(i)/2.55),(int) Math.round((double) Color.blue(i)/2.55));
        }
    }

    /**
     * Scales the brightness percent to 0..255 and then drops it to a multiple of 5. For example,
     * 50% gives round(127.5) = 128, which becomes 125.
     */
    private void sendChangeColorRFdevice() {
        Map<String, Object> updateData = new HashMap<>();
        int epsBrightness = (int)Math.round(Math.round((((double) brightness))/100.0*255.0));
        epsBrightness-= epsBrightness%5;
        updateData.put("brightness", epsBrightness );
        // Channels are added only when type equals "rgb light", and type must not be null.
        if(device.type.equals("rgb light")){
            updateData.put("red", red );
            updateData.put("green", green );
            updateData.put("blue", blue );
        }
        ((ActivityRoot) getActivity()).connectionManager.justSend("RFputAction",device.eID , updateData);
    }

    /**
     * Sends the r, g and b percents. The address and value arrays pair up by position.
     */
    private void sendChangeColor(int r, int g, int b) {
        if(!isRGBV2){
            ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbDevice.addressBrightness, rgbDevice.addressRed,
                    rgbDevice.addressGreen, rgbDevice.addressBlue}, new String[]{""+mSeekBar.getProgress(),""+r, ""+g, ""+b});
            Log.e("result", mSeekBar.getProgress()+" "+r+" "+g+" "+b);
            // The swatch is rebuilt from percents, so a round trip can drift; for example, red 200
            // becomes 78, and 78*2.55 rounds to 199.
            selectedColor.changeColor(Color.argb(255, (int)Math.round((double)r*2.55),(int)Math.round((double)g*2.55),(int)Math.round((double)b*2.55)));
        }else{
            // Moving the V2 sliders fires their listeners, which update the labels and swatch
            // before the write below.
            mSeekBarRed.setProgress(redV2);
            mSeekBarGreen.setProgress(greenV2);
            mSeekBarBlue.setProgress(blueV2);
            ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbV2Device.addressRed, rgbV2Device.addressGreen, rgbV2Device.addressBlue}, new String[]{""+r, ""+g, ""+b});
            selectedColor.changeColor(Color.argb(255, (int)Math.round((double)r*2.55),(int)Math.round((double)g*2.55),(int)Math.round((double)b*2.55)));
        }
    }

    @Override
    public void onClick(View view) {

        if (!longClick) {

            if (view.getTag() != null && view.getTag().toString().contains("color")) {
                SharedSettingsHelper prefHelper = SharedSettingsHelper.INSTANCE;
                int color = prefHelper.getIntValue(view.getTag().toString());
                // A stored 0 means the tile is empty, so the click does nothing for it.
                if (color != 0) {
                    picker.setColor(color);
                    red = Color.red(color);
                    green = Color.green(color);
                    blue = Color.blue(color);
                    redV2 = (int)Math.round(Color.red(color)/2.55);
                    blueV2 = (int)Math.round(Color.blue(color)/2.55);
                    greenV2 = (int)Math.round(Color.green(color)/2.55);
                    mSeekBarRed.setProgress((int)Math.round(Color.red(color)/2.55));
                    mSeekBarGreen.setProgress((int)Math.round(Color.green(color)/2.55));
                    mSeekBarBlue.setProgress((int)Math.round(Color.blue(color)/2.55));
                    // Mirrors colorSend: RF devices get the map, and other devices get channel
                    // percents.
                    if(getArguments().getBoolean("isRFdevice")){
                        sendChangeColorRFdevice();
                    }else{
                        sendChangeColor((int) Math.round((double) Color.red(color)/2.55),(int) Math.round((double) Color.green(color)/2.55),(int) Math.round((double) Color.blue(color)/2.55));
                    }
                }
            }
        }
        // This is cleared on every click, so only the single click that follows a long press is
        // skipped.
        longClick = false;
        switch (view.getId()) {
            case R.id.colorPickerOnOff:
                if(getArguments().getBoolean("isRFdevice")){
                    Map<String, Object> updateData = new HashMap<>();
                    // Toggle: off sends 0, and on restores lastBrightness. lastBrightness starts
                    // at 0, so the first "on" before any "off" sends 0. On RF devices the percent
                    // is scaled to 0..255 and rounded down to a multiple of 5, as elsewhere.
                    int epsBrightness = (int)Math.round(((double) lastBrightness)/100.0*255.0);
                    epsBrightness-= epsBrightness%5;
                    updateData.put("brightness", brightness == 0? epsBrightness : 0 );
                    if(device.type.equals("rgb light")){
                        updateData.put("red", red );
                        updateData.put("green", green );
                        updateData.put("blue", blue );
                    }
                    Log.e("click", ""+updateData);
                    ((ActivityRoot) getActivity()).connectionManager.justSend("RFputAction",device.eID , updateData);
                }else if (rgbDevice != null) {
                    // p is a percent for the RGB device. A V2 device matches neither branch, so
                    // for V2 this press only updates lastBrightness.
                    int p = brightness==0? lastBrightness:0;
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbDevice.addressBrightness}, new String[]{"" + p});
                }
                // This is recorded after sending. For example, with brightness 60, a press sends 0
                // and stores 60. Once brightness reads 0, the next press sends 60.
                lastBrightness = brightness;
                break;

            case R.id.btn_rgb:
                // Swaps the wheel and the V2 sliders, and changes the button drawable to match
                // what is now hidden.
                if(rgbSeeks.getVisibility()==View.INVISIBLE){
                    rgbCircleButton.setBackgroundResource(R.drawable.rgb_colour_circle);
                    picker.setVisibility(View.INVISIBLE);
                    rgbSeeks.setVisibility(View.VISIBLE);
                }else{
                    rgbCircleButton.setBackgroundResource(R.drawable.rgb_colour);
                    picker.setVisibility(View.VISIBLE);
                    rgbSeeks.setVisibility(View.INVISIBLE);
                }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        //Action by setting the selected color as shortcut. We need save this color in shared SettingsHelper
        longClick = true;
        Log.d("ROW", "setColorsMemory: " + view.getTag().toString());
        setDrawableBackgroundColor(view, selectedColor.getColor());
        SharedSettingsHelper prefHelper = SharedSettingsHelper.INSTANCE;
        prefHelper.saveIntValue(view.getTag().toString(), selectedColor.getColor());
        // Text contrast here uses the red/green/blue fields rather than the saved swatch color,
        // with the same weights as setViewBackgroundColor.
        int brightness = (red * 299 + green * 587 + blue * 114) / 1000;

        if (brightness >= 150) {
            ((TextView)((ViewGroup) view).getChildAt(0)).setTextColor(this.getResources().getColor(R.color.black));
        } else {
            ((TextView)((ViewGroup) view).getChildAt(0)).setTextColor(this.getResources().getColor(R.color.white));
        }
        // Returning false lets Android still deliver the click, and the longClick flag is what
        // stops it from applying the tile.
        return false;
    }

    /**
     * Static entry point that pushes values into the dialog's views. Each view is null-checked
     * because it may never have been inflated. b1 serves both as the wheel color's alpha and as
     * the brightness percent.
     */
    public static void updateRgb(int r, int g, int b, int b1){
        if(picker!=null){
            picker.setColor(Color.argb(b1, (int) Math.round((double)r*2.55),(int)Math.round((double)g*2.55),(int)Math.round((double)b*2.55)));
        }
        if(selectedColor!=null){
            selectedColor.changeColor(Color.argb(255, (int) Math.round((double)r*2.55),(int)Math.round((double)g*2.55),(int)Math.round((double)b*2.55)));
        }
        if(mSeekBar!=null){
            mSeekBar.setProgress(b1);
        }
        if(mSeekBarRed!=null){
            // Progress is r/2.55 truncated; for example, 200 gives 78.43, which becomes 78.
            mSeekBarRed.setProgress((int) (r/2.55));
        }
        if(mSeekBarGreen!=null){
            mSeekBarGreen.setProgress((int) (g/2.55));
        }
        if(mSeekBarBlue!=null){
            mSeekBarBlue.setProgress((int) (b/2.55));
        }
    }

    /**
     * V2 percents go straight to the sliders and are scaled by 2.55 for the wheel and swatch. The
     * slider listeners then update redV2/greenV2/blueV2 and their labels when isRGBV2 is set.
     */
    public static void updateRgbV2(int r, int g, int b){
        if(picker!=null){
            picker.setColor(Color.argb(255, (int)Math.round((double)r*2.55),(int)Math.round((double)g*2.55),(int)Math.round((double)b*2.55)));
        }
        if(selectedColor!=null){
            selectedColor.changeColor(Color.argb(255, (int)Math.round((double)r*2.55),(int)Math.round((double)g*2.55),(int)Math.round((double)b*2.55)));
        }
        if(mSeekBarRed!=null){
            mSeekBarRed.setProgress((int) r);
        }
        if(mSeekBarGreen!=null){
            mSeekBarGreen.setProgress((int) g);
        }
        if(mSeekBarBlue!=null){
            mSeekBarBlue.setProgress((int) b);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(brightnessProgress != null) brightnessProgress.setText(progress + "%");
        brightness = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        ActivityMain.notUpdate = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the percent to the RF scale, rounded down to a multiple of 5. For example, 37%
        // gives 94.35, rounded to 94, which becomes 90, and 100% stays at 255.
        int epsBrightness = (int)Math.round(Math.round((((double) seekBar.getProgress()))/100.0*255.0));
        epsBrightness-= epsBrightness%5;
        if(getArguments().getBoolean("isRFdevice")){
            Map<String, Object> updateData = new HashMap<>();
            updateData.put("brightness", epsBrightness );
            if(device.type.equals("rgb light")){
                updateData.put("red", red );
                updateData.put("green", green );
                updateData.put("blue", blue );
            }
            // notUpdate is reset on both paths.
            brightness = seekBar.getProgress();
            ActivityMain.notUpdate = false;
            Log.e("send", ""+updateData);
            ((ActivityRoot) getActivity()).connectionManager.justSend("RFputAction",device.eID , updateData);
        }else{
            ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{rgbDevice.addressBrightness}, new String[]{""+seekBar.getProgress()});
            Log.e("send", ""+seekBar.getProgress());
            ActivityMain.notUpdate = false;
        }
    }

    @Override
    public void onConnectionError(String error) {

    }

    @Override
    public void onRFReceived(HashMap<String, Object> changes) {
        if(changes!=null){
            mDeviceObserver.onChange(true);
        }
    }

    /**
     * A non-static inner class so that onChange can call updateState on this fragment.
     */
    class DeviceObserver extends ContentObserver {

        public DeviceObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {

           updateState();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

    }
}
