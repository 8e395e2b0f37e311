package cz.dratemex.ihcma.activity;

import android.os.Bundle;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;

/**
 * Common logic for room content
 *
 * Contains common variables and method for room content. It also updates the room menu bar when needed.
 */
public class FragItem extends FragRoot implements FragItemSwitch.DataUpdateListener
{
	/**
	 * Argument key holding the zone id that is looked up in the content resolver in onCreate.
	 */
	public static final String ZONE_KEY = "zone";

	/**
	 * Represents instance of JSON connection service
	 */
	protected ConnectionService connectionManager;

	/**
	 * Represents current room
	 */
	protected RoomMeta.Room actualRoom;

	/**
	 * Represents current zone data
	 */
	protected ZoneDeviceMeta.ZoneDevice actualZone;

	/**
	 * Represents status of data update
	 *
	 * This is caused by user interaction by touching, hence if view is touch, no fresh data
	 * shall be obtained not to change state of view. If setting this value to false, fresh data
	 * is obtained.
	 */
	protected boolean notUpdate;

	/**
	 * Represents current zone type
	 */
	protected ReducedDeviceType menuType;

	/**
	 * Recreated on every resume so that lock and state always start as false.
	 */
	protected MenuBarState menuBarState;

	@Override
	public void dataUpdate(boolean notUpdate)
	{
		this.notUpdate = notUpdate;
	}

	@Override
	void onServiceConnected(ConnectionService connectionManager)
	{
		//Set all local variables of class to provided values
		this.connectionManager = connectionManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//if arguments are not set there is no data to work with
		if (getArguments() == null) return;

		//get data from arguments
		actualRoom = (RoomMeta.Room) getArguments().getSerializable("room"); //fully fetched room item selected for showing
		// getActivity() is used here, so the fragment must already be attached when onCreate runs.
		actualZone = ZoneDeviceMeta.getZoneDevice(
				getActivity().getContentResolver(),
				getArguments().getInt(ZONE_KEY)
		);
		menuType = (ReducedDeviceType) getArguments().getSerializable("menuType");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Blocks fresh data while paused, before the service is unbound.
		notUpdate = true;
		((ActivityRoot) getActivity()).doUnbindService();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		menuBarState = new MenuBarState();
		notUpdate = false;
		((ActivityRoot) getActivity()).doBindService();
	}

	protected void changeMenuBar(boolean state, ReducedDeviceType type)
	{
		// if fragment manager is null, we cannot find fragment to update
		if (getFragmentManager() == null)
			return;

		// The fragment with id roomMenu must be a FragMenu in the same manager, otherwise the cast
		// or the call fails.
		FragMenu fragMenu = (FragMenu)getFragmentManager().findFragmentById(R.id.roomMenu);
		fragMenu.onMenuBarChanged(state, type);
	}

	/**
	 * lock shows that one recording camera has already set state during the current pass.
	 */
	public class MenuBarState
	{
		public boolean lock;

		public boolean state;
	}
}
