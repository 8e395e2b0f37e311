/*
 * Shows energy consumption and price totals per zone for a chosen device type and time range, and
 * opens a graph screen with the detailed series. Once the service connects, notifyConnected builds
 * the progress dialog, notifies the menu fragment and registers for replies. onMenuChanged,
 * onTimeChange and the refresh button each call downloadData, which sends one sendGet request. The
 * reply comes back through onGet, which parses graph series into values and prizes, then rebuilds
 * mData on the UI thread and refreshes the settings fragment. The getData flag, cleared on pause
 * and after the graph returns, makes the next onMenuChanged skip its download once.
 */
package cz.dratemex.ihcma.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.GraphData;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.view.EnergyAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ActivityEnergy extends ActivityRoot implements FragMenu.OnMenuChangedListener, FragEnergySettings.OnEnergySettinsChangeListener, SendGetListener, View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Request code for the graph activity; onActivityResult does not check it.
	 */
	private static final int				REQUEST_COMMAND	= 0;
	/**
	 * The adapter wraps this same list, so clearing or adding rows here and then calling
	 * notifyDataSetChanged updates the view. onZoneChange indexes it by row position.
	 */
	private List<EnergyAdapterData>			mData;
	private EnergyAdapter					mAdapter;
	/**
	 * Time range sent with each request and passed to the graph as "timeMode".
	 */
	private FragEnergySettings.DataMode		mMode;
	private OnItemChangedListener			menuListener;
	/**
	 * The selected device type decides which group of RPC names downloadData uses, whether onGet
	 * parses numbers or "number unit" strings, and how the rows are sorted.
	 */
	private ReducedDeviceType				actualType;
	/**
	 * These five flags are set in onGet when a zone's price and value are both zero, and
	 * onItemClick leaves such zones out of the "zones" extra.
	 */
	private boolean							hotWater		        = false;
	private boolean							coldWater		        = false;
	private boolean							waterValues		        = false;
	private boolean							energyValues	        = false;
	private boolean							gasValues		        = false;
	/**
	 * When false, the next onMenuChanged skips its download and sets this back to true, so only
	 * one menu change is skipped each time it is cleared.
	 */
	private boolean							getData			        = true;
	/**
	 * Graph series built by parseData for non-summary types only; a summary reply leaves them as
	 * they were, possibly null.
	 */
	private ArrayList<GraphData>			values;
	private ArrayList<GraphData>			prizes;
	/**
	 * Built in notifyConnected, shown by each download and dismissed on a reply, an error or a
	 * pause.
	 */
	private ProgressDialog	dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.energy);

		// The menu fragment is kept only through its OnItemChangedListener interface, which
		// notifyConnected uses.
		FragMenu fragmentMenu = (FragMenu) getSupportFragmentManager().findFragmentById(R.id.energyMenu);
		menuListener = fragmentMenu;
		
		mData = new ArrayList<EnergyAdapterData>();
		mAdapter = new EnergyAdapter(this, mData);

		ListView lw = (ListView) findViewById(R.id.energyList);
		lw.setAdapter(mAdapter);
		// onConnectionError sets this empty view's text to either the no-data or the
		// connection-failed message.
		lw.setEmptyView(findViewById(R.id.energyEmptyListText));
		lw.setOnItemClickListener(this);
		
		findViewById(R.id.energyRefresh).setOnClickListener(this);
	}

	@Override
	public void notifyConnected(ConnectionService service)
	{
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.waiting_pls));
		
		// The dialog must exist before this call, because downloadData returns early while it is
		// null.
		menuListener.onItemChanged(null);
		// Pairs with the unregister call in onPause; replies then arrive in onGet or
		// onConnectionError.
		service.registerSendGetEvents(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (connectionManager != null)
		{
			connectionManager.unregisterSendGetEvents(this);
		}
		if (dialog != null)
		{
			dialog.dismiss();
		}
		// The flag is cleared only for a pause that does not end the activity.
		if (!isFinishing())
		{
			getData = false;
		}
	}

	@Override
	public void onMenuChanged(ReducedDeviceType typeMenu)
	{
		FragEnergySettings fragment = (FragEnergySettings) getSupportFragmentManager().findFragmentById(R.id.energySettings);
		actualType = typeMenu;
		// The mode comes from the settings fragment's last checked id, so changing the device type
		// keeps the chosen time range.
		mMode = FragEnergySettings.DataMode.assignMode(fragment.lastCheckedId);

		if (getData)
		{
			downloadData(fragment);
		} else
		{
			getData = true;
		}
		
	}

	private void downloadData(FragEnergySettings fragment)
	{	
		// The dialog is created in notifyConnected, so downloadData does nothing before the
		// service connects.
		if (dialog == null || connectionManager == null)
			return;
		dialog.show();
		// Fixed periods use the current date. Calendar.MONTH is zero-based, hence the +1: March
		// reads as 2 and is sent as 3.
		Calendar c = Calendar.getInstance();
		// Non-summary requests carry the one-letter device code from dataToRPC; summary requests
		// carry no device code.
		if (actualType != ReducedDeviceType.summary)
		{
			switch (mMode)
			{
			case day:
				connectionManager.sendGet("eManGetDay", dataToRPC(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
				break;
			case month:
				connectionManager.sendGet("eManGetMonth", dataToRPC(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
				break;
			case week:
				connectionManager.sendGet("eManGetWeek", dataToRPC(), c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR));
				break;
			case year:
				connectionManager.sendGet("eManGetYear", dataToRPC(), c.get(Calendar.YEAR));
				break;
			case timespan:
				Calendar from = fragment.from;
				// The fragment's own Calendar objects are changed in place, since from and to are
				// the same references. Milliseconds divided by 1000 give Unix seconds, e.g.
				// 1700000000500 ms becomes 1700000000.
				from.setTimeZone(TimeZone.getTimeZone("UTC"));
				Calendar to = fragment.to;
				to.setTimeZone(TimeZone.getTimeZone("UTC"));
				long fromSec = from.getTimeInMillis() / 1000;
				long toSec = to.getTimeInMillis() / 1000;
				connectionManager.sendGet("eManGetFromTo", dataToRPC(), fromSec, toSec);
				break;
			}
		} else
		{
			switch (mMode)
			{
			case day:
				connectionManager.sendGet("eManTodaySumsAndPrices");
				break;
			case month:
				connectionManager.sendGet("eManMonthSumsAndPrices", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
				break;
			case week:
				connectionManager.sendGet("eManWeekSumsAndPrices", c.get(Calendar.YEAR), c.get(Calendar.WEEK_OF_YEAR));
				break;
			case year:
				connectionManager.sendGet("eManYearSumsAndPrices", c.get(Calendar.YEAR));
				break;
			case timespan:
				Calendar from = fragment.from;
				from.setTimeZone(TimeZone.getTimeZone("UTC"));
				Calendar to = fragment.to;
				to.setTimeZone(TimeZone.getTimeZone("UTC"));
				long fromSec = from.getTimeInMillis() / 1000;
				long toSec = to.getTimeInMillis() / 1000;
                connectionManager.sendGet("eManFromToSumsAndPrices", fromSec, toSec);
				break;
			}
		}
	}

	/**
	 * The default label sits just before electricity, so any type other than gas or water yields
	 * "E".
	 */
	private String dataToRPC()
	{
		String rpc;
		switch (actualType)
		{
		case gas:
			rpc = "G";
			break;
		case water:
			rpc = "W";
			break;
		default:
		case electricity:
			rpc = "E";
			break;
		}

		return rpc;
	}

	@Override
	public void onTimeChange(int id)
	{
		// A time change sets the mode and downloads at once, without checking getData.
		mMode = FragEnergySettings.DataMode.assignMode(id);
		downloadData((FragEnergySettings) getSupportFragmentManager().findFragmentById(R.id.energySettings));
	}

	@Override
	public void onZoneChange(int id, boolean checked)
	{
		int zone;
		// Checkbox ids map to row positions 0 to 4, and unknown ids map to 0. For example,
		// energyCB3 toggles the third row of mData as sorted by sortData.
		switch (id)
		{
		case R.id.energyCB2:
			zone = 1;
			break;
		case R.id.energyCB3:
			zone = 2;
			break;
		case R.id.energyCB4:
			zone = 3;
			break;
		case R.id.energyCB5:
			zone = 4;
			break;
		case R.id.energyCB1:
			zone = 0;
			break;
		default:
			zone = 0;
			break;
		}

		// The checkbox is ignored when the list has fewer rows than the zone index, e.g. a one-row
		// reply.
		if (zone >= mData.size())
			return;

		mData.get(zone).visible = checked;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConnectionError(final String what)
	{
		// Runs on the UI thread because it touches the list and views. onGet calls it directly,
		// and an empty string selects the connection-failed text.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mData.clear();
				mAdapter.notifyDataSetChanged();
				if(what.equals("noData"))
					((TextView)findViewById(R.id.energyEmptyListText)).setText(R.string.noData);
				else
					((TextView)findViewById(R.id.energyEmptyListText)).setText(R.string.connection_failed);
				if(dialog != null)
					dialog.dismiss();
			}
		});
		
	}

	@Override
	public void onGet(Object result, int id)
	{
		// A null result is handled like a failed connection.
		if(result == null)
		{
			onConnectionError("");
			return;
		}
		
		final HashMap<Object, Object> retMap = (HashMap<Object, Object>) result;

		// When "unit" is a map instead of a string, the reply is treated as no data. The settings
		// fragment is still refreshed for the current type.
		if(retMap.get("unit") instanceof HashMap<?, ?>)
		{
			onConnectionError("noData");
			FragEnergySettings sett = (FragEnergySettings)getSupportFragmentManager().findFragmentById(R.id.energySettings);
			sett.refresh(actualType, mData);
			return;
		}
		// Non-summary replies need "pricesValues" for the graph series; summary replies skip this
		// check.
		if(retMap.get("pricesValues") == null && actualType != ReducedDeviceType.summary)
		{
			onConnectionError("noData");
			FragEnergySettings sett = (FragEnergySettings)getSupportFragmentManager().findFragmentById(R.id.energySettings);
			sett.refresh(actualType, mData);
			return;
		}
		final String unit = (String) retMap.get("unit");
		final String currency = (String) retMap.get("currency");
		final HashMap<String, Object> prices = (HashMap<String, Object>) retMap.get("prices");
		final HashMap<String, Object> sums = (HashMap<String, Object>) retMap.get("sums");
		
		// Graph series are parsed here on the calling thread, before the list rebuild is posted.
		if(actualType != ReducedDeviceType.summary)
		{
			parseData(retMap);
		}

		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// The copy keeps each row's visibility. Because equals compares only zoneName, a
				// zone hidden before the refresh stays hidden afterwards, and new zones start
				// visible.
				ArrayList<EnergyAdapterData> backup = new ArrayList<EnergyAdapterData>(mData);

				mData.clear();
				// The server may send each price and sum as an Integer or a Double. The
				// ClassCastException from the Integer cast falls through to a Number conversion,
				// so either type ends up as a double.
				for (Map.Entry<String, Object> pair : prices.entrySet())
				{
					EnergyAdapterData data = new EnergyAdapterData();
					if (actualType != ReducedDeviceType.summary)
					{
						data.currency = currency;
						data.unit = unit;
						try {
							data.prize = (Integer) pair.getValue();
							data.value =  (Integer) sums.get(pair.getKey());
						} catch (Exception ex) {
							data.prize = ((Number) pair.getValue()).doubleValue();
							data.value = ((Number) sums.get(pair.getKey())).doubleValue();
						}
					} else
					{
						// In summary replies each price and sum is a "number unit" string split on
						// a space. For example, "12.5 EUR" fails the int parse, so prizeL becomes
						// 12.5, prize becomes -1 and currency becomes "EUR".
						String values[] = null;
						String prizes[] = null;
						try
						{
							prizes = ((String) pair.getValue()).split(" ");
							values = ((String) sums.get(pair.getKey())).split(" ");
							data.prize = Integer.valueOf(prizes[0]);
						} catch (NumberFormatException e)
						{
							Log.w("numberformatexception", "This is not int");
							Log.w("numberformatexception", e.getMessage());
							data.prizeL = Double.valueOf(prizes[0]);
							Log.w("numberformatexception", "long: "+ String.valueOf(data.prizeL) );
							// A -1 here means the real amount is in prizeL; the same holds for
							// value and valueL below.
							data.prize = -1;
						}
						data.currency = prizes[1];
						
						try
						{
							data.value = Integer.valueOf(values[0]);
						} catch (NumberFormatException e)
						{
							Log.w("numberformatexception", "This is not int");
							Log.w("numberformatexception", e.getMessage());
							data.valueL = Double.valueOf(values[0]);
							Log.w("numberformatexception", "long: "+ String.valueOf(data.valueL));
							data.value = -1;
						}
						data.unit = values[1];
					}
					data.type = actualType;
					data.zoneName = pair.getKey();

					data.visible = backup.contains(data) ? backup.get(backup.indexOf(data)).visible : true;
					// Each flag reflects the last reply that contained that zone. For example, W
					// with price 0 and value 0 sets waterValues to true, and a flag is not reset
					// when its zone is missing.
					if (data.zoneName.equals("W"))
					{
						if (data.prize == 0 && data.value == 0)
						{
							waterValues = true;
						} else
							waterValues = false;
					} else if (data.zoneName.equals("E"))
					{
						if (data.prize == 0 && data.value == 0)
						{
							energyValues = true;
						} else
							energyValues = false;
					} else if (data.zoneName.equals("G"))
					{
						if (data.prize == 0 && data.value == 0)
						{
							gasValues = true;
						} else
							gasValues = false;
					} else if (data.zoneName.equals("H"))
					{
						if (data.prize == 0 && data.value == 0)
						{
							hotWater = true;
						} else
							hotWater = false;
					} else if (data.zoneName.equals("C"))
					{
						if (data.prize == 0 && data.value == 0)
						{
							coldWater = true;
						} else
							coldWater = false;
					}
					mData.add(data);
				}
				sortData(actualType);
				mAdapter.notifyDataSetChanged();
				
				FragEnergySettings sett = (FragEnergySettings)getSupportFragmentManager().findFragmentById(R.id.energySettings);
				sett.refresh(actualType, mData);
				if(dialog != null)
					dialog.dismiss();
			}
			

			// Electricity rows are sorted by zone number, and summary rows are reversed from the
			// map's iteration order. Gas and water rows keep the HashMap iteration order, which
			// has no defined sequence.
			private void sortData(ReducedDeviceType actualType) 
			{
				switch(actualType)
				{
					case electricity: // zone names Z1 Z2 Z3 ... are compared by their numeric part
						java.util.Collections.sort(mData);
						break;
					case summary:
						java.util.Collections.reverse(mData);
						break;
					case gas:
					case water:
						break;
				}
			}
		});
	}

	private void parseData(HashMap<Object, Object> retMap)
	{
		// Builds one GraphData per key, first from "pricesValues" with the currency as unit, then
		// from "values" with the reply's unit. Each element may be an Integer or a Double, and
		// either way it is stored as a double.
		HashMap<String, Object[]> pricesMap = (HashMap<String, Object[]>) retMap.get("pricesValues");
		prizes = new ArrayList<GraphData>();

        Iterator it = pricesMap.entrySet().iterator();
        while (it.hasNext()) {
        Map.Entry pair = (Map.Entry)it.next();
            GraphData gData = new GraphData();
            gData.key = (String) pair.getKey();
            // The array is sized to the server's array, so every series keeps the length the
            // server sent.
            gData.values = new double[((Object[])pair.getValue()).length];
            gData.unit = (String)retMap.get("currency");
            for(int i = 0; i < ((Object[])pair.getValue()).length; i++)
            {
                try {
                    gData.values[i] = (Integer) ((Object[]) pair.getValue())[i];
                } catch (Exception ex) {
                    gData.values[i] = (Double) ((Object[]) pair.getValue())[i];
                }
            }
            prizes.add(gData);
        }
        
			HashMap<String, Object[]> valuesMap = (HashMap<String, Object[]>) retMap.get("values");
			values = new ArrayList<GraphData>();

			for (Map.Entry<String, Object[]> pair : valuesMap.entrySet())
			{
				GraphData gData = new GraphData();
				gData.key = pair.getKey();
				gData.values = new double[pair.getValue().length];
				gData.unit = (String) retMap.get("unit");
				for (int i = 0; i < pair.getValue().length; i++)
				{
					try {
						gData.values[i] = (Integer) pair.getValue()[i];
					} catch (Exception ex) {
						gData.values[i] = (Double) pair.getValue()[i];
					}
				}
				values.add(gData);
			}
	}


	public class EnergyAdapterData implements Comparable<EnergyAdapterData>
	{
		public String				zoneName;
		public double value;
		public double				valueL;
		public double prize;
		public double				prizeL;
		public String				currency;
		public String				unit;
		public ReducedDeviceType	type;
		public boolean				visible;
		
		@Override
		public int compareTo(EnergyAdapterData another) {
			// Compares the number after the first character of each zone name. For example, Z2
			// against Z10 compares 2 with 10 and returns -1.
			int thisZone = 0;
			int anotherZone = 0;
			try
			{
				thisZone = Integer.valueOf(zoneName.substring(1));
				anotherZone = Integer.valueOf(another.zoneName.substring(1));
			} catch (NumberFormatException e)
			{
				Log.w("numberformatexception", "This is not a number");
				Log.w("numberformatexception", e.getMessage());
			}

			return (thisZone > anotherZone) ? 1 : -1;

		}

		/**
		 * Identity is the zone name alone; onGet relies on this through backup.contains and
		 * indexOf.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof EnergyAdapterData)
				return this.zoneName.equals(((EnergyAdapterData) o).zoneName);
			return super.equals(o);
		}
	}

	@Override
	public void voiceCommandsReceived(List<String> recognizedDeviceNames)
	{
	}

	@Override
	public void onMenuChanged(int position)
	{
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.energyRefresh:
			downloadData((FragEnergySettings) getSupportFragmentManager().findFragmentById(R.id.energySettings));
			break;
		}
	}

	public static enum	EnergyType
	{
		gas,
		electricity,
		water, 
		summary;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The tapped position is not read: the graph always receives the full series, the flags
		// and the current mode.
		Intent actGraph = new Intent(this, ActivityEnergyGraph.class);
		actGraph.putExtra("timeMode", mMode);
		actGraph.putExtra("hotWater", hotWater);
		actGraph.putExtra("coldWater", coldWater);
		actGraph.putExtra("waterValues", waterValues);
		actGraph.putExtra("energyValues", energyValues);
		actGraph.putExtra("gasValues", gasValues);
		actGraph.putParcelableArrayListExtra("values", values);
		actGraph.putParcelableArrayListExtra("prizes", prizes);
		actGraph.putExtra("isTotal", actualType == ReducedDeviceType.summary);
		
		// Collects GraphZone ordinals for W, E, G, H and C only when their zero flag is false, and
		// for Z1 to Z5 always. Rows with any other name are left out.
		ArrayList<Integer> visibleZones = new ArrayList<Integer>();
		for(EnergyAdapterData zone : mData)
		{
			if(zone.zoneName.equals("W") && !waterValues)
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("E") && !energyValues)
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("G") && !gasValues)
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("H") && !hotWater)
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("C") && !coldWater)
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("Z1"))
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("Z2"))
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("Z3"))
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("Z4"))
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			else if(zone.zoneName.equals("Z5"))
				visibleZones.add(ActivityEnergyGraph.GraphZone.parseZone(zone.zoneName).ordinal());
			
		}
		actGraph.putIntegerArrayListExtra("zones", visibleZones);
		
		FragEnergySettings settings = (FragEnergySettings)getSupportFragmentManager().findFragmentById(R.id.energySettings);
		// The time bounds are sent only when the settings fragment holds them.
		if(settings.from != null)
			actGraph.putExtra("from", settings.from.getTimeInMillis());
		if(settings.to != null)
			actGraph.putExtra("to", settings.to.getTimeInMillis());
		startActivityForResult(actGraph, REQUEST_COMMAND);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from the graph, the next onMenuChanged skips its download.
		getData = false;
	}
}
