/*
 * Shows a dialog for one heat device, built from a device passed as JSON in its arguments. It
 * mirrors the actual and set temperatures from the host activity's tile views into its own fields,
 * and checks exactly one of tglbtn_topit, tglbtn_chladit or tglbtn_vypnuto by comparing the two.
 * The temperature up and down buttons step the device's actualMode through the HeatMode constants
 * and send the new state over the activity's connection manager to the write address for that
 * mode. Text watchers are attached to the activity's views in onCreateView and removed again in
 * onDestroyView. The auto and tglbtn_trvale toggles only swap their icons.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.activity.FragItemSwitch.DataUpdateListener;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.text.DecimalFormat;
import java.util.Locale;

public class FragHeatDialog extends DialogFragment implements FragItemSwitch.DataUpdateListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Locale.US keeps the decimal separator a dot, so the text that refreshTemperatureValue writes
     * into acttemp stays readable by Double.parseDouble in the set-temperature watcher.
     */
    private static final DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);

    static {
        // Temperatures are shown with one decimal place and US separators
        df.applyPattern("#0.0");
    }

    private ToggleButton tglbtn_topit;
    private ToggleButton tglbtn_chladit;
    private ToggleButton tglbtn_vypnuto;
    private ToggleButton tglbtn_auto;
    private ToggleButton tglbtn_trvale;
    private ImageView img_auto;
    private ImageView img_trvale;
    private Button tempup;
    private Button tempdown;
    private Button fanUp;
    private Button fanDown;
    private TextView acttemp;
    private TextView acttempmain;
    private TextView settemp;
    private TextView settempmain;
    /**
     * Working copy decoded from the arguments in onCreate; onClick changes its actualMode, and
     * that change lives only as long as this instance.
     */
    private BaseDevice.HeatDevice device;
    private DataUpdateListener dataListener;
    protected boolean notUpdate;
    /**
     * Kept so onDestroyView can detach these exact watcher objects from the activity's tile views.
     */
    private TextWatcher setTempWatcher;
    private TextWatcher actTempWatcher;

    @Override
    public void dataUpdate(boolean notUpdate) {
        this.notUpdate = notUpdate;
    }

    /**
     * Stores the device as a JSON string in the argument bundle, which the framework keeps when it
     * recreates the fragment; onCreate decodes it back.
     */
    public static FragHeatDialog newInstance(BaseDevice.HeatDevice device) {
        FragHeatDialog f = new FragHeatDialog();

        Bundle args = new Bundle();
        args.putString("device", JsonClient.serializeGson(device));
        f.setArguments(args);

        return f;
    }

    /**
     * dataListener stays null unless the host activity implements DataUpdateListener.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof DataUpdateListener) {
            dataListener = (DataUpdateListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = JsonClient.deserializeGson(getArguments().getString("device"), BaseDevice.HeatDevice.class);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a dialog with no title and a transparent background that closes on back or on a
        // touch outside; the fragment itself receives the dismiss callback.
        Dialog d = new Dialog(getActivity(), getTheme());
        d.setCanceledOnTouchOutside(true);
        d.setCancelable(true);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        d.setOnDismissListener(this);
        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the dialog layout
        View view = inflater.inflate(R.layout.heat_dialog, container, false);

        tglbtn_topit = (ToggleButton) view.findViewById(R.id.tglbtn_top);
        tglbtn_chladit = (ToggleButton) view.findViewById(R.id.tglbtn_chlad);
        tglbtn_vypnuto = (ToggleButton) view.findViewById(R.id.tglbtn_vyp);
        tglbtn_auto = (ToggleButton) view.findViewById(R.id.btn_auto);
        tglbtn_trvale = (ToggleButton) view.findViewById(R.id.btn_trvale);
        img_auto = (ImageView) view.findViewById(R.id.img_auto);
        img_trvale = (ImageView) view.findViewById(R.id.img_trvale);
        tempup = (Button) view.findViewById(R.id.temp_btn_up);
        tempdown = (Button) view.findViewById(R.id.temp_btn_dwn);
        fanUp = (Button) view.findViewById(R.id.vent_btn_up);
        fanDown = (Button) view.findViewById(R.id.vent_btn_dwn);
        acttemp = (TextView) view.findViewById(R.id.temp_act);
        settemp = (TextView) view.findViewById(R.id.temp_set);
        // These two views belong to the host activity, not to the dialog, so the activity must
        // already show views with these ids when the dialog is created.
        acttempmain = (TextView) getActivity().findViewById(R.id.heatTileActualTemp);
        settempmain = (TextView) getActivity().findViewById(R.id.heatTileSetTemp);

        tglbtn_auto.setOnCheckedChangeListener(this);
        tglbtn_trvale.setOnCheckedChangeListener(this);
        tempup.setOnClickListener(this);
        tempdown.setOnClickListener(this);
        fanUp.setOnClickListener(this);
        fanDown.setOnClickListener(this);

        // Each change to the tile's set temperature is copied into settemp, then compared with
        // acttemp. For example, actual 22.0 and set 20.5 checks only tglbtn_chladit, equal values
        // check only tglbtn_vypnuto, and a set value above the actual one checks only
        // tglbtn_topit.
        settempmain.addTextChangedListener(setTempWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                settemp.setText(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                settemp.setText(s);

                if (Double.parseDouble(acttemp.getText().toString()) > Double.parseDouble(s.toString())) {
                    tglbtn_chladit.setChecked(true);
                    tglbtn_topit.setChecked(false);
                    tglbtn_vypnuto.setChecked(false);
                } else if (Double.parseDouble(acttemp.getText().toString()) == Double.parseDouble(s.toString())) {
                    tglbtn_chladit.setChecked(false);
                    tglbtn_topit.setChecked(false);
                    tglbtn_vypnuto.setChecked(true);
                } else if (Double.parseDouble(acttemp.getText().toString()) < Double.parseDouble(s.toString())) {
                    tglbtn_chladit.setChecked(false);
                    tglbtn_topit.setChecked(true);
                    tglbtn_vypnuto.setChecked(false);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {
                settemp.setText(s);
            }
        });

        // Copies the tile's actual temperature into acttemp at every stage of the change, so the
        // next set-temperature comparison uses the latest value.
        acttempmain.addTextChangedListener(actTempWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                acttemp.setText(s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                acttemp.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                acttemp.setText(s);

            }
        });

        // Initial values come from the deserialized device and are formatted with no sign or unit,
        // so 21 becomes 21.0.
        refreshTemperatureValue(false, acttemp, device.actualTemp);
        refreshTemperatureValue(false, settemp, device.setTemp);


        return view;
    }

    @Override
    public void onDestroyView() {
        // The watchers write into this dialog's views, so leaving them on the activity's
        // longer-lived views would keep updating views that are gone.
        if (settempmain != null) settempmain.removeTextChangedListener(setTempWatcher);
        if (acttempmain != null) acttempmain.removeTextChangedListener(actTempWatcher);
        super.onDestroyView();
    }

    /**
     * Does nothing for a null view. With suffix true, a non-negative value gains a plus sign and
     * every value gains a degree sign, so 5 gives +5.0℃ and -3.46 gives -3.5℃. With suffix false,
     * only the bare formatted number is written.
     */
    private void refreshTemperatureValue(boolean suffix, TextView view, double data) {
        if (view == null)
            return;

        String sign = suffix && data >= 0 ? "+" : "";
        String temperature = sign.concat(df.format(data));
        view.setText(suffix ? temperature.concat("℃") : temperature);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only swaps the mode icon between its active and inactive drawable; nothing is sent to
        // the device here.
        switch (buttonView.getId()) {
            case R.id.btn_auto:

                if (isChecked) {
                    img_auto.setImageResource(R.drawable.automaticky_rezim_aktivni);
                } else img_auto.setImageResource(R.drawable.automaticky_rezim_neaktivni);
                break;
            case R.id.btn_trvale:
                if (isChecked) {
                    img_trvale.setImageResource(R.drawable.trvaly_rezim_aktivni);
                } else img_trvale.setImageResource(R.drawable.trvaly_rezim_neaktivni);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.temp_btn_up:
                String add = null;
                // Moves actualMode one constant forward and jumps to minimalni from ordinal 3, so
                // the mode cycles instead of indexing past the last constant.
                if (device.actualMode.ordinal() == 3) device.actualMode = BaseDevice.HeatDevice.HeatMode.minimalni;
                else
                    device.actualMode = BaseDevice.HeatDevice.HeatMode.values()[device.actualMode.ordinal()+1];
                // addressesWrite is a comma-separated list indexed by mode ordinal, so "a,b,c,d"
                // with a new ordinal of 2 selects "c".
                add = device.addressesWrite.split(",")[device.actualMode.ordinal()];
                // With the CU3key setting the value sent is ordinal + 1, so ordinal 2 sends "3";
                // without it, "1" is written to the selected address.
                if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key"))
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{add},new String[]{""+(device.actualMode.ordinal()+1)});
                else ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{add},new String[]{"1"});
                break;

            case R.id.temp_btn_dwn:
                String add2 = null;
                // Mirrors the up path: steps one constant back and jumps to komfort from ordinal
                // 0.
                if (device.actualMode.ordinal() == 0) device.actualMode = BaseDevice.HeatDevice.HeatMode.komfort;
                else
                    device.actualMode = BaseDevice.HeatDevice.HeatMode.values()[device.actualMode.ordinal()-1];
                add2 = device.addressesWrite.split(",")[device.actualMode.ordinal()];
                // With CU3key the value sent is ordinal + 1, as on the up path.
                if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key"))
                    ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{add2},new String[]{""+(device.actualMode.ordinal()+1)});
                else ((ActivityRoot) getActivity()).connectionManager.sendEpsnet(new String[]{add2},new String[]{"1"});
                break;
        }

    }
}
