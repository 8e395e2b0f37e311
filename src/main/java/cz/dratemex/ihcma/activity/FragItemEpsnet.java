/*
 * Shows the devices of one room for one reduced menu type and keeps their state and the menu bar
 * colour current. prepareDevices builds the list from wired devices plus RF devices whose type
 * string fits the menu, drops tampered devices, and for the info menu adds extra readable devices.
 * onServiceConnected registers the Epsnet listener, and the RF listener when enabled, then builds
 * the list. Each callback refreshes every listed device and sets menuBarState.state true if any
 * device is active, then updates the adapter and the bar on the UI thread. onPause unregisters
 * both event streams.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.EpsnetListener;
import cz.dratemex.ihcma.listeners.RFListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.BaseDevice.Device;
import cz.dratemex.ihcma.provider.BaseDevice.EpsnetDevice;
import cz.dratemex.ihcma.provider.BaseDevice.RFDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterState;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterV2Device;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.view.ItemEpsnetAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FragItemEpsnet extends FragItem {
	private ListView lv;
	private ItemEpsnetAdapter deviceAdapter;
	private ArrayList<BaseDevice> devices;
	
	/**
	 * The room and menu type go into the fragment arguments as serializables under the keys "room"
	 * and "menuType".
	 */
	public static FragItemEpsnet newFragItemEspnet(RoomMeta.Room room, ReducedDeviceType type){
		FragItemEpsnet f = new FragItemEpsnet();
		Bundle data = new Bundle();
		data.putSerializable("room", room);
		data.putSerializable("menuType", type);
		f.setArguments(data);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lv = (ListView) inflater.inflate(R.layout.item_frag_epsnet_layout, container, false);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press opens the device dialog only in the lights and others menus, or for
				// a ShutterV2Device in any menu. It returns true in every case, so the press is
				// consumed and no ordinary click follows.
				if (menuType == ReducedDeviceType.lights || menuType == ReducedDeviceType.others || parent.getAdapter().getItem(position) instanceof ShutterV2Device)
				ActivityMain.showDeviceDialog((BaseDevice) parent.getAdapter().getItem(position), getFragmentManager());
				return true;
			}
		});
		lv.setOnItemClickListener(lvListener);
		return lv;
	}
	
	private AdapterView.OnItemClickListener lvListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			BaseDevice dev = (BaseDevice) parent.getAdapter().getItem(position);
			//check menu type
			switch (menuType) {
			case lights:
			case others:
			case scenes:
			case shutters:
			case heat:
			case alarms:
			case info:
				// handle device click
				ActivityMain.responseDeviceClick(dev, connectionManager);
			}
		}
	};
	
	@Override
	public void onPause() {
		// The service may not be connected yet, so the null check avoids unregistering through a
		// missing manager.
		if (connectionManager != null){
			connectionManager.unregistreEspnetEvents();
			connectionManager.unregistreRFEvents();
		}
		super.onPause();
	}
	
	@Override
	void onServiceConnected(ConnectionService connectionManager) {
		// With no room the method returns early, so no listeners are registered and no list is
		// built.
		super.onServiceConnected(connectionManager);
		//check if exist any
		if (actualRoom == null) return;
		//register event
		if (SharedSettingsHelper.INSTANCE.getValueBoolean("RFkey"))
			connectionManager.registerRFEvents(rfListener, BaseDevice.prepareRFDevices(getActivity().getContentResolver(), actualRoom.id));
		// The Epsnet registration gets the room's devices of the menu's full types and the stored
		// communication preference. RF registration above happens only when the "RFkey" setting is
		// true.
		connectionManager.registerEpsnetEvents(epsnetListener, BaseDevice.prepareEpsnetDevicesByType(getActivity().getContentResolver(), menuType.reduecedTypeToFull(), actualRoom.id),
				SharedSettingsHelper.INSTANCE.getValueString(getActivity().getApplicationContext().getString(R.string.communicationPref)));
		prepareDevices();
	}

	private void prepareDevices() {
		// notUpdate stays true while the list and adapter are replaced. Both listeners return
		// early while it is set, so they never walk a half-built list; it is cleared once the new
		// adapter is installed.
		notUpdate = true;
		Device[] tempDevices = BaseDevice.getEpsnetDevicesByRoomAndTypeNegative(getActivity().getContentResolver(), menuType.reduecedTypeToFull(), actualRoom.id);
		//RFSystem
    	Device[] tempRFDevices = BaseDevice.getEpsnetDevicesByRoomAndTypeNegative(
    			getActivity().getContentResolver(), new DeviceType[]{DeviceType.rfDevice}, actualRoom.id);
    	//filter
    	ArrayList<Device> rfDev = new ArrayList<>();
    	// Only RFDevice instances pass, and their type string must be in a fixed set for the menu.
    	// For example, in the shutters menu "gate" is kept and "lamp" is dropped. Menus not
    	// listed, such as info or alarms, get no RF devices.
    	for (Device d : tempRFDevices) {
    		if (!(d instanceof RFDevice)) continue;
    		if (menuType.equals(ReducedDeviceType.lights)){
    		// lights
    			if (((RFDevice) d).type.equals("lamp") || ((RFDevice) d).type.equals("light") || ((RFDevice) d).type.equals("dimmed light") || ((RFDevice) d).type.equals("rgb light"))
    				rfDev.add(d);
    		}
    		else if (menuType.equals(ReducedDeviceType.shutters)){
    		// shutters
    			if (((RFDevice) d).type.equals("blinds") || ((RFDevice) d).type.equals("gate"))
    				rfDev.add(d);
    		}
    		else if (menuType.equals(ReducedDeviceType.heat)){
    		//heat
    			if (((RFDevice) d).type.equals("heating") || ((RFDevice) d).type.equals("ventilation") || ((RFDevice) d).type.equals("climatization"))
    				rfDev.add(d);
    		}
    		else if (menuType.equals(ReducedDeviceType.others)){
        	//others
    			if (((RFDevice) d).type.equals("irrigation") || ((RFDevice) d).type.equals("dehumidifier") || ((RFDevice) d).type.equals("appliance") || ((RFDevice) d).type.equals("thermometer") || ((RFDevice) d).type.equals("detector"))
    				rfDev.add(d);
    		}
    		else if (menuType.equals(ReducedDeviceType.scenes)){
    			//RF scenes
    			if (((RFDevice) d).type.equals("scene"))
    				rfDev.add(d);
    		}
    	}
    	// matching RF devices join the regular ones
    	if (!rfDev.isEmpty()){
    		// Wired devices are inserted at index 0, so they are listed before the RF ones. When
    		// no RF device matched, the wired array is used unchanged.
    		rfDev.addAll(0, Arrays.asList(tempDevices));
    		tempDevices = rfDev.toArray(new Device[rfDev.size()]);
    	}
    	// A new list is built each time, and the adapter below is created around this new list.
    	devices = new ArrayList<>();
    	//copy and filter out tampered devices
    	for (Device d : tempDevices)
			if (!ActivityMain.checkDeviceTampered(d))
				devices.add((BaseDevice) d);
    	// The info menu also lists devices of the extra types read through getEpsnetDevicesToRead,
    	// with the same tampered-device filter.
    	if (menuType == ReducedDeviceType.info){
    		//add info
    		Device[] temp = BaseDevice.getEpsnetDevicesToRead(getActivity().getContentResolver(), new DeviceType[]{DeviceType.scenes, DeviceType.miele, 
    				DeviceType.camera, DeviceType.cameras, DeviceType.conditioning, DeviceType.heatControl, DeviceType.meter, DeviceType.thermals, DeviceType.thermalsMeteo}, actualRoom.id);
    		for (Device d : temp){
    			if (!ActivityMain.checkDeviceTampered(d))
    				devices.add((BaseDevice) d);
    		}
    	}
    	// lv comes from onCreateView, so the view must exist before the service connects and this
    	// method runs.
    	deviceAdapter = new ItemEpsnetAdapter(getActivity(), devices, getFragmentManager());
    	lv.setAdapter(deviceAdapter);
    	notUpdate = false;
	}
	
	private RFListener rfListener = new RFListener() {
		@Override
		public void onRFReceived(HashMap<String, Object> data) {
			// Updates are skipped during a rebuild, after the fragment is detached, or when the
			// message is empty.
			if (notUpdate) return;
			if (getActivity() == null) return;
			if (data.isEmpty()) return;
			// lock is reset for each message and means "an active device was already found". The
			// first shutter going up or down, or the first RF device that is on, sets state to
			// true. If nothing sets lock, state is cleared after the loop.
			menuBarState.lock = false;
			for (BaseDevice dev : devices){
				ActivityMain.refreshRFDevice(dev, data);
    			switch (dev.deviceType) {
                // A device whose deviceType is shutters must be a ShutterDevice, or this cast
                // throws ClassCastException.
                case shutters:
                	// set lock for changes            	
	                	ShutterDevice sd = (ShutterDevice) dev;
	                	if ((sd.state == ShutterState.goingDown || sd.state == ShutterState.goingUp) && !menuBarState.lock){
	                		//set menu barcolor
	                		menuBarState.lock = true;
	                		menuBarState.state = true;   		
	                	}
	                	continue;
			    // Meters, scenes and twoStatePlan devices never change the menu bar.
			    case meter:
			    case scenes:
			    case twoStatePlan:
			    	continue;
			    default:
				    if (dev instanceof RFDevice && ((RFDevice) dev).on && !menuBarState.lock){
				    	menuBarState.lock = true;
				    	menuBarState.state = true;
				    }
				    continue;
                }
			}
			if (!menuBarState.lock) menuBarState.state = false;
	        //do aktualizace prepneme na ui thread
	        getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public synchronized void run() {
	            	deviceAdapter.notifyDataSetChanged();
	            	changeMenuBar(menuBarState.state, menuType);
	            }
	        });
		}
		
		@Override
		public void onConnectionError(String error) {	
		}
	};
	
	private EpsnetListener epsnetListener = new EpsnetListener() {
		@Override
		public void onEspnetReceived(HashMap<String, String> data) {
			// This works like the RF listener but has no empty-data check, and in the heatControl4
			// menu it ignores messages entirely, refreshing nothing.
			if (notUpdate) return;
			if (getActivity() == null) return;
			if (menuType == ReducedDeviceType.heatControl4) return;
			menuBarState.lock = false;
			for (BaseDevice dev : devices){
				ActivityMain.refreshDevice(dev, data);
    			switch (dev.deviceType) {
                case shutters:
                	// set lock for changes            	
	                	ShutterDevice sd = (ShutterDevice) dev;
	                	if ((sd.state == ShutterState.goingDown || sd.state == ShutterState.goingUp) && !menuBarState.lock){
	                		//set menu barcolor
	                		menuBarState.lock = true;
	                		menuBarState.state = true;   		
	                	}
	                	continue;
			    // Here heatControl4 and twoState are skipped, in place of twoStatePlan on the RF
			    // side.
			    case meter:
			    case scenes:
			    case heatControl4:			    
			    case twoState:
			    	continue;
				// shutters_v2 devices count as active while going up or down, the same rule as
				// shutters but cast to ShutterV2Device.
				case shutters_v2: {
					ShutterV2Device dev2 = (ShutterV2Device) dev;
					if ((dev2.state == ShutterState.goingDown || (dev2.state == ShutterState.goingUp)) && !menuBarState.lock) {
						menuBarState.lock = true;
						menuBarState.state = true;
					}
					continue;
				}
				default:
				    // Only an EpsnetDevice that is on marks the bar (heat controllers and plans
				    // are not EpsnetDevices).
				    if (dev instanceof EpsnetDevice && ((EpsnetDevice) dev).on && !menuBarState.lock){
				    	menuBarState.lock = true;
				    	menuBarState.state = true;
				    }
				    continue;
                }
			}
			// If no device was active in this message, the bar state is cleared, so the colour
			// follows only the latest message.
			if (!menuBarState.lock) menuBarState.state = false;
	        getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	deviceAdapter.notifyDataSetChanged();
	            	changeMenuBar(menuBarState.state, menuType);
	            }
	        });
		}
		
		@Override
		public void onConnectionError(String error) {
		}
	};
}
