/*
 * Pager adapter that shows one room_item text view per list entry, reading the entries as zone
 * devices or as rooms depending on the zone flag. Every page shares one click listener, which can
 * tell pages apart by the view's tag. The tag is the zone device's id in zone mode and the Room
 * object otherwise. No page state is saved or restored.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.FragItemSwitch;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;

import java.util.ArrayList;

public class ItemAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private ArrayList<?> mList;
	private boolean mIsZone;
	private View.OnClickListener mListener;

	public ItemAdapter(ArrayList<?> list, Context context, boolean zone,
			View.OnClickListener listener) {
		inflater = LayoutInflater.from(context);
		mList = list;
		mIsZone = zone;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		TextView view = (TextView) inflater.inflate(R.layout.room_item, (ViewGroup) container, false);
		// The flag decides how the untyped list is cast, so a list of the other kind fails here
		// with a ClassCastException.
		if (mIsZone) {
			ZoneDeviceMeta.ZoneDevice tmp = (ZoneDeviceMeta.ZoneDevice) mList.get(position);
			view.setText(FragItemSwitch.prepareTextZoneOn(tmp.roomName, tmp.zone.name));
			view.setTag(tmp.id);
		} else {
			view.setText(((RoomMeta.Room) mList.get(position)).name);
			view.setTag(mList.get(position));
		}
		view.setOnClickListener(mListener);
		((ViewPager) container).addView(view, 0);

		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((TextView) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the view itself, so a comparison by
		// identity is enough.
		return view == ((TextView) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
