/*
 * Room detail screen that hosts a menu fragment and a device-list fragment, and swaps the list
 * fragment to match the device category picked in the menu. Room selections arrive through
 * onItemChanged, which tracks the current and previous room, works out whether the room changed,
 * and shows a password dialog for a locked room not yet unlocked. Dismissing that dialog marks the
 * room unlocked both in memory and through the content resolver. An optional "menu" extra
 * preselects a category by ordinal, and a "climm" extra is passed to the climate fragment.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.listeners.OnPasswdDialogDismissListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.RoomMeta;

import java.util.List;

public class ActivityRoomDetail extends ActivityRoot implements FragMenu.OnMenuChangedListener, OnItemChangedListener, FragItemSwitch.DataUpdateListener,
    ViewPager.OnPageChangeListener, OnPasswdDialogDismissListener
{
	private OnItemChangedListener roomListener;
	private RoomMeta.Room actualRoom;
	/**
	 * -1 when the launching intent carries no "climm" extra.
	 */
	private int climmId = -1;
	/**
	 * Ordinal of the preset category, or -1. It is kept so onPasswdDialogDismiss can apply the
	 * preset again after unlocking.
	 */
	int value = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overview);
		roomListener = (FragMenu) getSupportFragmentManager().findFragmentById(R.id.roomMenu);
		if (getIntent() != null)
		{
			value = getIntent().getIntExtra("menu", -1);
			if (value != -1)
			{
				// Indexes the enum by ordinal: value 2 selects the third constant, so the extra
				// must lie within the enum's range.
				roomListener.onDefaultPreset(ReducedDeviceType.values()[value]);
			}
			climmId = getIntent().getIntExtra("climm", -1);
		}
	}

	@Override
	public void notifyConnected(ConnectionService connectionService)
	{
		FragRoot fragment = (FragRoot) getSupportFragmentManager().findFragmentById(R.id.deviceList);
		if (fragment != null)
		{
			fragment.onServiceConnected(connectionService);
		}
		// Same lock test as onItemChanged. An existing lock dialog is dismissed first, so only one
		// is ever showing.
		if (actualRoom.locked != null && actualRoom.locked && !actualRoom.isUnlocked && !sameRoom)
		{
			if (getSupportFragmentManager().findFragmentByTag("lockDialog") != null)
			{
				((FragLockRoomDialog) getSupportFragmentManager().findFragmentByTag("lockDialog")).dismiss();
			}
			showLockedRoomDialog(actualRoom, getSupportFragmentManager());
		}
	}

	@Override
	public void onBackPressed()
	{
		// Stores the current room as JSON under "room" in shared settings before leaving.
		SharedSettingsHelper.INSTANCE.saveValueString("room", JsonClient.serializeGson(actualRoom));
		super.onBackPressed();
	}

	@Override
	public void voiceCommandsReceived(List<String> commands)
	{

	}

	@Override
	public void onMenuChanged(ReducedDeviceType deviceType)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// A different room resets both sameRoom and the unlock flag; the same room keeps the
		// unlock, so the dialog is not shown again.
		if (previousRoom != null && actualRoom != null)
		{
			if (previousRoom.id != actualRoom.id)
			{
				sameRoom = false;
				isUnlocked = false;
			}
			else
			{
				sameRoom = true;
			}
		}
		switch (deviceType)
		{
		case a_c:
			transaction.replace(R.id.deviceList, FragItemClimm.newFragItemClimm(actualRoom, climmId));
			break;
		case cameras:
			transaction.replace(R.id.deviceList, FragItemCamera.newFragItemCamera());
			break;
		case miele:
			transaction.replace(R.id.deviceList, FragItemMiele.newFragItemMiele());
			break;
		case alarms:
			transaction.replace(R.id.deviceList, FragItemAlarm.newFragItemAlarm());
			break;
		// Every category except the four above uses the generic list built for the current room.
		default:
			transaction.replace(R.id.deviceList, FragItemEpsnet.newFragItemEspnet(actualRoom, deviceType));
			break;
		}
		transaction.commit();
	}

	@Override public void onMenuChanged(int menuType)
	{

	}

	@Override
	public void onDefaultPreset(ReducedDeviceType type){

	}

	@Override
	public void onItemChanged(Object room)
	{
		actualRoom = (RoomMeta.Room) room;
		// On the first selection previousRoom is null, so sameRoom keeps its earlier value.
		if (previousRoom != null)
		{
			if (previousRoom.id != actualRoom.id)
			{
				sameRoom = false;
			}
			else
			{
				sameRoom = true;
			}
		}
		// locked is a nullable Boolean; null means no lock information, and no dialog is shown.
		if (actualRoom.locked != null){
			if (actualRoom.locked && !actualRoom.isUnlocked && !sameRoom)
			{
				if (getSupportFragmentManager().findFragmentByTag("lockDialog") != null)
				{
					((FragLockRoomDialog) getSupportFragmentManager().findFragmentByTag("lockDialog")).dismiss();
				}
				showLockedRoomDialog(actualRoom, getSupportFragmentManager());
			}
		}
		roomListener.onItemChanged(room);
		// Recorded after the menu is notified, so the next selection compares against this room.
		previousRoom = actualRoom;
	}

	@Override
	public void dataUpdate(boolean multiUpdate)
	{
		// The attached list fragment is cast to FragItem before the update is forwarded to it.
		FragItem f = (FragItem) getSupportFragmentManager().findFragmentById(R.id.deviceList);
		if (f != null)
		{
			f.dataUpdate(multiUpdate);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		((FragItemSwitch)getSupportFragmentManager().findFragmentById(R.id.roomSwitch)).refresh(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPasswdDialogDismiss()
	{
		// Sets both the activity flag and the room's flag, and stores the unlock through the
		// resolver so it persists.
		isUnlocked = true;
		actualRoom.isUnlocked = true;
		RoomMeta.updateUnlocked(ITPMApplication.getResolver(),actualRoom);
		// Applies the preset category from the launching intent again once the room is unlocked.
		if (value != -1)
		{
			roomListener.onDefaultPreset(ReducedDeviceType.values()[value]);
		}
	}


}
