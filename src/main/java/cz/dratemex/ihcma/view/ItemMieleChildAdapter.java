/*
 * Shows as image buttons only those MieleAction entries whose isMain flag is false; getCount and
 * getItem apply the same filter, so list positions index only the non-main actions. Rows are
 * recycled through a ViewHolder in the view tag, and each action's type selects the button
 * drawable: off and stop show the start image, on and start the stop image, lightOff and lightOn
 * the two light images.
 */
package cz.dratemex.ihcma.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.MieleAction;

public class ItemMieleChildAdapter extends BaseAdapter{
	private MieleAction[] mActions;
	private ViewHolder holder;
	private LayoutInflater mInflater;
	
	public ItemMieleChildAdapter(MieleAction[] actions, LayoutInflater inflater) {
		this.mActions = actions;
		this.mInflater = inflater;
	}
	
	@Override
	public int getCount() {
		// Counts only non-main actions; getItem skips the main ones too.
		int i = 0;
		for(MieleAction action : mActions) {
			if(!action.isMain) {
				i++;
			}
		}
		return i;
	}

	@Override
	public Object getItem(int pos) {
		// Each non-main action uses up one step of pos, and the one reached at zero is returned:
		// for [main, A, main, B], position 1 skips A and returns B. Returns null when pos is at or
		// past the count.
		for (MieleAction action : mActions)
			if (!action.isMain && pos-- == 0) return action;
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup container) {
		if(convertView == null) {
    		convertView = mInflater.inflate(R.layout.item_miele_child_button, container, false);
    		holder = new ViewHolder();
    		holder.button = (ImageView) convertView.findViewById(R.id.mieleChildButton);
    		convertView.setTag(holder);
    	}
    	else {
    	    holder = (ViewHolder) convertView.getTag();
    	}
		MieleAction act = (MieleAction) getItem(pos);
		// A type not listed here leaves a recycled view showing its previous image.
		switch(act.type) {
			case off:
			case stop:
				holder.button.setImageResource(R.drawable.item_miele_btn_start);
				break;
			case on:
			case start:
				holder.button.setImageResource(R.drawable.item_miele_btn_stop);
				break;
			case lightOff:
				holder.button.setImageResource(R.drawable.item_light_bool_on);
				break;
			case lightOn:
				holder.button.setImageResource(R.drawable.item_light_bool_off);
				break;
		}
		return convertView;
	}
	
	class ViewHolder {
		public ImageView button;
	}

}
