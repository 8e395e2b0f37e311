/*
 * Lists every camera from the content provider and keeps each entry's recording state current from
 * the connection service's recording events. When the service connects, onServiceConnected
 * registers the event listener and builds the adapter. Each event marks the cameras whose
 * recordUrl appears in the event map, then updates the list and the room menu bar on the UI
 * thread. The shared notUpdate flag is set while the list scrolls or a row is touched or clicked,
 * and events that arrive then are skipped, so user interaction is not overwritten.
 */
package cz.dratemex.ihcma.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.CameraListener;
import cz.dratemex.ihcma.network.BitmapManager;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.view.ItemCameraAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FragItemCamera extends FragItem implements View.OnClickListener, View.OnTouchListener
{

	private ItemCameraAdapter deviceAdapter;

	private ArrayList<CameraMeta.Camera> devices;

	public static FragItemCamera newFragItemCamera()
	{
		return new FragItemCamera();
	}

	private ListView lv;
	private BitmapManager mManager;

	@Override
	void onServiceConnected(ConnectionService connectionManager)
	{
		//Set all local variables of class to provided values
		this.connectionManager = connectionManager;

		if (this.connectionManager != null)
		{
			this.connectionManager.registerCameraRecordingEvents(new CameraListener()
			{
				@Override
				public void onCameraRecordEvent(HashMap<String, Integer> data)
				{
					// Events are dropped while the user is interacting or once the fragment is
					// detached; menuBarState is the object created in FragItem.onResume.
					if (!notUpdate && getActivity() != null)
					{
						// lock records whether any camera is recording in this event. For example,
						// with two cameras and only the first one's recordUrl in data, the first
						// is marked with its time, state becomes true, and the second is cleared.
						menuBarState.lock = false;
						for (CameraMeta.Camera c : devices)
						{

							if (data.get(c.recordUrl) != null)
							{
								c.isRecording = true;
								if (!menuBarState.lock)
								{
									menuBarState.lock = true;
									menuBarState.state = true;
								}

								c.recordingTime = data.get(c.recordUrl);
							}
							else
							{

								c.isRecording = false;
							}
						}

						if(!menuBarState.lock) menuBarState.state = false;

						// The adapter and the menu bar are views, so they are updated only on the
						// UI thread.
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								deviceAdapter.notifyDataSetChanged();

								changeMenuBar(menuBarState.state, ReducedDeviceType.cameras);
							}
						});
					}
				}

				@Override
				public void onConnectionError(String s)
				{
					//Ignore this
				}
			});
		}

		prepareDevices();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		lv = (ListView) inflater.inflate(R.layout.item_frag_epsnet_layout, container, false);

		lv.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// notUpdate stays true for the whole scroll and is cleared once the list settles.
				if (scrollState != SCROLL_STATE_IDLE)
				{
					notUpdate = true;
				}
				else
				{
					notUpdate = false;

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		return lv;
	}

	/**
	 * Uses lv and mManager, so it expects onCreateView and onResume to have set them before the
	 * service connects.
	 */
	private void prepareDevices()
	{
		CameraMeta.Camera zonecameras[] = CameraMeta.getAllCameras(getActivity().getContentResolver());
		devices = new ArrayList<>(Arrays.asList(zonecameras));



		deviceAdapter = new ItemCameraAdapter(LayoutInflater.from(getActivity()), devices, getActivity(), mManager, this, this);

		lv.setAdapter(deviceAdapter);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		mManager = new BitmapManager();
	}

	@Override
	public void onPause()
	{
		// Recording events are unregistered before super.onPause unbinds the service.
		if (connectionManager != null)
			connectionManager.unregisterCameraRecordingEvents();
		super.onPause();
		// Terminate any actions in progress
		mManager.shutDownManager();
	}

	@Override
	public void onClick(View v)
	{
		// Blocks event updates while the click is handled and clears the flag afterwards.
		notUpdate = true;

		CameraMeta.Camera camera = (CameraMeta.Camera) v.getTag();

		switch (v.getId())
		{
			case R.id.cameraControlContainer:
				if (!camera.isRecording)
				{
					//rec
					connectionManager.justSend("camRec", camera.recordUrl, "");
				}
				else
				{
					//kill
					connectionManager.justSend("camKill", camera.recordUrl);
				}
				break;
			case R.id.cameraViewContainer:
				Intent i = new Intent(getActivity().getApplicationContext(), ActivityCamera.class);
				// ActivityCamera receives an array holding only this camera's id.
				i.putExtra("cameraIds", new long[] {camera.id});


				startActivity(i);
				break;
		}

		notUpdate = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		notUpdate = true;
		// Returning false leaves the touch unconsumed, so clicks and scrolling still happen.
		return false;
	}
}
