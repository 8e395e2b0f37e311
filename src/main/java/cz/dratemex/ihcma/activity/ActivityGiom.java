/*
 * Shows weather readings in a nine-cell grid whose adapter reads one shared map of labelled
 * strings, swapped in when the connection service delivers new data. The activity registers for
 * these events when notified of a connection and unregisters on pause. Each cell looks up its
 * reading by a fixed English key, shows the text with its unit styled and, for most cells, feeds
 * the number into a gauge with its own range. Cell 2 uses a separate layout with an arrow rotated
 * to the wind direction.
 */
package cz.dratemex.ihcma.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.TextFormatter;
import cz.dratemex.ihcma.listeners.MeteoListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.view.GiomView;

import java.util.HashMap;
import java.util.List;

public class ActivityGiom extends ActivityRoot implements MeteoListener {

	private GiomAdapter mAdapter;
	/**
	 * Latest readings keyed by label; null until the first delivery, which keeps the grid empty.
	 */
	private HashMap<String, String> mData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giom);
		GridView giomList = (GridView) findViewById(R.id.giomList);
		// The empty view stays visible while the adapter count is 0, that is, before any readings
		// have arrived.
		giomList.setEmptyView(findViewById(R.id.emptyList));
		mAdapter = new GiomAdapter(this);
		giomList.setAdapter(mAdapter);
	}

	@Override
	public void notifyConnected(ConnectionService connectionService) {
		connectionService.registerMeteoEvents(ActivityGiom.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Registration happens on each connect notification, so unregistering here pairs with it
		// across pause and resume.
		if (connectionManager != null)
			connectionManager.unregisterMeteoEvents();
	}

	@Override
	public void voiceCommandsReceived(List<String> commands) {

	}

	@Override
	public void onConnectionError(String message) {
		// Empties the last readings on the UI thread, where the adapter reads them; the map itself
		// stays non-null.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mData != null) {
					mData.clear();
				}
			}
		});

	}

	@Override
	public void onMeteoReceived(final HashMap<String, String> result) {
		// Both the swap and the redraw run on the UI thread so the grid never reads a
		// half-switched map.
		runOnUiThread(new Runnable() {
			public void run() {
				mData = result;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private class GiomAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GiomAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		/**
		 * Two layouts are declared so recycled views are only handed back to cells of the same
		 * layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			switch (position) {
			case 2:
				return 1;

			default:
				return 0;
			}

		}

		@Override
		public int getCount() {
			if (mData == null) {
				return 0;
			} else {
				// The nine cells are fixed positions 0 to 8, each tied to one key in the map.
				return 9;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			switch (getItemViewType(position)) {
			case 0:
				return inflateGiom(position, convertView, parent);

			case 1:
				return inflateWindDirection(position, convertView, parent);

			default:
				return inflateGiom(position, convertView, parent);
			}

		}

		/**
		 * Views are recycled, so every branch sets the gauge visibility again rather than relying
		 * on the inflated default.
		 */
		private View inflateGiom(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_giom, parent,
						false);
			}

			TextView name = ((TextView) convertView
					.findViewById(R.id.itemGiomName));
			TextView value = ((TextView) convertView
					.findViewById(R.id.itemGimValue));
			ImageView image = ((ImageView) convertView
					.findViewById(R.id.itemGiomImg));
			GiomView giomView = (GiomView) convertView
					.findViewById(R.id.itemGiomView);

			String tmp;
			switch (position) {
			case 0:
				name.setText(getString(R.string.giomWindSpeed).toUpperCase());
				image.setImageResource(R.drawable.item_giom_windspeed);
				setValue(value, mData.get("Wind speed"));
				giomView.setMin(0);
				giomView.setMax(50);
				// A missing key makes replace throw on null, and the catch falls back to "0", so
				// the gauge shows its value 0; for example, "12.5 m/s" becomes 12.5 on the 0 to 50
				// scale.
				try {
					tmp = mData.get("Wind speed").replace(" m/s", "");
				} catch (Exception e) {
					tmp = "0";
				}
				giomView.setValue(Double.valueOf(tmp));
				giomView.setVisibility(View.VISIBLE);
				break;

			case 1:

				name.setText(getString(R.string.giomPressure).toUpperCase());
				image.setImageResource(R.drawable.item_giom_pressure);
				setValue(value, mData.get("Pressure"));
				giomView.setMin(700);
				giomView.setMax(1100);
				try {
					tmp = mData.get("Pressure").replace(" hPa", "");
				} catch (Exception e) {
					tmp = "0";
				}
				giomView.setValue(Double.valueOf(tmp));
				giomView.setVisibility(View.VISIBLE);
				break;

			// Position 2 never reaches here, since its view type sends it to inflateWindDirection.
			case 2:
				break;

			case 3:
				name.setText(getString(R.string.giomWindchill).toUpperCase());
				image.setImageResource(R.drawable.item_giom_windchill);
				setValue(value, mData.get("Windchill"));
				giomView.setMin(-20);
				giomView.setMax(50);
				try {
					tmp = mData.get("Windchill").replace(" °C", "");
				} catch (Exception e) {
					tmp = "0";
				}
				giomView.setValue(Double.valueOf(tmp));
				giomView.setVisibility(View.VISIBLE);
				break;
			case 4:
				name.setText(getString(R.string.giomTemperature).toUpperCase());
				image.setImageResource(R.drawable.item_giom_temperature);
				setValue(value, mData.get("Temperature"));
				giomView.setMin(-20);
				giomView.setMax(50);
				try {
					tmp = mData.get("Temperature").replace(" °C", "");
				} catch (Exception e) {
					tmp = "0";
				}
				giomView.setValue(Double.valueOf(tmp));
				giomView.setVisibility(View.VISIBLE);
				break;

			case 5:
				name.setText(getString(R.string.giomDewPoint).toUpperCase());
				image.setImageResource(R.drawable.item_giom_dewpont);
				setValue(value, mData.get("Dew point"));
				giomView.setMin(-20);
				giomView.setMax(50);
				try {
					tmp = mData.get("Dew point").replace(" °C", "");
				} catch (Exception e) {
					tmp = "0";
				}
				giomView.setValue(Double.valueOf(tmp));
				giomView.setVisibility(View.VISIBLE);
				break;

			case 6:
				name.setText(getString(R.string.giomBarometricAltitude)
						.toUpperCase());
				image.setImageResource(R.drawable.item_giom_barometric);
				setValue(value, mData.get("Barometric altitude"));
				// These two readings have no gauge range; INVISIBLE keeps the gauge's space in the
				// layout so cells stay aligned.
				giomView.setVisibility(View.INVISIBLE);
				break;

			case 7:
				name.setText(getString(R.string.giomRelativeHumudity)
						.toUpperCase());
				image.setImageResource(R.drawable.item_giom_humidity);
				setValue(value, mData.get("Relative humidity"));
				giomView.setMin(0);
				giomView.setMax(100);
				try {
					tmp = mData.get("Relative humidity").replace(" %", "");
				} catch (Exception e) {
					tmp = "0";
				}
				giomView.setValue(Double.valueOf(tmp));
				giomView.setVisibility(View.VISIBLE);
				break;

			case 8:
				name.setText(getString(R.string.giomAbsoluteHumidity)
						.toUpperCase());
				image.setImageResource(R.drawable.item_giom_humidity);
				setValue(value, mData.get("Absolute humidity"));
				giomView.setVisibility(View.INVISIBLE);
				break;

			}

			return convertView;
		}

		/**
		 * Splits at the first space into number and unit, for example "1013 hPa" gives "1013" and
		 * "hPa". A null value returns early and leaves the TextView as it was.
		 */
		private void setValue(TextView tv, String value) {
			if (value == null) {
				return;
			}
			String number = value.substring(0,value.indexOf(" "));
			String description = value.substring(value.indexOf(" ")+1);			
			
			// the unit part between the tokens is shown smaller and grey
			value = number+" ##"+description+"##";

			// TextFormatter applies both spans to the text between the two "##" tokens, which are
			// expected to be removed from the shown text.
			CharSequence spanToToken = TextFormatter.setSpanBetweenTokens(value,
					"##",
					new RelativeSizeSpan(0.8f),
					new ForegroundColorSpan(Color.parseColor("#7c8389")));

			tv.setText(spanToToken);
		}

		private View inflateWindDirection(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_giom_wind,
						parent, false);
			}

			ImageView image = ((ImageView) convertView
					.findViewById(R.id.itemGiomArrow));
			// A missing direction is treated as "0", so the arrow keeps its unrotated orientation.
			String value = mData.get("Wind direction");

			// wind direction is one of 16 compass sectors, 22.5 degrees each
			Float floatValue = Float.valueOf(value == null ? "0" : value);
			// For example, a value of "4" rotates the arrow by 4 × 22.5 = 90 degrees.
			ViewHelper.setRotation(image, floatValue * 22.5f);
			return convertView;
		}

		/**
		 * Cells only display data, so none of them can be clicked or selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

	}
}
