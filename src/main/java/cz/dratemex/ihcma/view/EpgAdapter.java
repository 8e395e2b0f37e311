/*
 * Shows a list of EpgItem entries as single text rows from item_tv, reusing views through a
 * ViewHolder. Each row is built as a token-marked string holding the start hour, a separator and
 * the programme name. That string is coloured with ForegroundColorSpan through TextFormatter.
 * Names of items being recorded get red instead of the separator's colour.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.EpgItem;
import cz.dratemex.ihcma.common.TextFormatter;

import java.util.ArrayList;

public class EpgAdapter extends BaseAdapter {
	private ArrayList<EpgItem> mContent;
	private ViewHolder mHolder;
	private LayoutInflater mInflater;

	public EpgAdapter(Context context, ArrayList<EpgItem> list) {
		mInflater = LayoutInflater.from(context);
		mContent = list;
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
			convertView = mInflater.inflate(R.layout.item_tv, null);

			mHolder = new ViewHolder();
			mHolder.text = (TextView) convertView
					.findViewById(R.id.itemTvText);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.text.setText(formatText((EpgItem) getItem(position)));

		return convertView;
	}

	static final class ViewHolder {
		private TextView text;
	}

	/**
	 * Cuts the name at its last "-", so "News - Part 2" keeps "News ", while a name without any
	 * "-" is kept whole.
	 */
	private CharSequence formatText(EpgItem item) {
		String text = "";
		int index = item.mName.lastIndexOf("-");
		if (index == -1) {
			index = item.mName.length();
		}
		// "##" wraps the hour, "%%" wraps the " - " separator and "@@" wraps the name. Each token
		// is handed to setSpanBetweenTokens in that order with its own colour.
		text = "##" + item.mHour + "##" + "%% - %%" + "@@"
				+ item.mName.substring(0, index) + "@@";
		CharSequence tmp = TextFormatter.setSpanBetweenTokens(text, "##",
				new ForegroundColorSpan(-6898161));
		tmp = TextFormatter.setSpanBetweenTokens(tmp, "%%",
				new ForegroundColorSpan(-8224126));
		// A recording item gets a red name, while other items reuse the separator's colour for the
		// name.
		if (item.mIsRecording) {
			tmp = TextFormatter.setSpanBetweenTokens(tmp, "@@",
					new ForegroundColorSpan(Color.RED));
		} else {
			tmp = TextFormatter.setSpanBetweenTokens(tmp, "@@",
					new ForegroundColorSpan(-8224126));
		}
		return tmp;
	}
}
