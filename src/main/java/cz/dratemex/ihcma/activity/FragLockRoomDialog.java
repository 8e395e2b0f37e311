/*
 * Password prompt that blocks a locked room until it is unlocked or the user moves to a
 * neighbouring room. The room travels as Gson JSON in the arguments. The host activity must
 * implement ViewPager.OnPageChangeListener and OnPasswdDialogDismissListener and be an
 * ActivityRoot, or the casts in onAttach throw. A password equal to the stored one unlocks
 * locally. Any other password goes to the server as "checkPassword", and the answer arrives in
 * onGet. Send/get events are registered in onAttach and unregistered in onPause.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.OnPasswdDialogDismissListener;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.RoomMeta;

public class FragLockRoomDialog extends DialogFragment implements
		SendGetListener {

	private RoomMeta.Room actualRoom;
	private EditText etPasswd;
	private RoomMeta.Room[] allRooms;
	private ViewPager.OnPageChangeListener pageListener;
	private OnPasswdDialogDismissListener dismissListener;

	public static FragLockRoomDialog newInstance(RoomMeta.Room room) {
		FragLockRoomDialog f = new FragLockRoomDialog();

		Bundle args = new Bundle();
		args.putString("lockedroom", JsonClient.serializeGson(room));
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is cast to both listener types here, so a host that lacks either fails on
		// attach, not later on a click.
		pageListener = (ViewPager.OnPageChangeListener) activity;
		dismissListener = (OnPasswdDialogDismissListener) activity;
		
		ActivityRoot root = (ActivityRoot) getActivity();
		root.connectionManager.registerSendGetEvents(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actualRoom = JsonClient.deserializeGson(getArguments().getString(
				"lockedroom"), RoomMeta.Room.class);

		setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme());
		// With both cancel paths off, the dialog closes only through a successful unlock or the
		// arrow buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// DialogFragment is itself an OnDismissListener, so dismissing the dialog goes back
		// through the fragment's onDismiss.
		dialog.setOnDismissListener(this);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lockedroom_dialog, container, false);
		allRooms = RoomMeta.getSelectedRooms(getActivity()
				.getContentResolver());

		((TextView) v.findViewById(R.id.lockRoomText)).setText(actualRoom.name);
		// Arrows are hidden on the first and last room, so the clicks below never ask for index -1
		// or one past the end. Rooms are matched by name.
		if (allRooms[0].name.equals(actualRoom.name))
			((ImageView) v.findViewById(R.id.lockRoomLeftButton))
					.setVisibility(View.INVISIBLE);
		if (allRooms[allRooms.length - 1].name.equals(actualRoom.name))
			((ImageView) v.findViewById(R.id.lockRoomRightButton))
					.setVisibility(View.INVISIBLE);

		etPasswd = ((EditText) v.findViewById(R.id.txt_your_name));

		((ImageView) v.findViewById(R.id.lockRoomLeftButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the current room's position by name and asks the activity for the
						// page before it. Every room with that name triggers a call.
						int i = 0;
						for (RoomMeta.Room room : allRooms) {
							if (actualRoom.name.equals(room.name)) {
								pageListener.onPageSelected(i - 1);
								if (getDialog() != null)
									getDialog().dismiss();
							}
							i++;
						}
					}
				});

		((ImageView) v.findViewById(R.id.lockRoomRightButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same search as the left arrow, selecting the following page.
						int i = 0;
						for (RoomMeta.Room room : allRooms) {
							if (actualRoom.name.equals(room.name)) {
								pageListener.onPageSelected(i + 1);
								if (getDialog() != null)
									getDialog().dismiss();
							}
							i++;
						}
					}
				});

		((Button) v.findViewById(R.id.lockOKBtn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String passwd = etPasswd.getText().toString();
					if(passwd == null || passwd.length() == 0){
						Toast.makeText(getActivity(), R.string.emptyPass, Toast.LENGTH_SHORT).show();
					}else{
						// A matching stored password unlocks without a server round trip.
						// Otherwise the server decides, and its answer is handled in onGet.
						if (actualRoom.password != null && actualRoom.password.equals(passwd)) {
							getDialog().dismiss();
							dismissListener.onPasswdDialogDismiss();

						} else {
							((ActivityRoot) getActivity()).connectionManager.sendGet("checkPassword",
									actualRoom.name, passwd);
						}
					}
				} catch (Exception e) {

				}
			}
		});
		
		v.findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check avoids starting the activity from a detached fragment.
				if(getActivity() != null)
					getActivity().startActivity(new Intent(getActivity(), ActivityPreferences.class));
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		((ActivityRoot) getActivity()).connectionManager
				.unregisterSendGetEvents(this);
	}

	@Override
	public void onConnectionError(String text) {

	}

	@Override
	public void onGet(Object obj, int id) {
		// The flag is reset first, so a response that is not a Boolean leaves the room locked.
		actualRoom.isUnlocked = false;
		if (obj instanceof Boolean) {
			boolean empty = (Boolean) obj;

			// True from the server means the password was accepted. The unlocked state is written
			// to the provider before the dialog closes and the activity is notified.
			if(empty){
				actualRoom.isUnlocked = true;
				RoomMeta.updateUnlocked(
						ITPMApplication.getResolver(), actualRoom);
				getDialog().dismiss();
				dismissListener.onPasswdDialogDismiss();
			}else{
				Toast.makeText(
						getActivity().getBaseContext(),
						R.string.bad_password,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
