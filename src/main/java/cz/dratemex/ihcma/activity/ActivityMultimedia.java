/*
 * Multimedia screen for one room: its fragments show zone menu, zone switch, zone detail, file
 * manager and zone list. notifyConnected hands the connection to each detail, file manager or list
 * fragment present, loads the room from the ROOM_ID extra, and registers for info events with one
 * player per zone of that room. onInfoReceived parses each zone's status, stores its device type
 * in stateMap and tells the zone listeners whether the selected zone is on, off or missing.
 * onItemChanged records the selected zone, and onMenuChanged replaces the detail fragment with the
 * one for the chosen media type.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.InfoListener;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.listeners.OnPasswdDialogDismissListener;
import cz.dratemex.ihcma.listeners.ZoneListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.PlayerMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityMultimedia extends ActivityRoot implements
		OnItemChangedListener, FragMenu.OnMenuChangedListener, InfoListener,
		ViewPager.OnPageChangeListener, OnPasswdDialogDismissListener {

	RoomMeta.Room actualRoom;

	public static final String ROOM_ID = "roomId";

	/**
	 * The FragMenu in zoneMenu, told about a newly selected zone after the zone listeners.
	 */
	private OnItemChangedListener zoneListener;

	private ZoneDeviceMeta.ZoneDevice actualZone;

	/**
	 * Filled in onStart with the zoneSwitch and zoneMenu fragments, which receive type, state and
	 * error updates.
	 */
	private ArrayList<ZoneListener> zoneOffListener = new ArrayList<ZoneListener>();

	private ArrayList<FullInfo> infoList = new ArrayList<ActivityMultimedia.FullInfo>();

	/**
	 * Zone name to the last reported device type; keys are seeded as undefined in notifyConnected.
	 */
	public ConcurrentHashMap<String, ReducedDeviceType> stateMap = new ConcurrentHashMap<String, ReducedDeviceType>();

	// Last received status values of the selected zone
	private Object[] temp;

	// Lock on reading & modifying temp object
	private static final Object sLock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multimedia);
		zoneListener = (FragMenu) getSupportFragmentManager()
				.findFragmentById(R.id.zoneMenu);
	}

	@Override
	public void onStart() {
		super.onStart();
		zoneOffListener.add((ZoneListener) getSupportFragmentManager()
				.findFragmentById(R.id.zoneSwitch));
		zoneOffListener.add((ZoneListener) getSupportFragmentManager()
				.findFragmentById(R.id.zoneMenu));
	}

	@Override
	public void notifyConnected(ConnectionService connectionManager) {
		FragRoot fragment = (FragRoot) getSupportFragmentManager()
				.findFragmentById(R.id.zoneDetail);
		if (fragment != null) {
			fragment.onServiceConnected(connectionManager);
		}
		fragment = (FragRoot) getSupportFragmentManager().findFragmentById(
				R.id.fileManager);
		if (fragment != null) {
			fragment.onServiceConnected(connectionManager);
		}
		fragment = (FragRoot) getSupportFragmentManager().findFragmentById(
				R.id.zoneLista);
		if (fragment != null) {
			fragment.onServiceConnected(connectionManager);
		}
		// ROOM_ID defaults to -1 when the extra is missing; each zone of the room becomes a Player
		// named after the zone.
		actualRoom = RoomMeta.getRoom(getContentResolver(), getIntent()
				.getIntExtra(ROOM_ID, -1));
		int id = RoomMeta.getRoom(getContentResolver(),
				(getIntent().getIntExtra(ROOM_ID, -1))).id;
		ZoneDeviceMeta.ZoneDevice[] zones = ZoneDeviceMeta
				.getZoneDeviceByRoom(getContentResolver(), id);
		PlayerMeta.Player[] players = new PlayerMeta.Player[zones.length];
		int i = 0;
		for (ZoneDeviceMeta.ZoneDevice zone : zones) {
			players[i++] = new PlayerMeta.Player(zone.zone.name);
			stateMap.put(zone.zone.name, ReducedDeviceType.undefined);
		}
		connectionManager.registerInfoEvents(this, players);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Guarded because connectionManager can still be null when pause comes first.
		if (connectionManager != null)
			connectionManager.unregisterInfoEvents();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The listeners are added again in onStart, so clearing them here keeps them from being
		// added twice after a restart.
		zoneOffListener.clear();
	}

	@Override
	public void onItemChanged(Object zone) {
		// Each zone listener gets the stored type for the new zone, which is null when that zone
		// name is not in stateMap.
		actualZone = (ZoneDeviceMeta.ZoneDevice) zone;
		for (ZoneListener zoneListener : zoneOffListener) {
			zoneListener.onZoneTypeChanged(stateMap.get(actualZone.zone.name));
		}
		zoneListener.onItemChanged(zone);
	}

	@Override
	public void onMenuChanged(ReducedDeviceType type) {
		// The file manager is removed in its own transaction; a type not matched below commits an
		// empty transaction and leaves the detail fragment as it was.
		removeFileManager();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (type) {
		case foto:
			ft.replace(R.id.zoneDetail,
					FragItemFoto.newFragItemFoto(actualZone));
			break;
		case music:
			ft.replace(R.id.zoneDetail,
					FragItemMusic.newFragItemMusic(actualZone));
			break;
		case film:
			ft.replace(R.id.zoneDetail,
					FragItemVideo.newFragItemVideo(actualZone));
			break;
		case tv:
			ft.replace(R.id.zoneDetail, FragItemTv.newFragItemTv(actualZone));
			break;
		}
		ft.commit();
	}

	private void removeFileManager() {
		FragRoot fragment = (FragRoot) getSupportFragmentManager()
				.findFragmentById(R.id.fileManager);
		if (fragment == null)
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(fragment);
		ft.commit();
	}

	@Override
	public void onMenuChanged(int temp) {
	}

	@Override
	public void onConnectionError(String msg) {
		// A connection error is passed to every zone listener.
		for (ZoneListener zoneListener : zoneOffListener) {
			zoneListener.zoneError();
		}
	}

	@Override
	public void onInfoReceived(HashMap<String, ? extends Object> args) {
		if (args.size() == 0)
			return;
		FullInfo currentInfo = null;
		// actualZone is read in this loop; before any zone is selected no entry matches it.
		infoList.clear();
		for (Map.Entry<String, ? extends Object> entry : args.entrySet()) {
			// A plain String value is a bare status: "DOWN" means off, anything else on, and
			// stateMap is not updated.
			if (entry.getValue() instanceof String) {
				FullInfo info = new FullInfo();
				info.name = entry.getKey();
				if (((String) entry.getValue()).equals("DOWN"))
					info.state = false;
				else
					info.state = true;
				info.what = (String) entry.getValue();
				info.type = ReducedDeviceType.undefined;
				if (actualZone != null && info.name.equals(actualZone.zone.name)) {
					currentInfo = info;
				}
			} else if (entry.getValue() instanceof Object[]) {
				// An array value holds the type name at index 0 and the status string at index 1;
				// the local temp below is the parsed status, not the field.
				Object[] values = (Object[]) entry.getValue();
				if (values != null && values[1] != null
						&& values[1] instanceof String) {
					String[] temp = FragPlayer
							.parseState((String) values[1]);
					String sStatus = (String) values[1];
					FullInfo info = new FullInfo();
					info.name = entry.getKey();
					info.type = mapStringToType((String) values[0]);
					if (info.type == ReducedDeviceType.foto
							|| info.type == ReducedDeviceType.tv) {
						// For photo and TV only the file name without folders or extension is
						// kept, so "/media/pics/beach.jpg" becomes "beach".
						temp[0] = temp[0].substring(temp[0].lastIndexOf("/") + 1);
						if (temp[0].contains("."))
							temp[0] = temp[0].substring(0, temp[0].lastIndexOf("."));
					}
					info.what = temp[0] + " " + temp[1];
					// The zone counts as off for an empty, "DNE" or "DOWN" status, or when the
					// parsed first part is one of the three texts checked below.
					if (sStatus == null || "".equals(sStatus) || "DNE".equals(sStatus)
							|| "DOWN".equals(sStatus)) {
						info.state = false;
					} else if (temp[0].equals("Unplugged.")
							|| temp[0].equals("DOWN")
							|| temp[0].equals("Status error #80")) {
						info.state = false;
					} else
						info.state = true;
					// Only the selected zone's raw values are stored for getCurrrentPlaylistValue.
					if (actualZone != null && info.name.equals(actualZone.zone.name)) {
						setCurrentPlaylistValue(values);
						currentInfo = info;
					}
					// replace changes only keys already present, so zones outside this room never
					// enter the map.
					stateMap.replace(info.name, info.type);
				}
			}
		}
		// When no zone is selected or it is absent from this update, the listeners get an error
		// instead of a state.
		if (currentInfo == null) {
			for (ZoneListener zone : zoneOffListener) {
				zone.zoneError();
			}
		} else {
			for (ZoneListener zone : zoneOffListener) {
				zone.zoneStateChanged(currentInfo.state);
			}
			runOnUiThread(new TextRunnable(currentInfo.what));
		}

	}

	/**
	 * type must not be null; "Music" gives music, and any unknown name gives undefined.
	 */
	public static ReducedDeviceType mapStringToType(String type) {
		if (type.equals("Video"))
			return ReducedDeviceType.film;
		else if (type.equals("Music"))
			return ReducedDeviceType.music;
		else if (type.equals("Television"))
			return ReducedDeviceType.tv;
		else if (type.equals("Photo"))
			return ReducedDeviceType.foto;
		else
			return ReducedDeviceType.undefined;
	}

	private void setCurrentPlaylistValue(Object[] t) {
		// Written under sLock so a reader on another thread gets the latest array.
		synchronized (sLock) {
			temp = t;
		}
	}

	public Object[] getCurrrentPlaylistValue(String zone, ReducedDeviceType type) {
		// Returns null unless the zone's stored type equals type; otherwise it returns the array
		// stored for the selected zone, whichever zone name was passed.
		if (stateMap.get(zone) != type) {
			return null;
		}
		synchronized (sLock) {
			return temp;
		}
	}

	@Override
	public void voiceCommandsReceived(List<String> commands) {
	}

	/**
	 * Carries the status text to the UI thread, where it is set on the zoneLista view.
	 */
	private class TextRunnable implements Runnable {

		private String mValue;

		public TextRunnable(String tValue) {
			mValue = tValue;
		}

		@Override
		public void run() {
			((TextView) findViewById(R.id.zoneLista)).setText(mValue);
		}
	}

	/**
	 * One parsed zone entry from an info update.
	 */
	private class FullInfo {
		public String name;
		public boolean state;
		public String what;
		public ReducedDeviceType type;
	}

	/**
	 * The selected page position is passed to the zone switch fragment's refresh.
	 */
	@Override
	public void onPageSelected(int position) {
		((FragItemSwitch) getSupportFragmentManager().findFragmentById(
				R.id.zoneSwitch)).refresh(position);
	}

	@Override
	public void onPasswdDialogDismiss() {
	}

	@Override
	public void onDefaultPreset(ReducedDeviceType type) {
	}

	/**
	 * Only page selection matters here, so scroll progress is not handled.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
}
