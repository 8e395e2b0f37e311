/*
 * Pages menu icons four to a page in a ViewPager, building each page as a new LinearLayout in
 * instantiateItem and removing it again in destroyItem. Every icon is tagged with its
 * ReducedDeviceType and shares the FragMenu click listener; the icon matching mStart is drawn
 * checked and passed to OnInstantiateIcon. Icon, background and label come from
 * FragMenu.getCustomizeValue, and the water, gas and electricity labels are replaced by saved
 * strings under "W", "G" and "E" when those are non-empty.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dratemex.ihcma.Item;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.activity.FragMenu;
import cz.dratemex.ihcma.common.ReducedDeviceType;

import java.util.ArrayList;

public class MenuAdapter extends PagerAdapter {
	private ArrayList<ReducedDeviceType> objects;
	private LayoutInflater mInflater;
	private View.OnClickListener listener;
	private Context c;
	private Item.ItemMode mMode;
	private ReducedDeviceType mStart;
	private OnInstantiateIconListener instListener;
	
	/**
	 * The same FragMenu instance serves as click listener and as instantiate listener.
	 */
	public MenuAdapter(Context context, ArrayList<ReducedDeviceType> objects, FragMenu clickListener, Item.ItemMode mode, ReducedDeviceType start) {
		this.objects = objects;
		mInflater = LayoutInflater.from(context);
		c = context;
		this.listener = clickListener;
		this.instListener = clickListener;
		this.mMode = mode;
		this.mStart = start;
	}
	
	
	public interface OnInstantiateIconListener {
		public void OnInstantiateIcon(View v);
	}


	@Override
	public int getCount() {
		// Ceiling of size / 4: 9 objects give 3 pages, 8 give 2, none give 0.
		return (objects.size() / 4) + ((objects.size()%4 == 0) ? 0 : 1);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object returned by instantiateItem is the layout itself.
		return view == (LinearLayout) object;
	}
	
	@Override
	public Object instantiateItem(View collection, int pos) { 
		LinearLayout l = new LinearLayout(c);
		
		// Page pos covers indices pos*4 to pos*4+3; with 10 objects page 2 builds only indices 8
		// and 9.
		int i = pos*4;
		
		int max = i + 4;
		
		// Stops at the list end on a last partial page.
		for(;i<max && i != objects.size(); i++) {
			View v = mInflater.inflate(R.layout.menu_icon, l, false);
			v.setOnClickListener(listener);
			v.setTag(objects.get(i));
			// In zone, energy and ir modes every icon's menuBar is hidden.
			if(mMode == Item.ItemMode.zone || mMode == Item.ItemMode.energy || mMode == Item.ItemMode.ir) {
				v.findViewById(R.id.menuBar).setVisibility(View.INVISIBLE);
			}
			int[] data = FragMenu.getCustomizeValue(objects.get(i));
			// Compared by reference; only the matching icon is drawn checked and reported, each
			// time its page is built.
			if(mStart != null && mStart == objects.get(i)) {
				customizeView(v, data, true);
				instListener.OnInstantiateIcon(v);
			}
				
			else
				customizeView(v, data, false);
			// Applied after customizeView so the saved label replaces the default text.
			if(objects.get(i) == ReducedDeviceType.water && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("W"))) {
				changeMenuText(v, SharedSettingsHelper.INSTANCE.getValueString("W"));
			}
			if(objects.get(i) == ReducedDeviceType.gas && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("G"))) {
				changeMenuText(v, SharedSettingsHelper.INSTANCE.getValueString("G"));
			}
			if(objects.get(i) == ReducedDeviceType.electricity && !TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString("E"))) {
				changeMenuText(v, SharedSettingsHelper.INSTANCE.getValueString("E"));
			}
			l.addView(v);
		}
		((ViewPager) collection).addView(l);
        return l;
	}
	
	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((LinearLayout) object);
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {}
	
	/**
	 * Only pages built after this call show the new checked icon.
	 */
	public void setActualView(ReducedDeviceType type) {
		this.mStart = type;
	}
	
	private void changeMenuText(View v, String text) {
		( (TextView) v.findViewById(R.id.menuText) ).setText(text);
	}
	
	/**
	 * data[0] is the unchecked icon, data[1] the checked icon, data[2] the label resource.
	 */
	private void customizeView(View v, int[] data, boolean checked) {
		ImageView icon = (ImageView) v.findViewById(R.id.menuIcon);
		TextView text = (TextView) v.findViewById(R.id.menuText);
		if(!checked) {
			icon.setImageResource(data[0]);
			v.setBackgroundResource(R.drawable.menu_icon_bcg_off);
		}
		else {
			icon.setImageResource(data[1]);
			v.setBackgroundResource(R.drawable.menu_icon_bcg_on);
		}
		text.setText(data[2]);
	}
}
