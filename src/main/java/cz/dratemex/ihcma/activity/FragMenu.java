/*
 * Builds a paged strip of menu icons for one of four modes (room, zone, IR or energy), picked in
 * onCreate from the fragment's container id. The hosting activity must implement
 * OnMenuChangedListener, because onAttach casts it and keeps its ContentResolver. Each
 * onItemChanged call stores the new item and rebuilds the list of ReducedDeviceType entries for
 * the mode. It records each entry's position in deviceList, picks the selected type, gives
 * everything to a MenuAdapter and moves the ViewPager to that type's page (position divided by 4).
 * Clicks move the highlight and notify the activity, and onPause saves the selected ordinal under
 * a key for that mode so the next build can restore it.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dratemex.ihcma.Item;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.OverviewGrup;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.listeners.ZoneListener;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.view.MenuAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragMenu extends Fragment implements OnItemChangedListener,View.OnClickListener,ZoneListener,MenuAdapter.OnInstantiateIconListener {
	
	/**
	 * actualType is the selected entry. defaultType is a preset from onDefaultPreset or
	 * onZoneTypeChanged, and it wins over saved values when the room or zone menu is built.
	 */
	private ReducedDeviceType actualType,defaultType;
	/**
	 * Pager page of the selected icon, computed as position/4; deselectIcon subtracts lastPage*4
	 * from the position to find the icon inside its page.
	 */
	private int lastPage;
	private MenuAdapter menuAdapter;
	private ViewPager menuPager;
	private OnMenuChangedListener menuChange;
	/**
	 * Maps each entry to its position in build order. It stays null until the first build, which
	 * is why deselectIcon checks it before use.
	 */
	private HashMap<ReducedDeviceType, Integer> deviceList;
	/**
	 * Preference keys for the selected index and the page, set in onCreate according to the mode.
	 */
	private String mIndexTag,mPageTag;
	private Item.ItemMode mMode;
	private static final String LAST_INDEX_ROOM_TAG="lastIndexRoom";
	private static final String LAST_INDEX_ZONE_TAG="lastIndexZone";
	private static final String LAST_INDEX_IR_TAG="lastIndexIR";
	private static final String LAST_INDEX_ENERGY_TAG="lastIndexEnergy";
	private static final String LAST_PAGE_ROOM_TAG="lastPageRoom";
	private static final String LAST_PAGE_ZONE_TAG="lastPageZone";
	private static final String LAST_PAGE_IR_TAG="lastPageIR";
	private static final String LAST_PAGE_ENERGY_TAG="lastPageEnergy";
	private ContentResolver cr;
	/**
	 * The weak reference does not keep the icon view alive. When it is null or cleared,
	 * deselectIcon finds the icon again through the pager.
	 */
	private WeakReference<View> lastSelectedView;
	/**
	 * Holds the room or zone object last passed to onItemChanged; onPause reads the zone's names
	 * from it to build the save key.
	 */
	private Item mItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the three listed container ids choose zone, energy or IR; any other id gives room
		// mode.
		switch (getId()) {
		case R.id.zoneMenu:
			mMode=Item.ItemMode.zone;
			mIndexTag=LAST_INDEX_ZONE_TAG;
			mPageTag=LAST_PAGE_ZONE_TAG;
			break;
		case R.id.energyMenu:
			mMode=Item.ItemMode.energy;
			mIndexTag=LAST_INDEX_ENERGY_TAG;
			mPageTag=LAST_PAGE_ENERGY_TAG;
			break;
		case R.id.irMenu:
			mMode=Item.ItemMode.ir;
			mIndexTag=LAST_INDEX_IR_TAG;
			mPageTag=LAST_PAGE_IR_TAG;
			break;
		default:
			mMode=Item.ItemMode.room;
			mIndexTag=LAST_INDEX_ROOM_TAG;
			mPageTag=LAST_PAGE_ROOM_TAG;
			break;
		}
		mItem=new Item(mMode);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager has no adapter until onItemChanged builds a menu, so it stays empty until
		// then.
		menuPager = new ViewPager(getActivity());
		return menuPager;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement OnMenuChangedListener.
		menuChange = (OnMenuChangedListener) activity;
		cr = activity.getContentResolver();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resets the highlighted icon to its off images before the selection is saved.
		deselectIcon();
		switch (mMode) {
		case room:
			if(actualType!=null)
				 SharedSettingsHelper.INSTANCE.saveIntValue(mIndexTag,actualType.ordinal());
			break;
		case zone:
			// The key is the room name, a dash and the zone name, so a room Hall with zone Main
			// saves under "Hall-Main". prepareMenuZone reads the same key, so each zone remembers
			// its own tab.
			SharedSettingsHelper.INSTANCE.saveIntValue(((ZoneDeviceMeta.ZoneDevice)mItem.getItem()).roomName+"-"+((ZoneDeviceMeta.ZoneDevice)mItem.getItem()).zone.name, actualType.ordinal());
			break;
		case energy:
		case ir:
			SharedSettingsHelper.INSTANCE.saveIntValue(mIndexTag,actualType.ordinal());
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only room mode resets its index to -1, which prepareMenuRoom treats as no saved
		// selection; the page key is reset to 0 in every mode.
		if (mMode==Item.ItemMode.room){
			SharedSettingsHelper.INSTANCE.saveIntValue(mIndexTag, -1);
		}
		SharedSettingsHelper.INSTANCE.saveIntValue(mPageTag,0);
	}

    /**
     * Adds the cameras entry when the provider holds at least one camera; the room is not
     * consulted.
     */
    private void prepareCameraDevices(ArrayList<ReducedDeviceType> menuGrups) {
        CameraMeta.Camera[] cameras = CameraMeta.getAllCameras(getActivity().getContentResolver());
        if (cameras.length!=0)
            menuGrups.add(ReducedDeviceType.cameras);
    }
    /**
     * The miele entry depends only on the boolean setting "miele", not on the room's devices.
     */
    private void prepareMieleDevices(ArrayList<ReducedDeviceType> menuGrups) {
        if (SharedSettingsHelper.INSTANCE.getValueBoolean("miele"))
            menuGrups.add(ReducedDeviceType.miele);
    }
    /**
     * Queries the room's devices with climms passed to getEpsnetDevicesByRoomAndTypeNegative and
     * adds a_c when the result is non-empty.
     */
    private void prepareClimmDevices(ArrayList<ReducedDeviceType> menuGrups, int roomId) {
        List<DeviceType> list=new ArrayList<>();
        list.add(DeviceType.climms);
        BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesByRoomAndTypeNegative(cr, list.toArray(new DeviceType[list.size()]), roomId);
        if (devices.length!=0)
            menuGrups.add(ReducedDeviceType.a_c);
    }

    /**
     * Maps an overview group type to the helper that queries the provider for matching devices in
     * the room; group types not listed add nothing.
     */
    private void prepareEpsnetDevices(ArrayList<ReducedDeviceType> menuGrups, int roomId, OverviewGrup.GrupWrapper iconGrup) {
        switch (iconGrup.getGrupType()){
            case info:
                addInfo(menuGrups,roomId);
                break;
            case sceny:
                addScenes(menuGrups,roomId);
                break;
            case svetla:
                addLights(menuGrups,roomId);
                break;
            case zaluzie:
                addShutters(menuGrups,roomId);
                break;
            case topeni:
                addHeat(menuGrups,roomId);
                break;
			case heatControl4:
				addHeatControl4(menuGrups,roomId);
				break;
            case twoStatePlan:
                addTwoStatePlan(menuGrups,roomId);
                break;
            case ostatni:
                addOthers(menuGrups,roomId);
                break;
        }
    }

	/**
	 * Info appears when the room has writable thermal or meteo devices, or readable devices of any
	 * of the listed types.
	 */
	private void addInfo(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
        BaseDevice.Device[] devicesW = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.thermals,DeviceType.thermalsMeteo}, roomId);
		BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesToRead(cr, new DeviceType[]{DeviceType.scenes, DeviceType.miele, DeviceType.camera, DeviceType.cameras, DeviceType.conditioning,DeviceType.heatControl,DeviceType.meter}, roomId);
		if (devicesW.length!=0 || devices.length!=0)
			menuGrups.add(ReducedDeviceType.info);
	}

	private void addScenes(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
        // The rfDevice type is also queried here, and again for lights, shutters, heat and others,
        // so the same device type can bring in several entries.
        BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.scenes,DeviceType.rfDevice}, roomId);
        if (devices.length!=0)
            menuGrups.add(ReducedDeviceType.scenes);
	}

	private void addLights(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
		BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.lights,DeviceType.lamps,DeviceType.rfDevice,DeviceType.rgb}, roomId);
		if (devices.length!=0)
			menuGrups.add(ReducedDeviceType.lights);
	}

	/**
	 * Adds alarms without any device query; roomId is not used.
	 */
	private void addAlarms(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
        menuGrups.add(ReducedDeviceType.alarms);
	}

	private void addShutters(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
		BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.shutters,DeviceType.garage,DeviceType.gate,DeviceType.shutters_v2,DeviceType.rfDevice}, roomId);
		if (devices.length!=0)
			menuGrups.add(ReducedDeviceType.shutters);
	}

	private void addHeat(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
		BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.heating,DeviceType.rfDevice}, roomId);
		if (devices.length!=0)
			menuGrups.add(ReducedDeviceType.heat);
        // Heat can also bring in heatControl4. The contains check stops a second entry when the
        // heatControl4 group is enabled too. A duplicate would show a second icon, and deviceList
        // would keep only the later position.
        BaseDevice.Device[] devices_h4 = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.heatControl4}, roomId);
        if (devices_h4.length!=0) {
            if (!menuGrups.contains(ReducedDeviceType.heatControl4))
                menuGrups.add(ReducedDeviceType.heatControl4);
        }
	}

	private void addHeatControl4(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
		BaseDevice.Device[] devices_h4 = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.heatControl4}, roomId);
		if (devices_h4.length!=0) {
			if (!menuGrups.contains(ReducedDeviceType.heatControl4))
				menuGrups.add(ReducedDeviceType.heatControl4);
		}
	}

	private void addTwoStatePlan(ArrayList<ReducedDeviceType> menuGrups, int roomId) {
		// Queried by type only, not by room, so the entry appears in every room once any
		// twoStatePlan device exists.
		BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesByType(cr, new DeviceType[]{DeviceType.twoStatePlan});
		if (devices.length!=0)
			if(!menuGrups.contains(ReducedDeviceType.twoStatePlan))
				menuGrups.add(ReducedDeviceType.twoStatePlan);
	}

	private void addOthers(ArrayList<ReducedDeviceType> menuGrups,int roomId) {
		BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesToWrite(cr, new DeviceType[]{DeviceType.airing,DeviceType.conditioning,DeviceType.dehumidify,DeviceType.on_off,DeviceType.watering,DeviceType.iSceneRele,DeviceType.rfDevice,DeviceType.blank}, roomId);
		if (devices.length!=0)
			menuGrups.add(ReducedDeviceType.others);
	}

	private void prepareMenuRoom(RoomMeta.Room room) {
		ArrayList<ReducedDeviceType> menuGrups = new ArrayList<ReducedDeviceType>();
        // Entries follow the order of the enabled overview groups, and that order sets both icon
        // positions and pages.
        for (OverviewGrup.GrupWrapper iconGrup : OverviewGrup.getGrups()){
            if(!iconGrup.enabled) continue;
            switch (iconGrup.getGrupType()){
                case kamery:
                    prepareCameraDevices(menuGrups);
                    break;
                case miele:
                    prepareMieleDevices(menuGrups);
                    break;
                case a_c:
                    prepareClimmDevices(menuGrups,room.id);
                    break;
                // Alarm groups add no entry in this menu.
                case alarmy:
                    break;
                default:
                    prepareEpsnetDevices(menuGrups, room.id, iconGrup);
            }
        }

		// If no group produced an entry, nothing is rebuilt, and the adapter, deviceList and
		// actualType keep the previous room's values.
		if (menuGrups.size()>0) {
			deviceList = new HashMap<ReducedDeviceType, Integer>();
			int index = 0;
			for (ReducedDeviceType reducedDeviceType : menuGrups){
				deviceList.put(reducedDeviceType, index);
				index++;
			}
			// Selection order is the preset first, then a saved ordinal if the default preferences
			// hold something other than -1 under mIndexTag, otherwise the first entry.
			if(defaultType!=null)
				actualType=defaultType;
            else if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(mIndexTag,-1)!=-1)
                actualType = ReducedDeviceType.values()[SharedSettingsHelper.INSTANCE.getIntValue(mIndexTag)];
			else actualType = menuGrups.get(0);

			menuAdapter = new MenuAdapter(getActivity(), menuGrups,this,mMode,actualType);
			// A preset or saved type may not be among this room's entries, and then the pager
			// opens at page 0. Position 5 instead gives page 1.
			if (deviceList.get(actualType)!=null)
				lastPage=deviceList.get(actualType)/4;
			else lastPage=0;
			// The activity learns the selected type before the adapter is attached and the pager
			// moves.
			menuChange.onMenuChanged(actualType);
			menuPager.setAdapter(menuAdapter);
			menuPager.setCurrentItem(lastPage);
		}
	}
	
	private void prepareEnergyMenu(){
		ArrayList<ReducedDeviceType> menuGrups = new ArrayList<ReducedDeviceType>();
		menuGrups.add(ReducedDeviceType.gas);
		menuGrups.add(ReducedDeviceType.electricity);
		menuGrups.add(ReducedDeviceType.water);
		menuGrups.add(ReducedDeviceType.summary);
		int last = SharedSettingsHelper.INSTANCE.getIntValue(mIndexTag);
		// A saved value of 0 or -1 selects gas; any other value is used as an ordinal into
		// ReducedDeviceType.values().
		if (last==0||last==-1)
			actualType=ReducedDeviceType.gas;
		else actualType=ReducedDeviceType.values()[last];
		deviceList = new HashMap<ReducedDeviceType, Integer>();
		int index = 0;
		for (ReducedDeviceType reducedDeviceType : menuGrups){
			deviceList.put(reducedDeviceType, index);
			index++;
		}

		menuAdapter = new MenuAdapter(getActivity(), menuGrups,this,mMode,actualType);
		// All four energy entries sit at positions 0 to 3, so this is always page 0.
		lastPage=deviceList.get(actualType)/4;
		menuChange.onMenuChanged(actualType);
		menuPager.setAdapter(menuAdapter);
		menuPager.setCurrentItem(lastPage);
	}
	
	private void prepareMenuZone(ZoneDeviceMeta.ZoneDevice zone) {
		ArrayList<ReducedDeviceType> menuGrups = new ArrayList<ReducedDeviceType>();
		switch (zone.type) {
		case video:
			menuGrups.add(ReducedDeviceType.tv);
			menuGrups.add(ReducedDeviceType.film);
			menuGrups.add(ReducedDeviceType.foto);
			break;
		case audio:
			menuGrups.add(ReducedDeviceType.music);
			break;

		default:
			menuGrups.add(ReducedDeviceType.tv);
			menuGrups.add(ReducedDeviceType.film);
			menuGrups.add(ReducedDeviceType.music);
			menuGrups.add(ReducedDeviceType.foto);
			break;
		}
		// Only while the activity's intent carries zoneStart=true does the per-zone saved value
		// become the preset. The extra is then cleared so later rebuilds don't reapply it. A saved
		// 0 or an ordinal out of range is ignored, and the extra stays set.
		if(getActivity().getIntent()!=null&&getActivity().getIntent().getBooleanExtra("zoneStart", false)){
			int savedLast = SharedSettingsHelper.INSTANCE.getIntValue(zone.roomName+"-"+zone.zone.name);
			if (savedLast!=0&&savedLast<ReducedDeviceType.values().length){
				defaultType=ReducedDeviceType.values()[savedLast];
				getActivity().getIntent().putExtra("zoneStart", false);
			}
		}
		deviceList = new HashMap<ReducedDeviceType, Integer>();
		int index = 0;
		for (ReducedDeviceType reducedDeviceType : menuGrups){
			deviceList.put(reducedDeviceType, index);
			index++;
		}
		// The preset is used only if this zone type offers it; for an audio zone a film preset
		// falls back to music.
		if(defaultType!=null&&deviceList.containsKey(defaultType))
			actualType=defaultType;
		else actualType=menuGrups.get(0);
		
		menuAdapter = new MenuAdapter(getActivity(), menuGrups,this,mMode,actualType);
		// A preset from onZoneTypeChanged or the saved value that is not one of the types added
		// above for this zone type falls back to the first entry.
		lastPage=deviceList.get(actualType)/4;
		menuChange.onMenuChanged(actualType);
		menuPager.setAdapter(menuAdapter);
		menuPager.setCurrentItem(lastPage);
	}

	private void prepareIRMenu() {
		ArrayList<ReducedDeviceType> menuGrups = new ArrayList<ReducedDeviceType>();
		menuGrups.add(ReducedDeviceType.menu);
		menuGrups.add(ReducedDeviceType.ciselnik);
		menuGrups.add(ReducedDeviceType.ch_vol);
		int last = SharedSettingsHelper.INSTANCE.getIntValue(mIndexTag);
		// A saved 0 selects menu; any other value is used as an ordinal into
		// ReducedDeviceType.values().
		if (last==0)
			actualType=ReducedDeviceType.menu;
		else actualType=ReducedDeviceType.values()[last];
		deviceList = new HashMap<ReducedDeviceType, Integer>();
		int index = 0;
		for (ReducedDeviceType reducedDeviceType : menuGrups){
			deviceList.put(reducedDeviceType, index);
			index++;
		}

		menuAdapter = new MenuAdapter(getActivity(), menuGrups,this,mMode,actualType);
		// The three IR entries sit at positions 0 to 2, so this is always page 0.
		lastPage=deviceList.get(actualType)/4;
		menuChange.onMenuChanged(actualType);
		menuPager.setAdapter(menuAdapter);
		menuPager.setCurrentItem(lastPage);
	}

	/**
	 * Without a live reference, the icon is found from the pager: the child at position/4 is taken
	 * as the page layout, and its child at position - lastPage*4 as the icon. With position 6 and
	 * lastPage 1 that is page child 1, icon child 2. The method returns silently if no menu is
	 * built or that page view doesn't exist.
	 */
	protected void deselectIcon() {
		if (lastSelectedView==null||lastSelectedView.get()==null) {
			if (deviceList!=null&&deviceList.size()>0&&deviceList.get(actualType)!=null) {
				LinearLayout ll = (LinearLayout) menuPager.getChildAt(deviceList.get(actualType)/4);
				if (ll==null)
					return;
				lastSelectedView =new WeakReference<View>(ll.getChildAt(deviceList.get(actualType)-lastPage*4));
			}
			else return;
		}

		lastSelectedView.get().setBackgroundResource(R.drawable.menu_icon_bcg_off);
		((ImageView)(lastSelectedView.get().findViewById(R.id.menuIcon))).setImageResource(getCustomizeValue(actualType)[0]);
		ImageView menuBar = ((ImageView)(lastSelectedView.get().findViewById(R.id.menuBar)));
		menuBar.setImageResource(R.drawable.menu_icon_signalizace_off);
		// Clearing the tag makes onMenuBarChanged treat the bar as off (false) the next time it
		// compares.
		menuBar.setTag(null);
	}

	protected void selectIcon(View icon) {
		// The clicked view's tag is read as its ReducedDeviceType and becomes the selection. A
		// view whose tag is not in deviceList fails on the next line.
		ReducedDeviceType deviceType = actualType = (ReducedDeviceType) icon.getTag();
		lastPage = deviceList.get(actualType)/4;
		lastSelectedView =new WeakReference<View>(icon);
		icon.setBackgroundResource(R.drawable.menu_icon_bcg_on);
		((ImageView)(icon.findViewById(R.id.menuIcon))).setImageResource(getCustomizeValue(deviceType)[1]);
		menuAdapter.setActualView(actualType);
		menuChange.onMenuChanged(actualType);
	}

	/**
	 * Returns {off drawable, on drawable, label string} for a type. Types not listed get an empty
	 * array, and the icon methods index it directly.
	 */
	public static int[] getCustomizeValue(ReducedDeviceType type){
		int[] values=new int[0];
		switch (type) {
		case cameras:
			values=new int[]{R.drawable.overview_kamera_off,R.drawable.overview_kamera_on,R.string.cameras};
			break;
		case miele:
			values=new int[]{R.drawable.overview_miele_off,R.drawable.overview_miele_on,R.string.miele};
			break;
		case tv:
			values=new int[]{R.drawable.zone_tv_off,R.drawable.zone_tv_on,R.string.tv};
			break;
		case film:
			values=new int[]{R.drawable.zone_video_off,R.drawable.zone_video_on,R.string.film};
			break;
		case music:
			values=new int[]{R.drawable.zone_hudba_off,R.drawable.zone_hudba_on,R.string.music};
			break;
		case foto:
			values=new int[]{R.drawable.zone_foto_off,R.drawable.zone_foto_on,R.string.foto};
			break;
		case lights:
			values=new int[]{R.drawable.overview_svetlo_off,R.drawable.overview_svetlo_on,R.string.lights};
			break;
		case scenes:
			values=new int[]{R.drawable.menu_sceny_off,R.drawable.menu_sceny_on,R.string.scenes};
			break;
		case shutters:
			values=new int[]{R.drawable.overview_zaluzie_off,R.drawable.overview_zaluzie_on,R.string.shutters};
			break;
		case heat:
			values=new int[]{R.drawable.menu_topeni_off,R.drawable.menu_topeni_on,R.string.heat};
			break;
		case heatControl4:
			values=new int[]{R.drawable.menu_topeni_off,R.drawable.menu_topeni_on,R.string.heating};
			break;
		case twoStatePlan:
			values=new int[]{R.drawable.on_off_off,R.drawable.on_off_on,R.string.plans};
			break;
		case a_c:
			values=new int[]{R.drawable.overview_klima_off,R.drawable.overview_klima_on,R.string.conditiooning};
			break;
		case alarms:
			values=new int[]{R.drawable.podmenu_alarm_off,R.drawable.podmenu_alarm_on,R.string.alarms};
			break;
		case summary:
			values=new int[]{R.drawable.energy_menu_summary_off,R.drawable.energy_menu_summary_on,R.string.energyMenuSummary};
			break;
		case water:
			values=new int[]{R.drawable.energy_menu_water_off,R.drawable.energy_menu_water_on,R.string.energyMenuWater};
			break;
		case gas:
			values=new int[]{R.drawable.energy_menu_gas_off,R.drawable.energy_menu_gas_on,R.string.energyMenuGas};
			break;
		case electricity:
			values=new int[]{R.drawable.energy_menu_electricity_off,R.drawable.energy_menu_electricity_on,R.string.energyMenuElectricity};
			break;
		case menu:
			values=new int[]{R.drawable.ir_menu_off,R.drawable.ir_menu_on,R.string.menu};
			break;
		case ch_vol:
			values=new int[]{R.drawable.ch_vol_off,R.drawable.ch_vol_on,R.string.irChVol};
			break;
		case ciselnik:
			values=new int[]{R.drawable.ir_number_off,R.drawable.ir_number_on,R.string.irNumbers};
			break;
		case others:
			values=new int[]{R.drawable.ostatni_off,R.drawable.ostatni_on,R.string.others};
			break;
		case info:
			values=new int[]{R.drawable.info_off,R.drawable.info_on,R.string.info};
			break;
		}
		return values;
	}

	/**
	 * Pairs a type with its pager page, computed as position/4, so position 9 gives page 2.
	 */
	public static class MenuIconWrapper{
		public ReducedDeviceType type;
		public int page;

		public MenuIconWrapper(ReducedDeviceType type,int onPosition) {
			super();
			this.type=type;
			this.page=onPosition/4;
		}
	}

	/**
	 * Callback to the hosting activity; this fragment calls only the overload that takes a type.
	 */
	public interface OnMenuChangedListener{
		 void onMenuChanged(ReducedDeviceType deviceType);
		 void onMenuChanged(int page);
	}

	@Override
	public void onItemChanged(Object item) {
		mItem.setItem(item);
		switch (mMode) {
		case room:
			prepareMenuRoom((RoomMeta.Room) mItem.getItem());
			break;
		case zone:
			prepareMenuZone((ZoneDeviceMeta.ZoneDevice) mItem.getItem());
			break;
		case ir:
			prepareIRMenu();
			break;
		case energy:
			prepareEnergyMenu();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// The two arrow ids scroll the pager one page; any other clicked view is treated as a menu
		// icon.
		switch (view.getId()) {
		case R.id.menuArrowLeft:
			menuPager.arrowScroll(View.FOCUS_LEFT);
			break;
		case R.id.menuArrowRight:
			menuPager.arrowScroll(View.FOCUS_RIGHT);
			break;
		default:
			// Deselecting first uses the old actualType to find the old icon; selectIcon then
			// replaces actualType.
			deselectIcon();
			selectIcon(view);
			break;
		}
	}

	@Override
	public void onDefaultPreset(ReducedDeviceType deviceType) {
		defaultType=deviceType;
	}

	public void onMenuBarChanged(boolean isEmpty,ReducedDeviceType changedType){
		// Acts only when the change concerns the selected type and its icon view is still
		// referenced.
		if (changedType!=actualType || lastSelectedView==null||lastSelectedView.get()==null) {
			return;
		}
		ImageView menuBar = ((ImageView)((ViewGroup)lastSelectedView.get()).findViewById(R.id.menuBar));
		// The tag keeps the last shown state, so the image changes only when the state flips. A
		// null tag counts as false: isEmpty true with a null tag sets the on image and tag true,
		// and a repeat call with true does nothing.
		boolean last = menuBar.getTag()==null?false:(Boolean) menuBar.getTag();
		if (menuBar!=null&&last!=isEmpty) {
			if (isEmpty)
				menuBar.setImageResource(R.drawable.menu_icon_signalizace_on);
			else menuBar.setImageResource(R.drawable.menu_icon_signalizace_off);
			menuBar.setTag(isEmpty);
		}
	}

	@Override
	public void zoneStateChanged(boolean isConnected) {

	}

	@Override
	public void zoneError() {

	}

	@Override
	public void onZoneTypeChanged(ReducedDeviceType zoneType) {
		// A null type leaves the preset unchanged.
		if(zoneType==null) return;
		switch (zoneType) {
		// Film, music and foto become the preset for the next zone build; tv clears it, so the
		// first entry is chosen.
		case film:
			defaultType=ReducedDeviceType.film;
			break;
		case music:
			defaultType=ReducedDeviceType.music;
			break;
		case foto:
			defaultType=ReducedDeviceType.foto;
			break;
		case tv:
			defaultType=null;
			break;

		default:
			// one further zone type also clears the preset
			if (zoneType.ordinal()==20)
				defaultType=null;
			break;
		}
	}

	@Override
	public void OnInstantiateIcon(View view) {
		// The adapter reports the icon view it created, and that view replaces the weak reference
		// so deselectIcon can reset it without the pager lookup.
		lastSelectedView = new WeakReference<View>(view);
	}
}
