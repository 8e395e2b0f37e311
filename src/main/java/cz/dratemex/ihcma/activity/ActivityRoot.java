package cz.dratemex.ihcma.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.CryptUtil;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.voice.VoicePopUp;

import java.util.List;

public abstract class ActivityRoot extends FragmentActivity implements Thread.UncaughtExceptionHandler {

	private static final String LAST_STATE = "lastState";

	public static RoomMeta.Room previousRoom;

	public static boolean sameRoom = false;

	public static boolean isUnlocked;

	protected ConnectionService connectionManager;

	private Dialog passwordDialog;

	private boolean mIsBound;

	private AlertDialog alertDialog;

	private ProgressDialog progressDialog;

	/**
	 * Used for password dialog showing. On every state on which protection is active
	 * we need to ask for password. This boolean holds info if the state of our activity have changed.
	 * We need to have this boolean, because we ask for password inside onResume method,
	 * but also inside onActivityResult when some CustomActivity finishes (we need to ask for password
	 * only when some CustomActivity call finish).
	 */
	private boolean onActivityResultCalledBeforeOnResume = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!SharedSettingsHelper.INSTANCE.getValueBoolean("run_first")){
			SharedSettingsHelper.INSTANCE.saveValueBoolean("run_first", true);
		}

		progressDialog = new ProgressDialog(this);

		SharedSettingsHelper.INSTANCE.saveValueBoolean(LAST_STATE, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if(SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.fullscreenKey))){
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else{
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		getWindow().setAttributes(attrs);

		doBindService();

		if (!(ActivityRoot.this instanceof ActivityRegister)) {
			if(SharedSettingsHelper.INSTANCE.getValueBoolean(this.getString(R.string.voiceCommandKey))){
				// Voice command - some permissions are required
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (Settings.canDrawOverlays(this)) {
							startService(new Intent(ActivityRoot.this, VoicePopUp.class));
							registerReceiver(mReciver, new IntentFilter("VOICE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
						}
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						startService(new Intent(ActivityRoot.this, VoicePopUp.class));
						registerReceiver(mReciver, new IntentFilter("VOICE_ACTION"));
					}
				} else {
					Toast.makeText(ITPMApplication.getApplication(), R.string.micPermissionRequired, Toast.LENGTH_LONG).show();
				}
			}
		}

		if(!SharedSettingsHelper.INSTANCE.getValueBoolean(this.getString(R.string.usePassword))){
			return;
		}

		if(SharedSettingsHelper.INSTANCE.getValueBoolean(LAST_STATE) && !onActivityResultCalledBeforeOnResume) {
			showDialog();
		}
		else if(!SharedSettingsHelper.INSTANCE.getValueBoolean(LAST_STATE) && this instanceof ActivityMain){
			showDialog();
		}

		onActivityResultCalledBeforeOnResume = false;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		final Dialog passwordDialog = new Dialog(ActivityRoot.this);
		passwordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setContentView(R.layout.password);
		passwordDialog.show();
	}


	/**
	 * Shows password dialog.
	 */
	private void showDialog() {

		final Dialog passwordDialog = new Dialog(ActivityRoot.this);
		passwordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setContentView(R.layout.password);
		final EditText et = (EditText) passwordDialog.findViewById(R.id.passwordEdit);
		passwordDialog.setCancelable(false);

		View sendBtn = passwordDialog.findViewById(R.id.passwordBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = et.getText().toString();
				if((password != null) && (password.length() != 0)){
					if(CryptUtil.getMD5(et.getText().toString()).equals(SharedSettingsHelper.INSTANCE.getValueString(getString(R.string.passKey)))){
						passwordDialog.dismiss();
					}
					else{
						Toast.makeText(ActivityRoot.this, R.string.bad_password, Toast.LENGTH_SHORT).show();
					}
				}
				else{
					Toast.makeText(ActivityRoot.this, R.string.emptyPass, Toast.LENGTH_SHORT).show();
				}
			}
		});

		this.passwordDialog = passwordDialog;
		this.passwordDialog.show();

		passwordDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		SharedSettingsHelper.INSTANCE.saveValueBoolean(LAST_STATE, true);
	}

	@Override
	public void startActivity(Intent intent) {
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onActivityResultCalledBeforeOnResume = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		doUnbindService();
		if (!(ActivityRoot.this instanceof ActivityRegister) && SharedSettingsHelper.INSTANCE.getValueBoolean(this.getString(R.string.voiceCommandKey)) && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (Settings.canDrawOverlays(this)) {
					unregisterReceiver(mReciver);
					stopService(new Intent(ActivityRoot.this, VoicePopUp.class));
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				unregisterReceiver(mReciver);
				stopService(new Intent(ActivityRoot.this, VoicePopUp.class));
			}
		}
		SharedSettingsHelper.INSTANCE.saveValueBoolean(LAST_STATE, true);

		if(passwordDialog != null){
			passwordDialog.dismiss();
			passwordDialog = null;
		}
	}

	public void doUnbindService() {
		try {
			if (mIsBound)
				unbindService(mConnection);
		} catch (Exception ignored) {
		}
	}

	public void showProgressDialog(int title, String message){
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void dismissProgressDialog(){
		progressDialog.dismiss();
	}

	public void showAlertDialog(int title, int generalAlert){
		alertDialog = new AlertDialog.Builder(ActivityRoot.this)
			.setCancelable(false)
			.setTitle(title)
			.setMessage(generalAlert)
			.setPositiveButton(android.R.string.ok, null)
			.create();

		alertDialog.show();
	}

	protected ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			ConnectionService.ConnectionBinder binder = (ConnectionService.ConnectionBinder) service;
			connectionManager = binder.getService();
			notifyConnected(connectionManager);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			connectionManager = null;
		}
	};

	/**
	 * Method invoked when service connection was establish (call every time when onResume method is called)
	 */
	public abstract void notifyConnected(ConnectionService manager);

	void doBindService() {
		mIsBound = bindService(new Intent(this, ConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public abstract void voiceCommandsReceived(List<String> words);

	private BroadcastReceiver mReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			List<String> words = extras.getStringArrayList("results_recognition");
			voiceCommandsReceived(words);
		}
	};

	/**
	 * Shows dialog with instruction for unlocking the room
	 * @param room room to check
	 */
	public static void showLockedRoomDialog(final RoomMeta.Room room, final FragmentManager manager){
		if(room.locked && !room.isUnlocked){
			DialogFragment newFragment = FragLockRoomDialog.newInstance(room);
			newFragment.setCancelable(false);
			newFragment.show(manager, "lockDialog");
		}
	}
}
