/*
 * Feeds a ListView with PlaylistVideoItem rows, drawing the playing item with a different layout
 * from the rest. getViewTypeCount and getItemViewType tell the list that there are two row kinds,
 * so a recycled row passed to getView always comes from the matching layout. getView picks
 * inflateRunningMovie or inflateMovie by item.isPlaying. Both helpers reuse a ViewHolder kept in
 * the row tag and fill in name, format and text color. They then tag the image with the item's
 * path and pass the path and the image to the VideoManager.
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
import cz.dratemex.ihcma.common.PlaylistVideoItem;
import cz.dratemex.ihcma.network.VideoManager;

import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Kept by reference, so getCount and getItem read whatever the caller's list holds at each
     * call.
     */
    private ArrayList<PlaylistVideoItem> mList;
    private VideoManager mManager;
    /**
     * Reassigned at the start of every bind, so nothing depends on its earlier value.
     */
    private ViewHolder mHolder;

    public VideoAdapter(Context context, ArrayList<PlaylistVideoItem> list, VideoManager manager) {
        super();
        mInflater = LayoutInflater.from(context);
        mList = list;
        mManager = manager;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for the playing row and 1 for the others; both values must stay below
        // getViewTypeCount.
        return getItem(position).isPlaying ? 0 : 1;
    }

    @Override
    public PlaylistVideoItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final PlaylistVideoItem item = getItem(position);

        if (item.isPlaying) {
            return inflateRunningMovie(item, v, parent);
        } else {
            return inflateMovie(item, v, parent);
        }

    }

    private View inflateRunningMovie(PlaylistVideoItem item, View v, ViewGroup parent) {
        if (v == null) {
            v = mInflater.inflate(R.layout.item_video_playlist_now, parent, false);

            mHolder = new ViewHolder();
            mHolder.name = (TextView) v.findViewById(R.id.videoName);
            mHolder.format = (TextView) v.findViewById(R.id.videoLength);
            mHolder.image = (ImageView) v.findViewById(R.id.videoImage);
            // Only the playing layout has the seekbar; the view type makes sure a recycled row
            // here comes from this layout, so bar is filled in.
            mHolder.bar = (NowPlayingSeekbar) v.findViewById(R.id.videoDetailSeekbar);
            v.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) v.getTag();
        }

        mHolder.name.setText(item.name);
        mHolder.format.setText(item.format);
        mHolder.name.setTextColor(ITPMApplication.getApplication().getResources().getColorStateList(R.color.room_text_back));

        String path;
        // Whichever branch runs, path ends up equal to item.path; the old tag only takes part in
        // the comparison.
        if (mHolder.image.getTag() == null) {
            path = item.path;
        } else {
            path = (String) mHolder.image.getTag();
            if (!path.equals(item.path)) {
                path = item.path;
            }
        }

        mHolder.image.setTag(path);

        mManager.loadBitmap(path, mHolder.image);

        mHolder.bar.setProgress(item.duration);

        return v;
    }

    private View inflateMovie(PlaylistVideoItem item, View v, ViewGroup parent) {
        if (v == null) {
            v = mInflater.inflate(R.layout.item_video_playlist, parent, false);

            mHolder = new ViewHolder();
            mHolder.name = (TextView) v.findViewById(R.id.videoName);
            mHolder.format = (TextView) v.findViewById(R.id.videoLength);
            mHolder.image = (ImageView) v.findViewById(R.id.videoImage);
            v.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) v.getTag();
        }

        mHolder.name.setText(item.name);
        mHolder.format.setText(item.format);
        mHolder.name.setTextColor(ITPMApplication.getApplication().getResources().getColorStateList(R.color.room_text));

        String path;
        if (mHolder.image.getTag() == null) {
            path = item.path;
        } else {
            path = (String) mHolder.image.getTag();
            if (!path.equals(item.path)) {
                path = item.path;
            }
        }

        mHolder.image.setTag(path);

        mManager.loadBitmap(path, mHolder.image);

        return v;
    }

    private final class ViewHolder {
        public TextView name;
        public TextView format;
        public NowPlayingSeekbar bar;
        public ImageView image;
    }
}
