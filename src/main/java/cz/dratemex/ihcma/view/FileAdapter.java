/*
 * Lists the entries of a FileList in a file-manager style view. The icon comes from each entry's
 * type, and for plain files also from the multimedia type the adapter was built with. The entry
 * whose name equals the list's currentPlaying gets the highlighted background and the highlight
 * text colour, and all other entries get the normal background and white text. Views are reused
 * through a ViewHolder kept as the row's tag.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.FragItemMultimedia;
import cz.dratemex.ihcma.common.FileList;
import cz.dratemex.ihcma.common.ImmFile;

public class FileAdapter extends BaseAdapter {
	private FileList mContent;
	private ViewHolder mHolder;
	private LayoutInflater mInflater;
	private FragItemMultimedia.MultimediaType mType;

	public FileAdapter(Context context, FileList entries, FragItemMultimedia.MultimediaType type) {
		mInflater = LayoutInflater.from(context);
		mContent = entries;
		mType = type;

	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public Object getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_file_manager, null);

			mHolder = new ViewHolder();
			mHolder.text = (TextView) convertView.findViewById(R.id.fileText);
			mHolder.img = (ImageView) convertView.findViewById(R.id.fileImage);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		ImmFile data = (ImmFile) getItem(position);
		// The background is set on every call because a recycled row may still carry the highlight
		// of a previous entry.
		convertView
				.setBackgroundResource((data.name.equals(mContent.currentPlaying)) ? R.drawable.file_manager_item_bcg_on
						: R.drawable.file_manager_item_bcg);
		switch (data.type) {
			case folder:
				mHolder.img.setImageResource(R.drawable.folder_img);
				break;
			case file:
				// Plain files choose their icon from mType (video, tv or anything else) and set
				// their name and colour here. They then return early and skip the shared code
				// after the switch.
				switch (mType) {
					case video:
						mHolder.img.setImageResource(R.drawable.file_video);
						mHolder.text.setText(data.name);
						mHolder.text.setTextColor((data.name
								.equals(mContent.currentPlaying)) ? Color
								.parseColor("#96be0f") : Color.WHITE);
						break;
					case tv:
						mHolder.img.setImageResource(R.drawable.file_tv_off);
						mHolder.text.setText(data.name);
						mHolder.text.setTextColor((data.name
								.equals(mContent.currentPlaying)) ? Color
								.parseColor("#96be0f") : Color.WHITE);
						break;
					default:
						mHolder.img.setImageResource(R.drawable.file_img);
						mHolder.text.setText(data.name);
						mHolder.text.setTextColor((data.name
								.equals(mContent.currentPlaying)) ? Color
								.parseColor("#96be0f") : Color.WHITE);
						break;
				}
				return convertView;
			case all:
				mHolder.img.setImageResource(R.drawable.all_img);
				break;
			case up:
				mHolder.img.setImageResource(R.drawable.file_item_up);
				break;
			default:
				break;
		}
		// Folders, "all", "up" and any other entry types get their name and highlight colour here.
		mHolder.text.setText(data.name);
		// The name comparison is exact, so a currentPlaying of "a.mp3" highlights only the entry
		// named "a.mp3".
		mHolder.text.setTextColor((data.name.equals(mContent.currentPlaying)) ? Color
				.parseColor("#96be0f") : Color.WHITE);
		return convertView;
	}

	static final class ViewHolder {
		private TextView text;
		private ImageView img;
	}
}
