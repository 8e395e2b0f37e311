/*
 * Shows the screen for an incoming SIP call from a doorbell. It looks up the doorbell by the
 * caller address in the launching intent and shows an RTSP camera view, a Helios MJPEG stream or a
 * placeholder image, with window flags that bring it over the lock screen and turn the screen on.
 * Call state arrives by a broadcast receiver, registered from onResume to onPause, and by a
 * Linphone core listener, added in onCreate and removed in onDestroy. onResume must find a call in
 * IncomingReceived state, or the activity finishes. The buttons accept the call, reject it, or
 * open the door over HTTP or by answering and sending a DTMF digit.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.HTTPrequest;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.DoorbellMeta;
import cz.dratemex.ihcma.view.CameraRTSPView;
import cz.dratemex.ihcma.view.MjpegView;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;

public class ActivitySipIncomingCall extends Activity implements View.OnClickListener {

	/**
	 * The call this screen acts on, picked in onResume as the first call in IncomingReceived
	 * state; accept, deny and the listener's end check all use it.
	 */
	private LinphoneCall mCall;
	private LinphoneCoreListenerBase mListener;
	private String address;
	/**
	 * Doorbell matched to the caller address, or null for an unknown caller.
	 */
	private DoorbellMeta.Doorbell actual;
	private MjpegView video;
	/**
	 * Set once the in-call screen has been started from acceptCall; onStart then no longer
	 * restarts the RTSP camera view.
	 */
	private boolean callAcepted = false;
	private LinphoneCall.State callState;

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Decodes the state number carried by the broadcast; a missing extra is read as 0.
			callState = LinphoneCall.State.fromInt(intent.getIntExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST_DATA", 0));

			if (callState == LinphoneCall.State.Error || callState == LinphoneCall.State.CallEnd) {
				// Removes the lock-screen flags added in onCreate before the screen closes.
				flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
				getWindow().clearFlags(flags);
				if (callState == LinphoneCall.State.Error){
					Toast.makeText(context, (R.string.sipCallError), Toast.LENGTH_SHORT ).show();
				}
				finish();
			} else if (callState == LinphoneCall.State.Connected){
				if (!LinphoneService.isReady()) {
					return;
				}
				final LinphoneCore lc = LinphoneManager.getLc();
				LinphonePreferences preferences = LinphonePreferences.instance();
				// DTMF goes out as SIP INFO messages, not as RFC 2833 events.
				preferences.sendDtmfsAsRfc2833(false);
				preferences.sendDTMFsAsSipInfo(true);
				lc.stopDtmf();
				if (lc.isIncall() && actual != null && !TextUtils.isEmpty(actual.switchCode)) {
					// Only the first character of the switch code is played and sent: for a code
					// "12" just '1' goes out, with a 100 ms local tone.
					lc.playDtmf(String.valueOf(actual.switchCode).charAt(0), 100);
					lc.sendDtmf(String.valueOf(actual.switchCode).charAt(0));
					lc.stopDtmf();
				}
				// Once connected, the switch digit is sent if there is one, and then the tracked
				// call is hung up.
				denyCall();
			}
		}
	};
	/**
	 * Last created or resumed instance; instance() throws while none has been set.
	 */
	private static ActivitySipIncomingCall instance;

	public static final boolean isInstanciated() {
		return instance != null;
	}

	public static final ActivitySipIncomingCall instance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("ActivitySipIncomingCall not instantiated yet");
	}

	private CameraRTSPView cameraRTSPView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_incoming_call);

		// Caller address that keys the doorbell lookup and is passed on to the in-call screen.
		address = getIntent().getStringExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST");
		actual = DoorbellMeta.getDoorbell(address);

		TextView tv = (TextView) findViewById(R.id.sipIncomingCallName);
		video = (MjpegView) findViewById(R.id.sipIncomingCallSmallImage);
		if(actual == null){
			tv.setText(R.string.sipUnknownCaller);
			findViewById(R.id.sipIncomingCallSmallImage).setVisibility(View.GONE);
			findViewById(R.id.sipImagePlaceholder).setVisibility(View.VISIBLE);
		} else {
			tv.setText(actual.name);
			if(actual.url.startsWith("rtsp://")){
				findViewById(R.id.sipIncomingCallUnlock).setVisibility(View.VISIBLE);
				video.setVisibility(View.GONE);
				FrameLayout frame = (FrameLayout) findViewById(R.id.cameraView);
				if (frame != null) {
					frame.setVisibility(View.VISIBLE);
					View v = findViewById(android.R.id.content).getRootView();
					cameraRTSPView = new CameraRTSPView(v,this, frame, actual);
					cameraRTSPView.init();
				}
			} else
			if (actual.type == DoorbellMeta.DoorbellType.helios) {
				findViewById(R.id.sipIncomingCallUnlock).setVisibility(View.VISIBLE);
				video.setVisibility(View.VISIBLE);
				// The doorbell's URL and credentials are copied into a new camera entry, because
				// MjpegView takes its source in that form.
				CameraMeta.Camera camera = new CameraMeta.Camera();
				camera.video = actual.url;
				camera.username = actual.username;
				camera.password = actual.password;
				video.setSource(camera, 8, MjpegView.MjpegMode.helios, this.getApplicationContext());

			} else {
			findViewById(R.id.sipIncomingCallSmallImage).setVisibility(View.GONE);
			findViewById(R.id.sipImagePlaceholder).setVisibility(View.VISIBLE);
			}
		}

		findViewById(R.id.sipIncomingCallAcceptBtn).setOnClickListener(this);
		findViewById(R.id.sipIncomingCallDeniedBtn).setOnClickListener(this);
		findViewById(R.id.sipIncomingCallUnlock).setOnClickListener(this);

		// Show over the lock screen, turn the screen on and dismiss the keyguard while a call
		// rings.
		flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		getWindow().addFlags(flags);

		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				// Only the end of the tracked call closes the screen; other calls ending are
				// ignored.
				if (call == mCall && LinphoneCall.State.CallEnd == state) {
					finish();
				}

				if (state == LinphoneCall.State.StreamsRunning) {
					// Re-apply the current speaker state once streams are running
					LinphoneManager.getLc().enableSpeaker(LinphoneManager.getLc().isSpeakerEnabled());
				}
			}
		};
		// The listener is added only when the core exists; onDestroy removes it under the same
		// check.
		LinphoneCore lcc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lcc != null) {
			lcc.addListener(mListener);
		}

		instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();

		WindowManager.LayoutParams param = getWindow().getAttributes();
		// When the stored fullscreen setting is true, FLAG_FULLSCREEN is cleared; otherwise it is
		// set.
		if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.fullscreenKey))) {
			param.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			param.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(param);

		instance = this;

		registerReceiver(callReceiver, new IntentFilter("LinphoneService.INTENT_SERVICE_REQUEST"));

		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			// Takes the first call in IncomingReceived state; if the core is gone or none matches,
			// mCall keeps its earlier value.
			for (LinphoneCall call : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
				if (LinphoneCall.State.IncomingReceived == call.getState()) {
					mCall = call;
					break;
				}
			}
		}

		// With no incoming call to answer, the screen closes right away.
		if (mCall == null) {
			Log.e("ActivitySipIncomingCall", "Couldn't find incoming call");
			finish();
			return;
		}

		// MJPEG playback runs only for non-RTSP doorbells; the RTSP view is driven from onStart,
		// onStop and onDestroy instead.
		if (actual != null
				&& (actual.type == DoorbellMeta.DoorbellType.helios
				|| !TextUtils.isEmpty(actual.url))
				&& !actual.url.startsWith("rtsp://")) {
			video.startPlayback();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (actual != null
				&& (actual.type == DoorbellMeta.DoorbellType.helios
				|| !TextUtils.isEmpty(actual.url))) {
			CameraRTSPView f1 = cameraRTSPView;
			if (f1 != null)
				if(!callAcepted){
					f1.onStart();
					f1.setVideoMode(8);
				}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The receiver is registered in onResume, so it is registered again when the activity
			// resumes.
			unregisterReceiver(callReceiver);
		} catch (IllegalArgumentException e) {
			//Ignore
		}

		if (actual != null
				&& (actual.type == DoorbellMeta.DoorbellType.helios
				|| !TextUtils.isEmpty(actual.url))
				&& !actual.url.startsWith("rtsp://")) {
			video.stopPlayback();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (actual != null
				&& (actual.type == DoorbellMeta.DoorbellType.helios
				|| !TextUtils.isEmpty(actual.url))) {
			CameraRTSPView f1 = cameraRTSPView;
			if (f1 != null) f1.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LinphoneCore lcc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lcc != null) {
			lcc.removeListener(mListener);
		}
		if (actual != null
				&& (actual.type == DoorbellMeta.DoorbellType.helios
				|| !TextUtils.isEmpty(actual.url))) {
			CameraRTSPView f1 = cameraRTSPView;
			if (f1 != null) f1.onDestroy();
		}
	}

	/**
	 * Scratch mask for the window flags, shared by onCreate and the call receiver.
	 */
	private int flags;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sipIncomingCallAcceptBtn:
			acceptCall();
			break;
		case R.id.sipIncomingCallDeniedBtn:
			denyCall();
			break;
		// Dahua devices open over HTTP. For other devices, a doorlock value that is a valid URL
		// gets a plain HTTP request, and anything else, an empty value included, answers the call
		// and sends the switch code.
		case R.id.sipIncomingCallUnlock:
			if (actual == null)
				break;
			if(actual.deviceType == DoorbellMeta.DoorbellDeviceType.doorbellDahua) {
				unlockDahua();
			} else if ( !TextUtils.isEmpty(actual.doorlock)) {
				if(URLUtil.isValidUrl(actual.doorlock)) {
					unlockOthers();
				} else {
					unlock();
				}
			} else {
				unlock();
			}
			break;
		default:
			break;
		}
	}
	private void unlockDahua() {
		String base = actual.url.replace("rtsp://", "http://");
		String username = actual.username;
		String password = actual.password;
		String url = TextUtils.isEmpty(actual.doorlock) ? base + "/cgi-bin/accessControl.cgi?action=openDoor&channel=1&UserID=101&Type=Remote" : actual.doorlock;

		HTTPrequest async = new HTTPrequest();
		// HTTPrequest receives the username, password and URL in that order.
		async.execute(username, password, url);
	}

	private void unlockOthers() {
		HTTPrequest async = new HTTPrequest();
		// No credentials are passed for a plain doorlock URL.
		async.execute(null, null, actual.doorlock);
	}

	private void unlock() {
		if (!LinphoneService.isReady()) {
			return;
		}
		final LinphoneCore lc = LinphoneManager.getLc();
		try {
			// Answers the current call first, so that the switch digit can be sent inside it.
			lc.acceptCall(lc.getCurrentCall());
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
		LinphonePreferences preferences = LinphonePreferences.instance();
		preferences.sendDtmfsAsRfc2833(false);
		preferences.sendDTMFsAsSipInfo(true);
		if (lc.isIncall() && actual != null) {
			if(actual.switchCode.length() > 0) {
				lc.playDtmf(String.valueOf(actual.switchCode).charAt(0), 100);
				lc.sendDtmf(String.valueOf(actual.switchCode).charAt(0));
				lc.stopDtmf();
			}
		}
		try {
			// Sleeps 50 ms on the calling thread between sending the digit and hanging up.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		LinphoneCall lcall = lc.getCurrentCall();
		lc.terminateCall(lcall);

		finish();
	}

	private void denyCall() {
		LinphoneManager.getLc().terminateCall(mCall);
	}
	private void acceptCall() {
		LinphoneCore lc = LinphoneManager.getLc();
		// Builds the answer parameters from the call and turns on low bandwidth when the
		// connection isn't high bandwidth.
		LinphoneCallParams params = lc.createCallParams(mCall);
		if(!LinphoneUtils.isHighBandwidthConnection(this)) {
			params.enableLowBandwidth(true);
			Log.d("ActivitySipIncomingCall", "Low bandwidth enabled in call params");
		}
		boolean acceptedCall = LinphoneManager.getInstance().acceptCallWithParams(mCall, params);

		if (!acceptedCall) {
			Toast.makeText(this, "Could not accept call", Toast.LENGTH_LONG).show();
		} else {
			// If ActivityMain has no instance, the call is answered but the in-call screen is not
			// opened.
			if (!ActivityMain.isInstanciated())
				return;
			LinphoneCallParams remoteParams = mCall.getRemoteParams();
			// The in-call screen is opened with video off only when the remote side has no video
			// or automatic acceptance of video requests is off.
			if (remoteParams == null || !remoteParams.getVideoEnabled() || !LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
				Intent i = new Intent(this, ActivitySipInCall.class);
				i.putExtra("VideoEnabled", false);
				i.putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", address);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(i, 19);
				callAcepted = true;
			}
		}
	}

	@Override
	public void onBackPressed() {
		//toto disabluje stlacani tlacitka back
	}
}
