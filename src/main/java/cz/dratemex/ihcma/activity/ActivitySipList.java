/*
 * Shows stored doorbells in a list fed by a cursor loader that runs only while the activity is
 * resumed. onResume starts loader 0 over all doorbells, onLoadFinished swaps its cursor into the
 * adapter, and onPause destroys the loader again. Each row keeps its Doorbell object as the view
 * tag, and the click handlers read it back from there.
 */
package cz.dratemex.ihcma.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.DoorbellMeta;

import java.util.List;

/**
 * Lists stored doorbells. The "cz.dratemex.ihcma.siplist" intent action opens config mode, where
 * tapping edits an entry, long-pressing deletes it and the add button is shown. Otherwise, tapping
 * places a call.
 */
public class ActivitySipList extends ActivityRoot implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>{

	private SipListAdapter adapter;
	/**
	 * Fixed in onCreate from the intent action; it picks the row labels, the listeners wired and
	 * what a tap does.
	 */
	private boolean isConfig;

	class SipListAdapter extends CursorAdapter {
		private LayoutInflater mInflater;

		/**
		 * Starts with no cursor and with auto-requery off, so rows appear only after the loader
		 * delivers a cursor.
		 */
		public SipListAdapter(Context context) {
			super(context, null, false);
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			DoorbellMeta.Doorbell db = DoorbellMeta.make(cursor);

			final TextView tv = (TextView)view.findViewById(R.id.sipText);
			tv.setText(db.name);

			final TextView value = (TextView) view.findViewById(R.id.item_light_value);
			// In config mode the second label shows the doorbell type; any type other than helios
			// and iHC leaves the label text untouched.
			if (isConfig) {
				switch (db.type) {
					case helios:
						value.setText(R.string.helios);
						break;
					case iHC:
						value.setText(R.string.ihc);
					}
			} else{
				value.setText(R.string.callBig);
			}

			// The Doorbell kept as the tag lets the click handlers work without the cursor.
			view.setTag(db);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.item_sip_list, parent, false);
		}

	}

	/*****************************************************************/
	/** A C T I V I T Y  methods                                     */
	/*****************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_general);

		// Any other action, or no intent or action at all, opens call mode.
		if( getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("cz.dratemex.ihcma.siplist") ) {
			isConfig = true;
		} else {
			isConfig = false;
		}

		//Set title
		((TextView)findViewById(R.id.sipTitle)).setText(R.string.sipListTitle);

		//Set add button
		final TextView addBtn = (TextView)findViewById(R.id.sipAddBtnText);
		addBtn.setText(R.string.sipAddBtnTitle);
		addBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sip_add_cross, 0, 0, 0);
		// Long-press delete and the add button are wired only in config mode; in call mode the add
		// button is INVISIBLE, so it still takes its space.
		if (isConfig) {
			findViewById(R.id.sipAddBtn).setOnClickListener(this);
			((ListView)findViewById(R.id.sipList)).setOnItemLongClickListener(this);
		} else {
			findViewById(R.id.sipAddBtn).setVisibility(View.INVISIBLE);
		}

		//Set list
		((ListView)findViewById(R.id.sipList)).setOnItemClickListener(this);
		adapter = new SipListAdapter(this);
		((ListView)findViewById(R.id.sipList)).setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loader and its cursor are released on pause and built again in onResume.
		getSupportLoaderManager().destroyLoader(0);
	}

	/*****************************************************************/
	/** OnClickListener methods                                       */
	/*****************************************************************/
	@Override
	public void onClick(View v) {
		// Only the add button has this listener, so a click opens the add screen without a data
		// extra.
		startActivity(new Intent(this, ActivitySipAddContact.class));
	}


	/*****************************************************************/
	/** OnItemClickListener methods                                  */
	/*****************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DoorbellMeta.Doorbell db = (DoorbellMeta.Doorbell) view.getTag();

		if(!isConfig) {
			Intent i = new Intent(this, ActivitySipOutgoingCall.class);
			// Call mode passes the SIP name as the call target; config mode passes the whole
			// Doorbell as the "data" extra for editing.
			i.putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", db.sipName);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ActivitySipAddContact.class);
			i.putExtra("data", db);
			startActivity(i);
		}
	}


	/*****************************************************************/
	/** OnItemLongClickListener methods                                  */
	/*****************************************************************/
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		DoorbellMeta.Doorbell db = (DoorbellMeta.Doorbell) view.getTag();
		// Deletes the entry by its SIP name; returning true consumes the long press, so no item
		// click follows.
		DoorbellMeta.delete(db.sipName);
		return true;
	}


	/*****************************************************************/
	/** LoaderCallbacks methods                                     */
	/*****************************************************************/
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader over all stored doorbells
		return DoorbellMeta.getAllDoorbell(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1){
		// swapCursor leaves the old cursor open, since the loader manages it.
		adapter.swapCursor(arg1);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.swapCursor(null);
	}


	/**
	 * The connection and voice callbacks required by ActivityRoot do nothing in this activity.
	 */
	@Override
	public void notifyConnected(ConnectionService cs) {
	}

	@Override
	public void voiceCommandsReceived(List<String> values) {
	}
}
