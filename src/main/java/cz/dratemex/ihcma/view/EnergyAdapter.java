/*
 * Feeds a list view with energy rows taken from a list of ActivityEnergy.EnergyAdapterData. Rows
 * flagged visible are built from energy_list_item with a reused ViewHolder, and each shows a
 * title, a consumption block and a price block. Rows not flagged visible become an empty dummy
 * view. The title comes from the zone code, and for the W, G and E codes it can be replaced by a
 * name stored in SharedSettingsHelper. Both numbers go through the shared one-decimal format and
 * then a label-plus-enlarged-value markup.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.activity.ActivityEnergy;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.common.TextFormatter;

import java.text.DecimalFormat;
import java.util.List;

public class EnergyAdapter extends BaseAdapter {
	private List<ActivityEnergy.EnergyAdapterData> mList;
	private ViewHolder mHolder;
	private LayoutInflater mInflater;
	/**
	 * Formats to one decimal place with at least one digit before the point, so 12.345 becomes
	 * "12.3" and 0.04 becomes "0.0".
	 */
	public DecimalFormat df = new DecimalFormat("#0.0");
	/**
	 * The two label texts are read once at construction, and every row reuses them.
	 */
	private String consumption;
	private String prizeTxt;
	public EnergyAdapter(Context context,List<ActivityEnergy.EnergyAdapterData> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
		consumption = ITPMApplication.getStringValue(R.string.energyItemConsumption);
		prizeTxt = ITPMApplication.getStringValue(R.string.energyItemPrize);
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ActivityEnergy.EnergyAdapterData getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Two view types match the visible/hidden split in getItemViewType, so the list only hands
	 * back a recycled view of the same kind.
	 */
	@Override
	public int getViewTypeCount(){
		return 2;
	}

	@Override
	public int getItemViewType(int position){
		if (getItem(position).visible)return 0;
		else return 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItem(position).visible)
			return inflateVisible(position, convertView, parent);
		else return inflateInvisible(position, convertView, parent);
	}

	/**
	 * Inflates a new dummy view on every call and does not reuse convertView.
	 */
	private View inflateInvisible(final int position, View convertView, ViewGroup parent){
		return mInflater.inflate(R.layout.dummy,parent,false);
	}
	private View inflateVisible(final int position, View convertView, ViewGroup parent) {
		// A fresh view gets its three text views cached in a ViewHolder stored as its tag, while a
		// recycled view only has its holder read back.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.energy_list_item, parent,
					false);
			mHolder = new ViewHolder();
			mHolder.title = (TextView) convertView.
					findViewById(R.id.energyItemText);
			mHolder.data = (TextView) convertView.
					findViewById(R.id.energyItemValue1);
			mHolder.price = (TextView) convertView.
					findViewById(R.id.energyItemValue2);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		ActivityEnergy.EnergyAdapterData i = getItem(position);
		// Starts with the built-in zone title, which the checks below may replace.
		mHolder.title.setText(parseZoneToTitle(i.zoneName));
		// For zone codes W, G and E, matched here regardless of case, a user-set name stored in
		// SharedSettingsHelper under the same code replaces the title. An empty or missing setting
		// keeps the built-in title.
		if (i.zoneName.equalsIgnoreCase("W")) {
			if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(i.zoneName)))
				mHolder.title.setText(SharedSettingsHelper.INSTANCE.getValueString(i.zoneName));
		}
		if (i.zoneName.equalsIgnoreCase("G")) {
			if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(i.zoneName)))
				mHolder.title.setText(SharedSettingsHelper.INSTANCE.getValueString(i.zoneName));
		}
		if (i.zoneName.equalsIgnoreCase("E")) {
			if (!TextUtils.isEmpty(SharedSettingsHelper.INSTANCE.getValueString(i.zoneName)))
				mHolder.title.setText(SharedSettingsHelper.INSTANCE.getValueString(i.zoneName));
		}
		// A value of -1 means the row shows valueL instead, so value -1 with valueL 1234.56 shows
		// "1234.6".
		if (i.value == -1)
			mHolder.data.setText(formatDataText(i.unit, "" + df.format(i.valueL), i.type));
		else
			mHolder.data.setText(formatDataText(i.unit, "" + df.format(i.value), i.type));
		// The price follows the same rule, so a prize of -1 switches to prizeL.
		if (i.prize == -1)
			mHolder.price.setText(formatPrizetext(i.currency, "" + df.format(i.prizeL), i.type));
		else
			mHolder.price.setText(formatPrizetext(i.currency, "" + df.format(i.prize), i.type));
		return convertView;
	}

	/**
	 * Maps zone codes to title string resources with a case-sensitive match. Any code not listed,
	 * including "W", falls through to the water title.
	 */
	private int parseZoneToTitle(String zone){
		if (zone.equals("Z1"))return R.string.energyTitleZone1;
		else if (zone.equals("Z2"))return R.string.energyTitleZone2;
		else if (zone.equals("Z3"))return R.string.energyTitleZone3;
		else if (zone.equals("Z4"))return R.string.energyTitleZone4;
		else if (zone.equals("Z5"))return R.string.energyTitleZone5;
		else if (zone.equals("G")) return R.string.energyTitleGas;
		else if (zone.equals("H")) return R.string.energyTitleHotWater;
		else if (zone.equals("C")) return R.string.energyTitleColdWater;
		else if (zone.equals("E")) return R.string.energyTitleElectricity;
		else return R.string.energyTitleWater;
	}

	private CharSequence formatPrizetext(String currency, String text,
			ReducedDeviceType type) {
		// Puts the price label on its own line. The "##" tokens around the value and currency mark
		// the part that TextFormatter.setSpanBetweenTokens receives the 1.25x size span for.
		CharSequence tmp = prizeTxt + "\n" + "##" + text + " " + currency
				+ "##";
		CharSequence str = TextFormatter.setSpanBetweenTokens(tmp, "##",
				new RelativeSizeSpan(1.25f));
		return str;
	}

	private CharSequence formatDataText(String unit, String text,
			ReducedDeviceType type) {
		// Uses the same layout as the price text: the consumption label, a line break, then the
		// value and unit wrapped in "##" for the 1.25x span.
		CharSequence tmp = consumption + "\n" + "##" + text + " " + unit + "##";
		CharSequence str = TextFormatter.setSpanBetweenTokens(tmp, "##",
				new RelativeSizeSpan(1.25f));
		return str;
	}

	private class ViewHolder {
		public TextView title;
		public TextView price;
		public TextView data;
	}
}
