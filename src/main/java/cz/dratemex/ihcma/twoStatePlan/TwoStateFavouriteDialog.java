/*
 * Dialog fragment that lists a schedule's favourite states as ON/OFF rows and lets the user change
 * them. newInstance stores the schedule in arguments and onCreate reads it back. onCreateView
 * inflates a shared favourite layout, hides the parts not used here, and copies the favourites
 * into mFavouriteTwoState, which FavouriteAdapter renders. Tapping a row opens a
 * TwoStateSwitchDialog whose result overwrites that entry; save hands the whole array to the
 * OnDialogEndListener as twoStateFavourite, and back just dismisses.
 */
package cz.dratemex.ihcma.twoStatePlan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnDialogEndListener;
import cz.dratemex.ihcma.listeners.OnDialogEndListener.DialogType;
import cz.dratemex.ihcma.view.TwoStateSwitchDialog;

public class TwoStateFavouriteDialog extends DialogFragment implements OnClickListener, OnItemClickListener{

	private ListView mList;
	private Dialog mDialog;
	private FavouriteAdapter mAdapter;
	private OnDialogEndListener mListener;
	
    /**
     * Working array of Integer states (0 is OFF). It is edited in place, and schedule.favourite
     * itself is not written by this dialog.
     */
    private Object mFavouriteTwoState[];
    
    private TwoStatePlanSchedule twoStatePlanSchedule;
    
	public static TwoStateFavouriteDialog newInstance(TwoStatePlanSchedule schedule){
		TwoStateFavouriteDialog dialog = new TwoStateFavouriteDialog();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("schedule", schedule);
		dialog.setArguments(bundle);
		
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		twoStatePlanSchedule = (TwoStatePlanSchedule) getArguments().getSerializable("schedule");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mDialog = new Dialog(getActivity(), getTheme());
		// Touching outside does not close the dialog, so edits end through the buttons or the back
		// key.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(true);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setOnDismissListener(this);
		
		return mDialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.heat_favourite_dialog, null, false);		
		mList = (ListView) view.findViewById(R.id.favouriteList);
		mAdapter = new FavouriteAdapter(getActivity());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		
		view.findViewById(R.id.add).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.upperTitles).setVisibility(View.GONE);
		view.findViewById(R.id.upperButtons).setVisibility(View.GONE);
		
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
				
		prepareData();
		
		return view;
	}

	private View setupFooter() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.heat_favourite_dialog_footer, null, false);
		
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.save).setOnClickListener(this);
		
		return view;
	}

	private void prepareData() {
		// Entries are copied into a new array so edits don't touch schedule.favourite; the
		// listener receives the copy.
		mFavouriteTwoState = new Object[twoStatePlanSchedule.favourite.length];
		
		for(int i=0; i < twoStatePlanSchedule.favourite.length; i++){
			mFavouriteTwoState[i] = twoStatePlanSchedule.favourite[i];
		}
		
		// The adapter was attached while the array was still null, so it reported 0 rows until
		// this refresh.
		mAdapter.notifyDataSetChanged();
	}
	
	public void setOnDialogEndListener(OnDialogEndListener listener){
		mListener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			mDialog.dismiss();
			break;
			
		case R.id.save:
			if(mListener != null){
				mListener.onDialogEnd(DialogType.twoStateFavourite, mFavouriteTwoState);
			}
			mDialog.dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		
		// Each entry must be an Integer, because it is cast here and in getView.
		TwoStateSwitchDialog dialog = TwoStateSwitchDialog.newInstance(DialogType.twoStateFavourite, (Integer) mFavouriteTwoState[position]);
		dialog.setOnDialogEndListener(new OnDialogEndListener(){

			@Override
			public void onDialogEnd(DialogType type, Object data) {
				if(data != null){
					
					int mState = (Integer) data;
					
					// position is captured as final so the result lands in the row that was
					// tapped.
					mFavouriteTwoState[position] = mState;
					mAdapter.notifyDataSetChanged();
				}							
			}

			@Override
			public void onDialogEnd(DialogType type, Object... data) {}		
		});
		dialog.show(getFragmentManager(), "twoStateSwitchDialog");		
	}
	
	public class FavouriteAdapter extends BaseAdapter{

		/**
		 * LayoutInflater used to create the row views
		 */
		private LayoutInflater mInflater;
		
		/**
		 * Constructor, initialize the view Inflater
		 * @param context
		 */
		public FavouriteAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Reports 0 rows before prepareData has filled the array.
			if(mFavouriteTwoState != null){
				return mFavouriteTwoState.length;
			}
			return 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null){
				view = mInflater.inflate(R.layout.item_two_state_favourite, parent, false);
			}else{
				view = convertView;
			}
			
			TextView state = (TextView) view.findViewById(R.id.selectTempText);
			TextView date = (TextView) view.findViewById(R.id.textUnder);
			
			// Row 0 is labelled as the default state; later rows use the plan label with their
			// index, so position 2 is formatted with "2".
			state.setText((Integer)mFavouriteTwoState[position] == 0 ? "OFF" : "ON");
			date.setText(getString(R.string.favourite_state_default));
			if(position > 0){
				date.setText(getString(R.string.favourite_state_plan, String.valueOf(position)));
			}
			
			return view;
		}
		
	}
	

}
