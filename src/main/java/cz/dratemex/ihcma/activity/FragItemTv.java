/*
 * Shows the electronic program guide of one TV zone for a single chosen day, as the TV variant of
 * the multimedia fragment. Once the connection service is bound it registers for EPG events,
 * attaches the list adapter and sets up the date label with previous and next day arrows. Each EPG
 * response may first request the guide for the playing channel and point the file manager at it,
 * then keeps only entries on the shown date and swaps them into the list on the UI thread.
 * Clicking an entry adds or deletes a recording timer, and scrolling pauses list updates.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.EpgItem;
import cz.dratemex.ihcma.common.ImmFile;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.EpgListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.threads.GetEpg;
import cz.dratemex.ihcma.view.EpgAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragItemTv extends FragItemMultimedia implements EpgListener, AbsListView.OnScrollListener, FragFileManager.OnFileManagerClickListener {
	private ArrayList<EpgItem> mContent = new ArrayList<EpgItem>();
	private ArrayList<EpgItem> mTemp = new ArrayList<EpgItem>();
	private EpgAdapter mAdapter;
	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000, used to step the shown date.
	 */
	private long dayOffset = 24 * 60 * 60 * 1000;
	private Date nowDate;
	private ImageView mPrev;
	private ImageView mNext;
	private boolean wasUserInput;
	private SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat day = new SimpleDateFormat("dd. MM. yyyy");
	private Date tempDate = new Date();
	private String mTv = "";
	
	public static FragItemTv newFragItemTv(ZoneDeviceMeta.ZoneDevice zone) {
		FragItemTv frag = new FragItemTv();
		Bundle args = new Bundle();
		// Only the zone id goes into the arguments.
		args.putInt("zone", zone.id);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		EpgItem item = (EpgItem) parent.getAdapter().getItem(pos);
		// A recording entry sends a delete and any other an add, both with the channel from the
		// last response and the start time in seconds.
		if (item.mIsRecording) {
			connectionManager.justSend("EPGtimer", "delete", mTv, "" + item.mTime);
		}else{
			connectionManager.justSend("EPGtimer", "add", mTv, "" + item.mTime);
		}
	}

	@Override
	protected void notifyFileManager(FragFileManager frag) { // send zone and type
		frag.setMultimediaType(mType);
		frag.setZone(actualZone.zone);
		frag.setFileListener(this);
	}
	
	@Override
	protected void customize() { // hide repeat and shuffle buttons
		mType = MultimediaType.tv;
		getView().findViewById(R.id.repeat).setVisibility(View.GONE);
		getView().findViewById(R.id.shuffle).setVisibility(View.GONE);
	}
	
	@Override
	public void onEpgReceived(final GetEpg.EpgWrapper response) {
		if (getActivity() == null) {
			return;
		}
		Object[] playing = ((ActivityMultimedia) getActivity()).getCurrrentPlaylistValue(actualZone.zone.name, ReducedDeviceType.tv);
		// Until a playing entry is found or the user picks a file, each response asks for the
		// playing channel's guide again and syncs the file manager.
		if (!wasUserInput) {
			doLoadEPGData(playing);
			doUpdateFileManager(playing);
			if (playing != null) {
				wasUserInput = true;
			}
		}
		// Nothing is rebuilt without data or while the list is scrolling.
		if (response.epg == null || notUpdate) return;
		Object[] temp = (Object[]) response.epg;
		mTv = response.who;
		mTemp.clear();
		for(Object s : temp) {
			Object[] channels = (Object[]) s;
			for(Object c : channels) {
				// Each entry holds the recording flag "1" at index 0, the start time in seconds at
				// index 1 and the title at index 2.
				Object[] channelEpg = (Object[])c;
				String t = "" + channelEpg[1];
				tempDate.setTime(Long.valueOf(t) * 1000);
				// Year, month and day of month are compared, so only entries from the shown date
				// match.
				if (tempDate.getYear() == nowDate.getYear() && tempDate.getMonth() == nowDate.getMonth() && tempDate.getDate() == nowDate.getDate()) {
					EpgItem e = new EpgItem(hour.format(tempDate), channelEpg[2] + "", channelEpg[0].equals("1") ? true : false, tempDate.getTime() / 1000);
					mTemp.add(e);
				}
			}
		}
		// Entries are built in mTemp and copied into mContent on the UI thread, so the adapter's
		// list only changes there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mContent.clear();
				mContent.addAll(mTemp);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void doUpdateFileManager(Object[] playing) {
		// The file manager is looked up in the activity's fragments first, then among child
		// fragments.
		FragFileManager frag = (FragFileManager) getFragmentManager().findFragmentById(R.id.fileManager);
		if (frag == null) {
			frag = (FragFileManager) getChildFragmentManager().findFragmentById(R.id.fileManager);
		}
		if (playing == null || frag == null) {
			return;
		}
		String fullName = (String) playing[1];
		// The channel is the text before " - ", e.g. "Channel - Show" gives "Channel"; without the
		// separator nothing happens.
		int pos = fullName == null ? -1 : fullName.indexOf(" - ");
		if (pos < 0) {
			return;
		}
		String actualChannel = fullName.substring(0, pos);
		if (actualChannel == null) {
			return;
		}else{
			frag.updateCurrentPlaying(actualChannel);
		}
		// The folder changes only when the playing channel differs from the one the last EPG
		// response came from.
		if (!mTv.equals(actualChannel)) {
			frag.changeFolder(actualChannel);
		}
	}
	
	/**
	 * Lets the next EPG update load the playing channel again.
	 */
	public void reloadPlaying() {
		// The next onEpgReceived will request the playing channel's guide and update the file
		// manager again.
		wasUserInput = false;
	}
	
	/**
	 * Requests EPG data for the channel that is playing.
	 */
	private void doLoadEPGData(Object[] playing) {
		if (playing != null) {
			String fullName = (String) playing[1];
			if (fullName != null) {
				int pos = fullName.indexOf(" - ");
				if (pos >= 0) {
					fullName = fullName.substring(0, pos);
				}else return;
				connectionManager.epgChanged(fullName);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (connectionManager != null) {
			connectionManager.unregisterEpgEvents();
		}
	}
	
	@Override
	void onServiceConnected(ConnectionService conn) {
		super.onServiceConnected(conn);
		conn.registerEpgEvents(this, "", actualZone.zone);
		// The shown day starts at the moment the service connects.
		nowDate = new Date(System.currentTimeMillis());
		mAdapter = new EpgAdapter(getActivity(), mContent);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemClickListener(FragItemTv.this);
		getView().findViewById(R.id.piggyContainer).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.tvDate).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.tvTextDate)).setText(day.format(nowDate));
		mPrev = (ImageView) getView().findViewById(R.id.tvPrev);
		mPrev.setOnClickListener(tvListener);
		mNext = (ImageView) getView().findViewById(R.id.tvNext);
		mNext.setOnClickListener(tvListener);
		handleArrows();
	}
	
	private void handleArrows() {
		Date now = new Date(System.currentTimeMillis());
		// getDay compares the day of the week, so on today's weekday the previous arrow hides; the
		// next arrow hides once the shown date is more than three days past now, e.g. after four
		// steps forward.
		if(nowDate.getDay() == now.getDay()) {
			mPrev.setVisibility(View.INVISIBLE);
			mNext.setVisibility(View.VISIBLE);
		}else
			if (now.getTime() + dayOffset * 3 < nowDate.getTime()) {
				mNext.setVisibility(View.INVISIBLE);
				mPrev.setVisibility(View.VISIBLE);
			}else{
				mPrev.setVisibility(View.VISIBLE);
				mNext.setVisibility(View.VISIBLE);
			}
	}
	
	private View.OnClickListener tvListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvPrev: 
				// Changing the day only updates the label and arrows; the list follows on the next
				// EPG response, which filters by nowDate.
				nowDate.setTime(nowDate.getTime() - dayOffset);
				break;
			case R.id.tvNext:
				nowDate.setTime(nowDate.getTime() + dayOffset);
			}
			((TextView) getView().findViewById(R.id.tvTextDate)).setText(day.format(nowDate));
			handleArrows();
		}
	};



	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		// Any non-zero scroll state, touch scroll or fling, stops list updates until scrolling is
		// idle.
		if (arg1 != 0) {
			notUpdate = true;
		}else{
			notUpdate = false;
		}
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}

	@Override
	protected ReducedDeviceType getType() {
		return ReducedDeviceType.tv;
	}

	@Override
	public void onFileManagerItemClick(ImmFile item) {
		// A file pick stops the automatic reload of the playing channel and empties the list until
		// the next EPG response fills it.
		wasUserInput = true;
		mContent.clear();
		mAdapter.notifyDataSetChanged();
	}
}
