package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.PlaylistFotoItem;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.PlaylistListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.FotoManager;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.threads.GetPlaylist;
import cz.dratemex.ihcma.view.FotoAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Image tab handling.
 */
public class FragItemFoto extends FragItemMultimedia implements PlaylistListener, android.widget.AdapterView.OnItemLongClickListener {
	/**
	 * Photo tab of a multimedia zone. It mirrors the zone's photo playlist and sends goto or
	 * delete commands by list position.
	 */
	private FotoAdapter mAdapter;
	//manager for download and upload
	private FotoManager mManager;
	//content
	private ArrayList<PlaylistFotoItem> mContent = new ArrayList<>();
	private PlaylistFotoItem[] temp;
	/**
	 * Holds the index of the marked item, or -1 if none. It starts at 0, so an empty first
	 * playlist still forces one refresh.
	 */
	private int lastPlayedIndex;

	/**
	 * Create new intance of this object.
	 * 
	 * @param device
	 *            music zone
	 * @return fragment foto item
	 */
	public static FragItemFoto newFragItemFoto(ZoneDeviceMeta.ZoneDevice device) {
		FragItemFoto f = new FragItemFoto();
		Bundle data = new Bundle();
		data.putInt("zone", device.id);
		f.setArguments(data);
		return f;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//send goto
		connectionManager.justSend("goto", actualZone.zone.ip, mType.ordinal(), position + "");
	}

	@Override
	protected void notifyFileManager(FragFileManager fileManager) {
		fileManager.setMultimediaType(mType);
		fileManager.setZone(actualZone.zone);
	}

	@Override
	protected void customize() {
		mType = MultimediaType.photo;
		//hide mute button
		mute.setVisibility(View.INVISIBLE);
		//hide forward & backward
		getView().findViewById(R.id.multimediaBackwardBtn).setVisibility(View.GONE);
		getView().findViewById(R.id.multimediaFwdBtn).setVisibility(View.GONE);
		getView().findViewById(R.id.soundMin).setVisibility(View.GONE);
		getView().findViewById(R.id.soundMax).setVisibility(View.GONE);
		getView().findViewById(R.id.soundBar).setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		//unregister playlist events
		if (connectionManager != null)
			connectionManager.unregisterPlaylistEvents();
		//shut down all threads
		if (mManager != null)
			mManager.shutDownManager();
	}

	@Override
	void onServiceConnected(ConnectionService c) {
		// The manager and adapter are created again on each connect because onPause shuts the
		// manager down.
		super.onServiceConnected(c);
		//register playlist events
		c.registerPlaylistEvents(this, actualZone.zone, mType);
		//create manager
		mManager = new FotoManager();
		//create adapter
		mAdapter = new FotoAdapter(getActivity(), mContent, mManager);
		//set adapter
		mLv.setAdapter(mAdapter);
		// set listeners
		mLv.setOnItemClickListener(this);
		mLv.setOnItemLongClickListener(this);		
	}

	@Override
	public void onPlaylistReceived(GetPlaylist.ExtendedPlaylist data) {
		if (getActivity() == null || data == null || data.playlist == null)
			return;
		//extract data
		temp = new PlaylistFotoItem[data.playlist.length];
		//get current playlist
		Object[] currentPlaylist = ((ActivityMultimedia) getActivity()).getCurrrentPlaylistValue(actualZone.zone.name, ReducedDeviceType.foto);
		int lastIndexValue = -1;
		int index = 0;
		for (Object i : data.playlist) {
			PlaylistFotoItem pfi = new PlaylistFotoItem();
			String temp = (String) i;
			// get info and set
			pfi.isPlaying = (temp.charAt(0) == '#');
			// replace removes every '#', including any inside the path.
			temp = temp.replace("#", "");
			pfi.name = temp;
			pfi.path = temp;
			//strip directory
			temp = temp.substring(temp.lastIndexOf("/") + 1);
			//extract format and strip extension
			if (temp.lastIndexOf(".") != -1){
				pfi.format = getString(R.string.formatFoto) + " " + temp.substring(temp.lastIndexOf(".") + 1);
				temp = temp.substring(0, temp.lastIndexOf("."));
			}
			pfi.name = temp;
			// check if playing
			if (pfi.isPlaying && currentPlaylist != null){
				//check if is currently playing same
				if	(currentPlaylist[0].equals("") || currentPlaylist[0].equals("Photo"))
					lastIndexValue = index;
			}
			//set item
			this.temp[index] = pfi;
			index++;
		}
		//check last index
		if (lastPlayedIndex != lastIndexValue) {
			//changes we need inform user even if items are same
			lastPlayedIndex = lastIndexValue;
			//refresh UI
			getActivity().runOnUiThread(new RefreshRunnable(lastPlayedIndex, temp));
		}
		// no changes check content if isnt same
		else if (!isEqual(temp)) {
			// If the index is unchanged, the list refreshes only when its content differs, and it
			// passes -1 for the selection.
			getActivity().runOnUiThread(new RefreshRunnable(-1, temp));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// remove from playlist
		connectionManager.justSend("deleteFromPlaylist", actualZone.zone.ip, mType.ordinal(), position + "");
		// Returning true consumes the long press, so deleting an item does not also send goto.
		return true;
	}

	private boolean isEqual(PlaylistFotoItem[] temp) {
		int size = temp.length;
		//check size
		if (size != mContent.size()) return false;
		//check content
		for (int i = 0; i < size; i++){
			// This compares with PlaylistFotoItem.equals, so the result depends on how that class
			// defines equality.
			if (!temp[i].equals(mContent.get(i)))
				return false;
		}
		return true;
	}

	private final class RefreshRunnable implements Runnable {
		private int mIndex;
		private PlaylistFotoItem[] mTemp;

		public RefreshRunnable(int mIndex, PlaylistFotoItem[] mTemp) {
			this.mIndex = mIndex;
			this.mTemp = mTemp;
		}

		public void run() {
			//set new
			mContent.clear();
			mContent.addAll(Arrays.asList(mTemp));
			mAdapter.notifyDataSetChanged();
			mLv.setSelection(mIndex);
		}
	};

	@Override
	protected ReducedDeviceType getType() {
		return ReducedDeviceType.foto;
	}
}
