/*
 * Lets the user edit a heat controller's list of holiday dates (month and day only) and its manual
 * setting, then send the result. onCreate unpacks the controller map from the arguments: each
 * entry of its "feast" array is an int whose low two bytes hold month and day, and each becomes a
 * Calendar in mControllerDates, the list the adapter shows. Add, long-press delete and the date
 * picker callback change that list; the manual button opens HeatControllerManualSettingsDialog and
 * takes back its result. Save packs the dates back into ints, writes them and the manual value
 * into the same map and, after a password prompt, hands it to DownloadHeatControl.
 */
package cz.dratemex.ihcma.heating;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.async.DownloadHeatControl;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HeatControllerDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DatePickerDialog.OnDateSetListener{
	/**
	 * Holds Calendar objects only; the adapter, sendData and checkValidDate cast each entry to
	 * Calendar and read just its month and day.
	 */
	private List<Object> mControllerDates = new ArrayList<Object>();
	/**
	 * Day and month only, so 24 December shows as "24.12.".
	 */
	private SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.", Locale.getDefault());
	private Dialog mDialog;
	/**
	 * Expected to be a HashMap with a "manual" entry and a "feast" entry holding an Object[] of
	 * Integers; prepareController and sendData cast it that way.
	 */
	private Object mController;
	private TempSchedule mSchedule;
	private HashMap<Object, Object> data;
	private ListView mList;
	private ControllerDateAdapter mAdapter;
	public String mProgramName;
	private String mPassword = "";
	/**
	 * Passed on to DownloadHeatControl only in two-temp mode, and replaced when the manual dialog
	 * returns two values.
	 */
	private double mSetCoolTemp = 0;
	private boolean mIsTwoTemp = false;
	/**
	 * Manual setting taken from the controller map; replaced by the manual dialog's result and
	 * written back into the map on save.
	 */
	private Object mControllerManual;
	
	/**
	 * The data object must be Serializable, or the cast throws ClassCastException before the
	 * Bundle is built.
	 */
	public static HeatControllerDialog newInstance(Object data, String programName, double setCoolTemp, boolean isTwoTemp) {
		HeatControllerDialog dialog = new HeatControllerDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("controller", (Serializable) data);
        bundle.putString("programName", programName);
        bundle.putDouble("setCoolTemp", setCoolTemp);
        bundle.putBoolean("isTwoTemp", isTwoTemp);
        dialog.setArguments(bundle);
        return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = (Object) getArguments().getSerializable("controller");
		mProgramName = getArguments().getString("programName");
		mSetCoolTemp = getArguments().getDouble("setCoolTemp", 0);
		mIsTwoTemp = getArguments().getBoolean("isTwoTemp", false);
		// Runs before onCreateView, so the list is already filled when the adapter is created
		// there.
		prepareController();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = new Dialog(getActivity(), getTheme());
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDialog.setOnDismissListener(this); 
		return mDialog;
    }
	
 
    @Override
  	public View onCreateView(LayoutInflater Inflater, ViewGroup Container, Bundle Bundle) {
  		View v = LayoutInflater.from(getActivity()).inflate(R.layout.heat_favourite_dialog, Container, false);
  		mList = (ListView) v.findViewById(R.id.favouriteList);
  		// The adapter reads mControllerDates directly, so every change to that list must be
  		// followed by notifyDataSetChanged.
  		mAdapter = new ControllerDateAdapter(getActivity());
  		mList.setAdapter(mAdapter);
  		mList.setOnItemClickListener(this);
  		mList.setOnItemLongClickListener(this);
  		v.findViewById(R.id.add).setOnClickListener(this);
  		v.findViewById(R.id.manual).setOnClickListener(this);
  		v.findViewById(R.id.back).setOnClickListener(this);
  		v.findViewById(R.id.save).setOnClickListener(this);
  		return v;
  	}
    
    private View setupFooter() {
    	View v = LayoutInflater.from(getActivity()).inflate(R.layout.heat_favourite_dialog_footer, null, false);
    	v.findViewById(R.id.back).setOnClickListener(this);
  		v.findViewById(R.id.add).setOnClickListener(this);
  		v.findViewById(R.id.save).setOnClickListener(this);
		return v;
	}
    
    private void prepareController() {
       	HashMap<Object, Object> data = (HashMap<Object, Object>) mController;
       	mControllerManual = data.get("manual");
       	Object[] dates = (Object[]) data.get("feast");
       	for (int i = 0; i < dates.length; i++) {
       		Object time = dates[i];
       		Calendar date = Calendar.getInstance(Locale.getDefault());
       		// bytes 2 and 3 of the packed value hold month and day
       		byte[] byteTime = ByteBuffer.allocate(4).putInt((Integer) time).array();
       		// Calendar months are zero-based, so a stored month 12 becomes 11; the packed int 3096
       		// (bytes 0, 0, 12, 24) gives 24 December. Year and time of day stay those of the
       		// current moment.
       		date.set(Calendar.MONTH, byteTime[2] - 1);
       		date.set(Calendar.DATE, byteTime[3]);
       		mControllerDates.add(date);
       	}
    	// mAdapter is still null when this runs from onCreate, before onCreateView has built it.
    	if(mAdapter != null) {
    		mAdapter.notifyDataSetChanged();
    	}
	}
    
    public void showMessage(int resId){
    	Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }
    
    private void sendData(){
    	// Cleared so a password from an earlier save is not reused if this prompt is left empty.
    	mPassword = "";
    	data = (HashMap<Object, Object>) mController;
    	Object[] dates = new Object[mControllerDates.size()];
    	for (int i = 0; i < dates.length; i++) {
    		Calendar date = (Calendar) mControllerDates.get(i);
    		// Reverse of prepareController: month goes back to one-based in byte 2 and day into
    		// byte 3 with the upper bytes zero, so 24 December packs to 12*256+24 = 3096.
    		byte[] lala = new byte[]{0, 0, (byte) (date.get(Calendar.MONTH) + 1), (byte) date.get(Calendar.DATE)};
    		int time = ByteBuffer.wrap(lala).getInt();
    		dates[i] = time;
    	}
    	// Writes into the map held by mController itself, so the edited values are stored there
    	// even when the password step later sends nothing.
    	data.put("manual", mControllerManual);
    	data.put("feast", dates);
		// Not shown here; it is handed to DownloadHeatControl together with the input.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
    		dialog.setCancelable(false); 
    		dialog.setIndeterminate(true);

        	final Dialog passDialog = new Dialog(getActivity());
        	passDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        	passDialog.setContentView(R.layout.password);
        	final EditText passwordEdit = (EditText) passDialog.findViewById(R.id.passwordEdit);
        	passDialog.setCancelable(false);
        	passDialog.findViewById(R.id.passwordBtn).setOnClickListener(new View.OnClickListener() { 
        		@Override 
        		public void onClick(View v) { 
        			final String password = passwordEdit.getText().toString();
                	// An empty password cancels the send: the prompt closes and no
                	// DownloadHeatControl is executed.
                	if(password == null || password.isEmpty()) {
                		Toast.makeText(getActivity(), R.string.emptyPass, Toast.LENGTH_SHORT).show();
                		passDialog.dismiss();
                	} else {
                		mPassword = password;
            	    	final HashMap<Object, Object> input = new HashMap<Object, Object>();
            	    	input.put("password", mPassword);
            	    	input.put("data", data);
                		// The cool temperature is passed as a third execute argument only in
                		// two-temp mode.
                		if(mIsTwoTemp) {
                			new DownloadHeatControl(getActivity(), dialog, null, HeatControllerDialog.this, null,
                					DownloadHeatControl.SEND_CONTROLLER).execute(input, mProgramName, mSetCoolTemp);
                		} else {
                			new DownloadHeatControl(getActivity(), dialog, null, HeatControllerDialog.this, null,
                					DownloadHeatControl.SEND_CONTROLLER).execute(input, mProgramName);
                		}
                		passDialog.dismiss();
                	}
        		} 
        	});
        	passDialog.show();
        	passDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }
    
    
  	@Override
  	public void onDismiss(DialogInterface dialog) {
  		super.onDismiss(dialog);
  	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}



	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.add:
			// At most 20 dates; the same number is put into the toast text.
			if(mControllerDates.size() >= 20){
				Toast.makeText(getActivity(), getString(R.string.feast_date_limit, String.valueOf(20)), Toast.LENGTH_SHORT).show();
				return;
			}
			// The picker opens on today's date; the chosen date arrives in onDateSet.
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			DatePickerDialog datePicker = new DatePickerDialog(getActivity(), getTheme(), this, calendar.get(calendar.YEAR), calendar.get(calendar.MONTH), calendar.get(calendar.DATE));
			// hide the year field, only month and day are stored
			if(datePicker.getDatePicker().findViewById(getResources().getIdentifier("year", "id", "android")) != null){
				datePicker.getDatePicker().findViewById(getResources().getIdentifier("year", "id", "android")).setVisibility(View.GONE);
			}
			datePicker.show();
			break;
		case R.id.back:
			mDialog.dismiss();
			break;
		case R.id.manual:
		    // The manual dialog gets the current manual value and cool temperature; its save
		    // reports back through one of the two callbacks below.
		    final HeatControllerManualSettingsDialog mDialog = HeatControllerManualSettingsDialog.newInstance(mControllerManual, mSetCoolTemp, mIsTwoTemp);
		    mDialog.setOnDialogEndListener(new OnDialogEndListener() {
				
				@Override
				public void onDialogEnd(DialogType type, Object value) {
					// Single-value callback, reached when the manual dialog is not in two-temp
					// mode: only the manual setting is replaced.
					if(value != null) {
						mControllerManual = value;
					}
				}
				
				@Override
				public void onDialogEnd(DialogType type, Object... values) {
					// Two-value callback: values[0] is the manual map and values[1] the cool
					// temperature as a Double, the order the manual dialog sends them in.
					if(values != null) { 
						mControllerManual = values[0];
						mSetCoolTemp = (Double) values[1];
					}
				}
			});
			mDialog.show(getFragmentManager(), "manualSettingsDialog");
			
			break;
		case R.id.save:
			// Nothing is sent until the password prompt opened inside sendData is confirmed.
			sendData();
			break;
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Deletion waits for confirmation; position is captured, so OK removes the entry that was
		// pressed.
		new AlertDialog.Builder(getActivity(), getTheme()).setMessage(getString(R.string.feast_date_delete, dFormat.format(((Calendar) mControllerDates.get(position)).getTime()))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mControllerDates.remove(position);
				mAdapter.notifyDataSetChanged();
				
			}
		}).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
		return false;
	}
	
	
	/**
	 * Reads mControllerDates of the enclosing dialog on every call, so it keeps no data of its
	 * own.
	 */
	public class ControllerDateAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public ControllerDateAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}


		@Override
		public int getCount() {
			return mControllerDates.size();
		}


		@Override
		public Object getItem(int position) {
			return null;
		}


		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			if(v == null){
				// Inflates a row only when no recycled view is offered.
				v =  mInflater.inflate(R.layout.item_heat_favourite, parent, false);
			}
			TextView tempText = (TextView) v.findViewById(R.id.selectTempText);
			TextView underText = (TextView) v.findViewById(R.id.textUnder);
			Calendar date = (Calendar) mControllerDates.get(position);
			tempText.setText(dFormat.format(date.getTime()));
			// The label uses the zero-based list position, so the first date is numbered 0.
			underText.setText(getString(R.string.controller_date, String.valueOf(position)));
			
			
			return v;
		}
		
	}


	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// The year comes from the picker even though only month and day are kept; time is set to
		// 00:00.
		calendar.set(year, monthOfYear, dayOfMonth, 0, 0);
		if(checkValidDate(calendar)){
			mControllerDates.add(calendar);
			mAdapter.notifyDataSetChanged();			
		}
	}
	
	/**
	 * Compares month and day only, so the same day in another year counts as a duplicate; on a
	 * match it shows a toast and returns false.
	 */
	private boolean checkValidDate(Calendar calendar){
		boolean isContain = false;
		for(Object value:mControllerDates){
			Calendar date = (Calendar) value;
			if(calendar.get(Calendar.MONTH) == date.get(Calendar.MONTH) && calendar.get(Calendar.DATE) == date.get(Calendar.DATE)){
				isContain = true;
				break;
			}
		}
		if(isContain){
			Toast.makeText(ITPMApplication.getApplication(), R.string.feast_date_already_contain, Toast.LENGTH_SHORT).show();
			
			
			return false;
		}else{
			return true;
		}
	}
	
}
