/*
 * Lets the user page through either rooms or the zone devices of one room with a ViewPager, the
 * mode being chosen in onCreate from the id of the fragment's container. onStart picks the current
 * item from the launching intent or from shared settings, onResume builds the adapter and moves
 * the pager to that item, and every page selection updates actualItem and reports it to the host
 * activity. onPause stores the current item as JSON under mTag, which in zone mode is the room id.
 * In zone mode a click sends a sleep or wake-up command for the shown device, and zoneStateChanged
 * recolors its label.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.Item;
import cz.dratemex.ihcma.Item.ItemMode;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.JustSend;
import cz.dratemex.ihcma.common.OverviewGrup;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.common.TextFormatter;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.listeners.ZoneListener;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.RoomMeta.Room;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta.ZoneDevice;
import cz.dratemex.ihcma.view.ItemAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class FragItemSwitch extends Fragment implements OnClickListener, ZoneListener {
	private Item.ItemMode mMode;
	private ArrayList<?> items;
	private ViewPager pager;
	private RoomMeta.Room actualRoom;
	private Item actualItem;
	public static final String ACTUAL_ROOM_TAG = "actualRoom";
	private OnItemChangedListener itemListener;
	private String mTag;
	private ItemAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getId() is the id of the container the fragment sits in; any container other than
		// zoneSwitch means room mode. In zone mode mTag stays unset here and is set from the room
		// id in onStart.
		if (getId() != R.id.zoneSwitch) {
			mMode = Item.ItemMode.room;
			mTag = ACTUAL_ROOM_TAG;
		} else {
			mMode = Item.ItemMode.zone;
		}
		// The item wrapper is created once here because onStart, onResume, onPause and the
		// listeners all read and write the selection through it.
		actualItem = new Item(mMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.room_switch, container, false);
		pager = (ViewPager) v.findViewById(R.id.roomGallery);
		// The pager and both arrow buttons share onClick, which only acts on the two arrow ids.
		pager.setOnPageChangeListener(pageListener);
		pager.setOnClickListener(this);
		v.findViewById(R.id.roomLeftButton).setOnClickListener(this);
		v.findViewById(R.id.roomRightButton).setOnClickListener(this);
		return v;
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// The host activity must implement OnItemChangedListener; otherwise this cast throws when
		// the fragment is attached.
		itemListener = (OnItemChangedListener) act;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.roomLeftButton:
			// arrowScroll moves one page, which in turn fires pageListener.onPageSelected and
			// updates the selection.
			pager.arrowScroll(View.FOCUS_LEFT);
			break;
		case R.id.roomRightButton:
			pager.arrowScroll(View.FOCUS_RIGHT);
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent i = getActivity().getIntent();
		// Zone mode always enters this branch; room mode enters it only when the intent carries
		// the room extra, otherwise the room saved in settings is restored.
		if ((i != null && i.getStringExtra(mTag) != null) || mMode != Item.ItemMode.room) {
			if (i != null && mMode == Item.ItemMode.zone) {
				actualRoom = RoomMeta.getRoom(getActivity().getContentResolver(), i.getIntExtra("roomId", -1));
				items = new ArrayList<ZoneDevice>(Arrays.asList(ZoneDeviceMeta.getZoneAllDevicesByRoom(getActivity().getContentResolver(), actualRoom.id)));
				// Zone devices are saved per room, e.g. room 5 uses the key "5", so each room
				// remembers its own last device.
				mTag = "" + actualRoom.id;
				ZoneDevice lastDevice;
				lastDevice = JsonClient.deserializeGson(SharedSettingsHelper.INSTANCE.getValueString(mTag), ZoneDevice.class);
				// With nothing saved, or a saved device from another room, the first device of
				// this room becomes current.
				if (lastDevice == null || lastDevice.roomId != actualRoom.id) {
					for(Object item : items) {
						if (((ZoneDevice) item).roomId == actualRoom.id) {
							actualItem.setItem(item);
							break;
						}
					}
				}else{
					actualItem.setItem(lastDevice);
				}
			}else{
				actualItem.setItem(JsonClient.deserializeGson(i.getStringExtra(mTag), actualItem.getItemClass()));
				// Clearing the intent makes a later onStart fall back to the saved setting instead
				// of applying the same extra again.
				getActivity().setIntent(null);
			}
		}else{
			actualItem.setItem(JsonClient.deserializeGson(SharedSettingsHelper.INSTANCE.getValueString(mTag), actualItem.getItemClass()));
		}
		// The host is notified even when nothing could be restored and the item is null.
		itemListener.onItemChanged(actualItem.getItem());
	}

	@Override
	public void onResume() {
		super.onResume();
		switch (mMode) {
		case zone:
			break;
		default:
			// Rooms are reloaded on each resume so changes to the selected rooms appear; the zone
			// device list built in onStart is kept.
			items = new ArrayList<Room>(Arrays.asList(RoomMeta.getSelectedRooms(getActivity().getContentResolver())));
			break;
		}
		/*
		 * Get previously active item and set it as active.
		 */
		if (actualItem.getItem() == null) {
			// With no items the adapter is removed and both arrows hidden, and the method returns
			// before any adapter is built.
			if (items.size() == 0) {
				pager.setAdapter(null);
				hideArrows();
				return;
			}else{
				actualItem.setItem(items.get(0));
				itemListener.onItemChanged(actualItem.getItem());
			}
		}
		// Clicks toggle the zone in zone mode, open the room detail inside ActivityMain, and go
		// back in any other activity.
		mAdapter = new ItemAdapter(items, getActivity(), mMode == 
		ItemMode.zone, mMode == ItemMode.zone ? zoneListener : getActivity() instanceof ActivityMain ?
			roomDetailListener : roomListener);
		pager.setAdapter(mAdapter);
		int i = 0;
		for (Object item : items) {
			if (actualItem.isEqual(item)) {
				pager.setCurrentItem(i);
				// setCurrentItem does not report a page that is already current, so position 0 in
				// zone mode is selected by hand to notify the host.
				if (i == 0 && mMode == ItemMode.zone) {
					pageListener.onPageSelected(0);
				}
				handleArrows(View.INVISIBLE, i, items.size(), getView().findViewById(R.id.roomLeftButton), getView().findViewById(R.id.roomRightButton));
				break;
			}
			i++;
		}
		// The loop ran to the end without a match, so the first page is selected; e.g. with 3
		// rooms and a saved room not among them, i is 3.
		if (i == items.size() && i > 0) {
			pageListener.onPageSelected(0);
		}
	}

	private void hideArrows() {
		getView().findViewById(R.id.roomLeftButton).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.roomRightButton).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The key is mTag, so room mode saves under ACTUAL_ROOM_TAG and zone mode under the room
		// id.
		SharedSettingsHelper.INSTANCE.saveValueString(mTag, JsonClient.serializeGson(actualItem.getItem()));
	}

	/**
	 * @param action
	 *            visibility applied to an arrow at the end of the list
	 * @param currentItem
	 *            currently displayed item or -1
	 * @param size
	 *            number of items
	 * @param left
	 *            left arrow
	 * @param right
	 *            right arrow
	 */
	private void handleArrows(int action, int currentItem, int size, View left, View right) {
		// Zero or one item hides both arrows; e.g. size 4 at position 3 shows left and gives right
		// the passed visibility.
		if (size <= 1) {
			right.setVisibility(View.INVISIBLE);
			left.setVisibility(View.INVISIBLE);
			return;
		}
		if (currentItem == 0) { // first item
			left.setVisibility(action);
			if (size == 1) {
				right.setVisibility(View.INVISIBLE);
			} else {
				right.setVisibility(View.VISIBLE);
			}
		} else if (currentItem == -1) {
			left.setVisibility(action);
			right.setVisibility(action);
		} else if (currentItem == size - 1) { // last item
			left.setVisibility(View.VISIBLE);
			right.setVisibility(action);
		} else {
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
		}
	}

	private OnClickListener roomListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Picking a room here only returns to the previous screen.
			getActivity().onBackPressed();
		}
	};
	
	private OnClickListener roomDetailListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The room detail opens only when some overview group is enabled, and receives the
			// clicked view's tag as JSON.
			if (OverviewGrup.isSomethingEnabled()) {
				getActivity().startActivity(
						new Intent(getActivity(), ActivityRoomDetail.class).putExtra(ACTUAL_ROOM_TAG,
								JsonClient.serializeGson(v.getTag())));
			}else{
				Toast.makeText(getActivity(), R.string.chooseOneOverviewItem, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private OnPageChangeListener pageListener = new OnPageChangeListener() {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Each page change, by swipe, arrow or code, updates the selection, notifies the host
			// and refreshes the arrows.
			actualItem.setItem(items.get(pos));
			itemListener.onItemChanged(actualItem.getItem());
			handleArrows(View.INVISIBLE, pos, items.size(), getView().findViewById(R.id.roomLeftButton),
					getView().findViewById(R.id.roomRightButton));
		}
	};
	
	private OnClickListener zoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The on flag of the device at the current page decides whether "sleep" or "wakeUp" is
			// sent to its zone address.
			ZoneDevice lastItem = (ZoneDevice) items.get(pager.getCurrentItem());
			if (lastItem.on) {
				new JustSend().execute("sleep", lastItem.zone.ip);
			}else{
				new JustSend().execute("wakeUp", lastItem.zone.ip);
			}
		}
	};
	
	@Override
	public void zoneStateChanged(final boolean on) {
		final ZoneDevice device = (ZoneDevice) items.get(pager.getCurrentItem());
		if (getActivity() == null) {
			return;
		}
		// The view changes are posted with runOnUiThread; the label is found by the tag equal to
		// the device id and colored room_text when on and room_text_red when off.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ZoneDevice) items.get(pager.getCurrentItem())).on = on;
				TextView tv = (TextView) pager.findViewWithTag(device.id); 
				if (device.on) {
					tv.setTextColor(getResources().getColorStateList(R.color.room_text));
					tv.setText(prepareTextZoneOn(device.roomName, device.zone.name));
				}else{
					tv.setTextColor(getResources().getColorStateList(R.color.room_text_red));
					tv.setText(prepareTextZoneOn(device.roomName, device.zone.name));
				}
			}
		});
	}
	
	public static CharSequence prepareTextZoneOn(String... params) {
		// The first parameter goes between "##" tokens, which TextFormatter.setSpanBetweenTokens
		// receives with a 0xFF96BE0F color span and a 0.75 size span; the second follows on a new
		// line. At least two parameters are needed, or indexing throws.
		return TextFormatter.setSpanBetweenTokens("##" + params[0] + "##" + '\n' + params[1], "##", new ForegroundColorSpan(
				0xFF96BE0F), new RelativeSizeSpan(0.75f));
	}
	
	@Override
	public void zoneError() {
		
	}

	@Override
	public void onZoneTypeChanged(ReducedDeviceType type) {}
	
	public interface DataUpdateListener {
		public void dataUpdate(boolean isEmpty);
	}
	
	public void refresh(int count) {
		if (getActivity() instanceof ActivityMultimedia) {
			// Inside ActivityMultimedia the position is applied only when it does not exceed the
			// adapter count; elsewhere it is applied directly.
			if (count <= pager.getAdapter().getCount()) {
				pager.setCurrentItem(count);
			}
		}else{
			pager.setCurrentItem(count);
		}
	}
}
