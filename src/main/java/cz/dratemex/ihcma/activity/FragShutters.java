/*
 * Shows a dialog that drives a shutter through separate up and down travel outputs, up and down
 * tilt outputs and an addressTear output, and mirrors their state in toggle buttons and icons. The
 * device is kept in a static field shared by all instances: onCreate fills it from the JSON
 * arguments, and refreshDevice lets outside code replace it with fresher state. From onResume, a
 * Handler-driven runnable re-reads that field every 300 ms and repaints the toggles, so state
 * pushed through refreshDevice appears within one tick. Clicks send address and value arrays
 * through ActivityRoot's connectionManager, and onDestroy removes the pending runnable.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.EpsnetListener;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;

public class FragShutters extends DialogFragment implements View.OnClickListener {
	private FragItemSwitch.DataUpdateListener dataListener;
	private ImageView zaluzieVytazeni;
	private ImageView zaluzieOtoceni;
	private boolean update;
	private Handler mHandler;
	private EpsnetListener epsnetListener;
	
	/**
	 * Poll period of mStatusChecker in milliseconds.
	 */
	private int mInterval = 300;
	
	/**
	 * Static, so every FragShutters instance and refreshDevice share one device; each new fragment
	 * overwrites it in onCreate.
	 */
	private static BaseDevice.ShutterV2Device device;
	
	ToggleButton vytazeni;
	ToggleButton zatazeni;
	ToggleButton otaceniNahoru;
	ToggleButton otaceniDolu;
	ToggleButton roztrzeniButon;
	
	/**
	 * Repaints both toggle groups from device, then reposts itself after mInterval. The finally
	 * block keeps the loop alive even if a repaint throws. It runs on mHandler's thread, which is
	 * the UI thread because onResume creates the handler.
	 */
	Runnable mStatusChecker = new Runnable() {
	    @Override 
	    public void run() {
			      try {
	        	  getShutterState();
	        	  getShutterSwitchState();
	          } finally {
	             mHandler.postDelayed(mStatusChecker, mInterval);
	          }
	    }
	};
	
	public static FragShutters newInstance(BaseDevice.ShutterV2Device dev) {
    	FragShutters f = new FragShutters();
        Bundle args = new Bundle();
        args.putString("device", JsonClient.serializeGson(dev));
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FragItemSwitch.DataUpdateListener) {
			this.dataListener = (FragItemSwitch.DataUpdateListener) activity;
		}
		if (activity instanceof EpsnetListener){
			epsnetListener = (EpsnetListener) activity;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the shared static field, replacing any device that another instance held.
        device = JsonClient.deserializeGson(this.getArguments().getString("device"), BaseDevice.ShutterV2Device.class);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
	}
	
	@Override
	public void onDestroy(){
        super.onDestroy();
		// Removes the pending repaint so the runnable stops touching this fragment's views.
		stopRepeatingTask();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        Dialog dialog = new Dialog(getActivity(), getTheme());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own drawing shows around the
        // controls.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setOnDismissListener(this);
		
        return dialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View rootView = inflater.inflate(R.layout.shutters, container, false);
		
		vytazeni = (ToggleButton) rootView.findViewById(R.id.zaluzieVytazeni);
		zatazeni = (ToggleButton) rootView.findViewById(R.id.zaluzieZatazeni);
		otaceniNahoru = (ToggleButton) rootView.findViewById(R.id.otaceniZaluzieNahoru);
		otaceniDolu = (ToggleButton) rootView.findViewById(R.id.otaceniZaluzieDolu);
		roztrzeniButon = (ToggleButton) rootView.findViewById(R.id.roztrzeni);
		zaluzieVytazeni = (ImageView) rootView.findViewById(R.id.zaluzieVytazeniIkona);
		zaluzieOtoceni = (ImageView) rootView.findViewById(R.id.otaceniZaluzie);

		
		vytazeni.setOnClickListener(this);
		zatazeni.setOnClickListener(this);
		otaceniNahoru.setOnClickListener(this);
		otaceniDolu.setOnClickListener(this);
		roztrzeniButon.setOnClickListener(this);
		
		TextView name   = (TextView) rootView.findViewById(R.id.textNazevVytazeni);
		name.setText(device.name);
		
		// Paints the state once right away, before the polling loop starts in onResume.
		getShutterState();
		getShutterSwitchState();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		update = true;
		// A new Handler bound to the UI thread. startRepeatingTask runs the first check
		// synchronously, and later checks are posted.
		mHandler = new Handler();
		startRepeatingTask();
		dataListener.dataUpdate(false);
	}
	
	void startRepeatingTask() {
	    // Runs once now; the runnable's finally block schedules the following ticks.
	    mStatusChecker.run(); 
	}

	void stopRepeatingTask() {
	    mHandler.removeCallbacks(mStatusChecker);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		dataListener.dataUpdate(false);
	}
	
	public void getShutterState() {
		// goingUp checks the up toggle and clears down, and goingDown does the reverse. Any other
		// state clears both and shows the off icon, so the two travel toggles are never both
		// checked.
		switch ( device.state ) {
			case goingUp:
				vytazeni.setChecked(true);
				zatazeni.setChecked(false);
				zaluzieVytazeni.setBackgroundResource(R.drawable.zaluzie_vytazeni);
			break;
			case goingDown:
				zatazeni.setChecked(true);
				vytazeni.setChecked(false);
				zaluzieVytazeni.setBackgroundResource(R.drawable.zaluzie_zatazeni_ikon);
			break;
			default:
				vytazeni.setChecked(false);
				zatazeni.setChecked(false);
				zaluzieVytazeni.setBackgroundResource(R.drawable.zaluzie_zatazeni_off);
			break;
		}
	}
	
	public void getShutterSwitchState() {
		// The tilt toggles use the same mapping. Both directions share the zaluzie_otaceni icon,
		// and only the idle case uses the off variant.
		switch ( device.stateSwitch ) {
			case goingUp:
				otaceniNahoru.setChecked(true);
				otaceniDolu.setChecked(false);
				zaluzieOtoceni.setBackgroundResource(R.drawable.zaluzie_otaceni);
			break;
			case goingDown:
				otaceniNahoru.setChecked(false);
				otaceniDolu.setChecked(true);
				zaluzieOtoceni.setBackgroundResource(R.drawable.zaluzie_otaceni);
			break;
			default:
				otaceniNahoru.setChecked(false);
				otaceniDolu.setChecked(false);
				zaluzieOtoceni.setBackgroundResource(R.drawable.zaluzie_otaceni_off);
			break;
		}
		// The roztrzeni flag is shown by swapping the button background, not through its checked
		// state.
		if (device.roztrzeni) {
			roztrzeniButon.setBackgroundResource(R.drawable.roztrzeni_on);
		} else {
			roztrzeniButon.setBackgroundResource(R.drawable.roztrzeni_off);
		}
	}
	
	/**
	 * Adopts dev if no device is held yet, then replaces the held device only when the ids match.
	 * For example, with id 5 held, a refresh for id 7 is ignored. Because the method is static, it
	 * can be called while no dialog exists.
	 */
	public static void refreshDevice(BaseDevice.ShutterV2Device dev) {
		if(device == null) {
			device = dev;
		}
		if (device.id == dev.id) {
			device = dev;
		}
	}

	@Override
	public void onClick(View v) {
		// The clicked toggle keeps its new checked state only until the next poll repaints from
		// device, so it stays as clicked only once refreshDevice delivers the matching state.
		update = false;
		// Each case sends one batch: the pressed function's address comes first and its
		// counterparts follow. Turning one output on drives the others to 0 in the same call, and
		// unchecking sends 0 to all of them.
		switch (v.getId()) {
			case R.id.zaluzieVytazeni:
				// Up travel on: addressUp gets 1, while addressDown and both tilt addresses get 0.
				if (((ToggleButton) v).isChecked()){
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressUp, device.addressDown, device.addressDownSwitch, device.addressUpSwitch },
						new String []{"1", "0", "0", "0"});
				} else{
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressUp, device.addressDown, device.addressDownSwitch, device.addressUpSwitch, },
						new String []{"0", "0", "0", "0"});
				}
				
			break;
			case R.id.zaluzieZatazeni:
				if (((ToggleButton) v).isChecked()){
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressDown, device.addressUp, device.addressDownSwitch, device.addressUpSwitch },
						new String []{"1", "0", "0", "0"});
				} else{
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressDown, device.addressUp, device.addressDownSwitch, device.addressUpSwitch, },
						new String []{"0", "0", "0", "0"});
				}
				break;
			case R.id.otaceniZaluzieNahoru:
				// Tilt up on sets addressUpSwitch, the second entry, to 1; the other three entries
				// get 0.
				if (((ToggleButton) v).isChecked()){
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressDownSwitch, device.addressUpSwitch, device.addressDown, device.addressUp},
						new String []{"0", "1", "0", "0"});
				} else{
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressDownSwitch, device.addressUpSwitch, device.addressDown, device.addressUp, },
						new String []{"0", "0", "0", "0"});
				}
			break;
			case R.id.otaceniZaluzieDolu:
				// Tilt down on sets addressDownSwitch, the first entry, to 1.
				if (((ToggleButton) v).isChecked()){
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressDownSwitch, device.addressUpSwitch, device.addressDown, device.addressUp},
						new String []{"1", "0", "0", "0"});
				} else{
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressDownSwitch, device.addressUpSwitch, device.addressDown, device.addressUp, },
						new String []{"0", "0", "0", "0"});
				}
			break;
			case R.id.roztrzeni:
				// Only the addressTear output is sent, so travel and tilt outputs are left as they
				// are.
				if (((ToggleButton) v).isChecked()){
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressTear },
						new String []{"1"});
				} else{
					((ActivityRoot)getActivity()).connectionManager.sendEpsnet(
						new String [] { device.addressTear, },
						new String []{"0"});
				}
			break;
		}
		update = true;
	}

}
