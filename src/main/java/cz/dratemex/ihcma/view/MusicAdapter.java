/*
 * Feeds a list of playlist items to a list view, giving the item that is playing a row layout with
 * a seekbar and every other item a text-only row. Reporting two view types makes the list recycle
 * each layout separately, so a convertView handed to getView always has the layout of its row type
 * and carries that layout's ViewHolder in its tag.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.PlaylistItem;

import java.util.ArrayList;

/**
 * adapter for list of songs
 */
public class MusicAdapter extends BaseAdapter {

	private ArrayList<PlaylistItem> mList;
	private LayoutInflater mInflater;
	/**
	 * Scratch holder reused across getView calls; it holds no state between rows.
	 */
	private MusicAdapter.ViewHolder mHolder;

	private static final class ViewHolder {
		public TextView text;
		public NowPlayingSeekbar bar;
	}

	public MusicAdapter(Context context, ArrayList<PlaylistItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public int getViewTypeCount() {
		// Must match the distinct values getItemViewType returns, 0 for the playing row and 1 for
		// the others.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		PlaylistItem item = (PlaylistItem) getItem(position);
		if (item.isPlaying) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistItem item = (PlaylistItem) getItem(position);
		if (item.isPlaying) {
			return inflateRunningSong(item, convertView, parent);
		} else {
			return inflateSimpleSong(item, convertView, parent);
		}
	}

	// inflate simple layout without seekbar
	private View inflateSimpleSong(PlaylistItem item, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.item_music_playlist, parent, false);
			mHolder = new ViewHolder();
			mHolder.text = (TextView) view.findViewById(R.id.musicPlaylistText);
			view.setTag(mHolder);

		} else {
			// The recycled view comes from the same view type, so its tag is a holder built for
			// this layout.
			mHolder = (MusicAdapter.ViewHolder) view.getTag();
		}

		mHolder.text.setText(item.name);
		return view;
	}

	// inflate running song layout
	private View inflateRunningSong(PlaylistItem item, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.item_music_playlist_now, parent, false);
			mHolder = new ViewHolder();
			mHolder.text = (TextView) view.findViewById(R.id.musicPlaylistText);
			mHolder.bar = (NowPlayingSeekbar) view.findViewById(R.id.multimediaNowSeekbar);
			view.setTag(mHolder);

		} else {
			mHolder = (MusicAdapter.ViewHolder) view.getTag();
		}

		mHolder.text.setText(item.name);
		// Only the playing layout has the seekbar, so bar is set only on this path; its progress
		// is the item's duration.
		mHolder.bar.setProgress(item.duration);
		return view;
	}

}
