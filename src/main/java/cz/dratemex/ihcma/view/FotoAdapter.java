/*
 * Shows PlaylistFotoItem rows, each with a name, a format and a thumbnail loaded by FotoManager.
 * Each row's ImageView carries the Foto it last requested as its tag. A recycled row keeps that
 * Foto when the path is unchanged and creates a new 300x300 request otherwise. The playing item's
 * name uses a different colour state list.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.Foto;
import cz.dratemex.ihcma.common.PlaylistFotoItem;
import cz.dratemex.ihcma.network.FotoManager;

import java.util.ArrayList;

public class FotoAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private ArrayList<PlaylistFotoItem> mList;
	private FotoManager mManager;

	public FotoAdapter(Context context, ArrayList<PlaylistFotoItem> list,
			FotoManager manager) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mManager = manager;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_foto_playlist, parent,
					false);
			mHolder = new ViewHolder();
			mHolder.name = (TextView) convertView.findViewById(R.id.fotoName);
			mHolder.format = (TextView) convertView
					.findViewById(R.id.fotoFormat);
			mHolder.image = (ImageView) convertView
					.findViewById(R.id.fotoImage);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		PlaylistFotoItem item = (PlaylistFotoItem) getItem(position);
		mHolder.name.setText(item.name);
		mHolder.format.setText(item.format);
		Foto foto;
		// A new view has no Foto tag yet. A recycled view compares the stored path with the item's
		// path before reusing the Foto object.
		if (mHolder.image.getTag() == null) {
			foto = new Foto(item.path, 300, 300);
		} else {
			foto = (Foto) mHolder.image.getTag();
			if (!foto.mPath.equals(item.path)) {
				foto = new Foto(item.path, 300, 300);
			}
		}
		// The text colour is set in both branches because a recycled row may still carry the
		// playing colour.
		if (item.isPlaying) {
			mHolder.name.setTextColor(ITPMApplication.getApplication()
					.getResources().getColorStateList(R.color.room_text_back));
		} else {
			mHolder.name.setTextColor(ITPMApplication.getApplication()
					.getResources().getColorStateList(R.color.room_text));
		}
		// Storing the Foto before loadBitmap lets the next reuse of this view compare against the
		// path just requested.
		mHolder.image.setTag(foto);
		mManager.loadBitmap(foto, mHolder.image);
		return convertView;
	}

	private final class ViewHolder {
		public TextView name;
		public ImageView image;
		public TextView format;
	}
}
