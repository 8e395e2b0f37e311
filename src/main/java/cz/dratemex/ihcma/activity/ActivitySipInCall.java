/*
 * Shows the screen for an ongoing SIP doorbell call and lets the user hang up, switch the
 * loudspeaker, unlock the door and watch the doorbell camera. onCreate looks up the doorbell from
 * the intent's SIP name and picks a layout: an RTSP view, two MJPEG views, or a voice-only
 * placeholder. The lifecycle methods start and stop the chosen stream and attach the Linphone
 * listener. A one-second timer updates the call clock. The listener and a broadcast receiver both
 * close the activity when the call ends. Unlocking goes over HTTP or as a DTMF digit, depending on
 * the doorbell's settings.
 */
package cz.dratemex.ihcma.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.HTTPrequest;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.DoorbellMeta;
import cz.dratemex.ihcma.view.CameraRTSPView;
import cz.dratemex.ihcma.view.MjpegView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Call screen that also serves as a static singleton; the screen is kept on and shown over the
 * lock screen.
 */
public class ActivitySipInCall extends Activity implements View.OnClickListener, View.OnTouchListener {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

	/**
	 * Set at the end of onCreate, and only on the video paths, because the voice-only branch
	 * returns before that point.
	 */
	private static ActivitySipInCall instance;

	private Timer timer = new Timer();
	/**
	 * Elapsed call time. It is incremented on the timer thread and read on the UI thread.
	 */
	private int seconds = 0;
	private DoorbellMeta.Doorbell actual;
	private ViewSwitcher switcher;

	private MjpegView small, big;
	private CameraRTSPView cameraRTSPView;

	private boolean hasVideo;
	/**
	 * Reused for two different window flag masks: the ones added in onCreate and the ones cleared
	 * by callReceiver.
	 */
	private int flags;
	private boolean speakerOn;

	private LinphoneCoreListenerBase mListener;
	private LinphoneCall mCall;

	public static final int REQUEST_RECORD_AUDIO = 2;

	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws instead of returning null, so callers should check isInstanciated first.
	 */
	public static final ActivitySipInCall instance() {
		if (instance != null)
			return instance;
		throw new RuntimeException("ActivitySipInCall not instantiated yet");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_in_call);

		findViewById(R.id.sipInCallEndCall).setOnClickListener(this);
		findViewById(R.id.sipInCallLargerImage).setOnClickListener(this);
		findViewById(R.id.sipInCallSpeaker).setOnClickListener(this);
		findViewById(R.id.sipInCallUnlock).setOnClickListener(this);
		findViewById(R.id.sipIncallScroll).setOnTouchListener(this);
		findViewById(R.id.micPermissionBar).setOnClickListener(this);
		findViewById(R.id.micPermissionHide).setOnClickListener(this);

		// The banner only shows when the microphone permission is missing; tapping it asks for the
		// permission in onClick.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			findViewById(R.id.micPermissionBar).setVisibility(View.VISIBLE);
		}

		switcher = (ViewSwitcher) findViewById(R.id.sipInCall);

		actual = DoorbellMeta.getDoorbell(getIntent().getStringExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST"));
		// Only a known doorbell whose type is not iHC gets video; an unknown caller (null) is
		// treated as voice-only.
		hasVideo = actual != null && actual.type != DoorbellMeta.DoorbellType.iHC;
		small = (MjpegView) findViewById(R.id.sipInCallSmallImage);
		big = (MjpegView) findViewById(R.id.sipInCallFullImage);

		TextView caller = (TextView) findViewById(R.id.sipInCallName);
		if (actual == null)
			caller.setText(R.string.sipUnknownCaller);
		else
			caller.setText(actual.name);

		// Lets the call screen appear over the keyguard and keeps the display on for the whole
		// call.
		flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().addFlags(flags);

		registerReceiver(callReceiver, new IntentFilter("LinphoneService.INTENT_SERVICE_REQUEST"));

		mListener = new LinphoneCoreListenerBase(){
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {

				// Any call-state change that leaves no calls closes the screen, whatever the new
				// state is.
				if (LinphoneManager.getLc().getCallsNb() == 0) {
					finish();
					return;
				}

				if (cstate == LinphoneCall.State.IncomingReceived) {
					return;
				}

				//Handle streams running and pause
				if (cstate == LinphoneCall.State.Paused || cstate == LinphoneCall.State.PausedByRemote || cstate == LinphoneCall.State.Pausing) {
				} else if (cstate == LinphoneCall.State.Resuming) {
				} else if (cstate == LinphoneCall.State.StreamsRunning) {
					// When streams start and video is enabled in the preferences, the call is
					// marked with mediaInProgress.
					if (LinphonePreferences.instance().isVideoEnabled()) {
						call.mediaInProgress();
					}
				}

				if (cstate == LinphoneCall.State.CallUpdatedByRemote) {
					// Remote video updates are looked at only if video is enabled locally.
					if (!LinphonePreferences.instance().isVideoEnabled()) {
						return;
					}


					boolean videoEnabled = call.getRemoteParams().getVideoEnabled();
					boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
					boolean autoAcceptCameraPolicy = LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests();
					if (videoEnabled && !localVideo && !autoAcceptCameraPolicy && !LinphoneManager.getLc().isInConference()) {
					}
				}
			}

			@Override
			public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call,
					boolean encrypted, String authenticationToken) {
			}
		};

		// Fires once at once and then every 1000 ms, so the call clock starts at 00:00:01; the
		// timer is cancelled when the receiver sees Error or CallEnd, or in onDestroy.
		timer.schedule(task, 0, 1000);
		// RTSP doorbells are drawn by CameraRTSPView, so the larger-image toggle and the small
		// MJPEG view are hidden.
		if (actual != null && actual.url.startsWith("rtsp://")) {
			findViewById(R.id.sipInCallLargerImage).setVisibility(View.INVISIBLE);
			small.setVisibility(View.GONE);
			FrameLayout cameraLayout = (FrameLayout)findViewById(R.id.cameraView);

			if (cameraLayout != null) {
				cameraLayout.setVisibility(View.VISIBLE);
				View rootView = findViewById(android.R.id.content).getRootView();

				cameraRTSPView = new CameraRTSPView(rootView, this, cameraLayout, actual);
				cameraRTSPView.init();
			}
		} else if (!hasVideo) {
			// Voice-only layout: a placeholder replaces the image, and the single control row is
			// pinned to the bottom at 115 dp.
			findViewById(R.id.sipImagePlaceholder).setVisibility(View.VISIBLE);
			findViewById(R.id.sipCallControlContainer2).setVisibility(View.GONE);
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sipCallControlContainer);
			RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
			relParams.height = ITPMApplication.convertDpToPixel(115);
			relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			linearLayout.setLayoutParams(relParams);
			return;
		} else {
			CameraMeta.Camera camera = new CameraMeta.Camera();
			camera.video = actual.url;
			camera.username = actual.username;
			camera.password = actual.password;

			if (!camera.video.startsWith("rtsp://")) {
				// Both MJPEG views get the same camera; Helios doorbells use the helios decoding
				// mode and all others use classic.
				small.setSource(camera, 8, actual.type == DoorbellMeta.DoorbellType.helios ? MjpegView.MjpegMode.helios : MjpegView.MjpegMode.classic, getApplicationContext());
				big.setSource(camera, 8, actual.type == DoorbellMeta.DoorbellType.helios ? MjpegView.MjpegMode.helios : MjpegView.MjpegMode.classic, getApplicationContext());
			}

		}

		instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();

		Window window = this.getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();

		// The fullscreen flag is added when the stored setting is false and cleared when it is
		// true.
		if (!SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.fullscreenKey))) {
			winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		window.setAttributes(winParams);

		// The listener is added here on every resume and removed only in onDestroy.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.addListener(mListener);
		}

		if (!hasVideo)
			return;

		// Only the view that the switcher shows is played: child 0 is the small image, otherwise
		// the big one.
		if (!actual.url.startsWith("rtsp://")) {
			if (switcher.getDisplayedChild() == 0) {
				small.startPlayback();
			} else {
				big.startPlayback();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (cameraRTSPView != null) {
			cameraRTSPView.onStart();
			// The same numeric argument is passed to the MJPEG sources in onCreate.
			cameraRTSPView.setVideoMode(8);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregisters early when the activity is finishing. onDestroy tries again, and a second
		// unregisterReceiver throws IllegalArgumentException, so both calls catch it.
		if (isFinishing()) {
			try {
				unregisterReceiver(callReceiver);
			} catch (IllegalArgumentException iae) {
				//if already unregister by onDestroy
			}
		}

		if (!hasVideo)
			return;

		if (!actual.url.startsWith("rtsp://")) {
			small.stopPlayback();
			big.stopPlayback();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (cameraRTSPView != null) {
			cameraRTSPView.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}

		try {
			unregisterReceiver(callReceiver);
		} catch (IllegalArgumentException iae) {
		}

		// A cancelled Timer cannot be scheduled again, so the clock cannot restart in this
		// instance.
		timer.cancel();
		timer.purge();

		if (cameraRTSPView != null)
			cameraRTSPView.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sipInCallLargerImage:
				// The toggle does nothing for unknown or iHC doorbells. Each switch stops one
				// stream before starting the other, so only one MJPEG view plays at a time.
				if (actual == null || actual.type == DoorbellMeta.DoorbellType.iHC)
					return;

				if (switcher.getDisplayedChild() == 0) {
					small.stopPlayback();
					small.setVisibility(View.INVISIBLE);
					switcher.showNext();
					big.startPlayback();
					big.setVisibility(View.VISIBLE);

					TextView tmp = (TextView) v.findViewById(R.id.sipInCallFullscreenText);
					tmp.setText(R.string.smallerImage);
				} else {
					big.stopPlayback();
					big.setVisibility(View.INVISIBLE);
					switcher.showPrevious();
					small.startPlayback();
					small.setVisibility(View.VISIBLE);

					TextView tmp = (TextView) v.findViewById(R.id.sipInCallFullscreenText);
					tmp.setText(R.string.largerImage);
				}
				break;
			case R.id.sipInCallEndCall:
				denyCall();
				break;
			case R.id.sipInCallSpeaker:
				speakerOn = !speakerOn;

				// Turning the speaker on routes audio to it and also calls enableSpeaker. Turning
				// it off only routes audio back to the receiver.
				if (speakerOn) {
					LinphoneManager.getInstance().routeAudioToSpeaker();
					findViewById(R.id.sipInCallSpeakerBcg).setBackgroundResource(R.drawable.sip_in_call_tile_on_btn);
					((ImageView) findViewById(R.id.sipInCallSpeakerImage)).setImageResource(R.drawable.sip_in_call_speaker_on_btn);
					LinphoneManager.getLc().enableSpeaker(speakerOn);
				} else {
					Log.d(getClass().getSimpleName(), "Toggle speaker off, routing back to earpiece");

					findViewById(R.id.sipInCallSpeakerBcg).setBackgroundResource(R.drawable.sip_in_call_tile_btn);
					((ImageView) findViewById(R.id.sipInCallSpeakerImage)).setImageResource(R.drawable.sip_in_call_speaker_btn);
					LinphoneManager.getInstance().routeAudioToReceiver();
				}
				break;
			case R.id.sipInCallUnlock:
				if (this.actual == null)
					break;
				// Dahua devices always unlock over HTTP. Other doorbells use HTTP only when
				// doorlock holds a valid URL; otherwise, or when doorlock is empty, they send the
				// DTMF switch code.
				if (this.actual.deviceType == DoorbellMeta.DoorbellDeviceType.doorbellDahua) {
					this.unlockDahua();
				} else if (!TextUtils.isEmpty(this.actual.doorlock)) {
					if (URLUtil.isValidUrl(this.actual.doorlock)) {
						this.unlockOthers();
					} else {
						this.unlock();
					}
				} else {
					this.unlock();
				}
				break;
			case R.id.micPermissionBar:
				// Runtime permissions only exist from API 23 on, so older devices skip the
				// request.
				if(Build.VERSION.SDK_INT >= 23) {
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
					}
				}
				break;
			case R.id.micPermissionHide:
				findViewById(R.id.micPermissionBar).setVisibility(View.GONE);
				break;
		}
	}

	private void unlockDahua() {
		String url = this.actual.url.replace("rtsp://", "http://");
		String username = this.actual.username;
		String password = this.actual.password;
		String doorlock;
		if(TextUtils.isEmpty(this.actual.doorlock)) {
			doorlock = url + "/cgi-bin/accessControl.cgi?action=openDoor&channel=1&UserID=101&Type=Remote";
		} else {
			doorlock = this.actual.doorlock;
		}

		HTTPrequest req = new HTTPrequest();
		// HTTPrequest receives the username, password and URL in that order. unlockOthers passes
		// null credentials for an unauthenticated request.
		req.execute(username, password, doorlock);
	}

	private void unlockOthers() {
		HTTPrequest req = new HTTPrequest();
		req.execute(null, null, actual.doorlock);
	}

	private void unlock() {
		// Does nothing unless the Linphone service is ready.
		if(!LinphoneService.isReady())
			return;

		LinphoneCore lc = LinphoneManager.getLc();

		LinphonePreferences prefs = LinphonePreferences.instance();
		// DTMF is sent as SIP INFO instead of RFC 2833, so the digit travels in the signalling
		// path.
		prefs.sendDtmfsAsRfc2833(false);
		prefs.sendDTMFsAsSipInfo(true);
		lc.stopDtmf();
		// Only the first character of switchCode is sent, so a code "12" sends just '1'. It is
		// played locally for 100 ms, and nothing is sent when no call is active or the code is
		// empty.
		if(lc.isIncall() && actual.switchCode.length() > 0) {
			lc.playDtmf(String.valueOf(actual.switchCode).charAt(0), 100);
			lc.sendDtmf(String.valueOf(actual.switchCode).charAt(0));
			lc.stopDtmf();
		}
	}

	/**
	 * The empty body means the back button does nothing; the call screen can only be left through
	 * the controls or when the call ends.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Builds the speaker request as a broadcast with action
	 * LinphoneService.INTENT_ACTIVITY_REQUEST. The extras carry the request kind as an ordinal and
	 * the wanted speaker mode.
	 */
	private void changeSpeakerMode(boolean toggleSpeaker) {
		Intent intent = new Intent();
		intent.putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", CallRequest.speaker.ordinal());
		intent.putExtra("LinphoneService.INTENT_EXTRA_SPEAKER_MODE", toggleSpeaker);

		intent.setAction("LinphoneService.INTENT_ACTIVITY_REQUEST");
		sendBroadcast(intent);
	}

	private void denyCall() {
		// Ends the current call if there is one, otherwise the conference, otherwise every call,
		// and then closes the screen.
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall mCurrentCall = lc.getCurrentCall();

		if (mCurrentCall != null) {
			lc.terminateCall(mCurrentCall);
		} else if (lc.isInConference()) {
			lc.terminateConference();
		} else {
			lc.terminateAllCalls();
		}

		finish();
	}

	/**
	 * Always returns false, so touches on the scroll area are never consumed and scrolling works
	 * normally.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		switch (action & event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return false;
			case MotionEvent.ACTION_UP:
				return false;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == REQUEST_RECORD_AUDIO) {
			// The bar is hidden only when exactly one result comes back and it is a grant; a
			// denial leaves the bar visible.
			if(grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				findViewById(R.id.micPermissionBar).setVisibility(View.GONE);
				Toast.makeText(this, R.string.micPermissionGranded, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs on the Timer thread. The label is written through runOnUiThread, because views may only
	 * be changed on the UI thread.
	 */
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			seconds++;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Builds a time of day from the seconds count, so 75 seconds shows as
					// 00:01:15. Because HH is the hour of the day, 90000 seconds shows as
					// 01:00:00.
					GregorianCalendar gc = new GregorianCalendar(0, 0, 0, 0, 0, seconds);
					TextView tmp = (TextView) findViewById(R.id.sipInCallTime);
					tmp.setText(sdf.format(gc.getTime()));

					if (hasVideo) {

					}
				}
			});
		}
	};

	/**
	 * Registered in onCreate for the service's call-state broadcasts. It reacts only to the
	 * broadcasts whose SIP name matches the doorbell on screen.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LinphoneCall.State state = LinphoneCall.State.fromInt(intent.getIntExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST_DATA", 0));
			String sip = intent.getStringExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST");

			if (actual == null || !sip.equals(actual.sipName))
				return;

			if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd) {
				// Clears only the lock-screen flags; FLAG_KEEP_SCREEN_ON from onCreate stays set.
				flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
				flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
				getWindow().clearFlags(flags);

				if (state == LinphoneCall.State.Error)
					Toast.makeText(context, R.string.sipCallError, Toast.LENGTH_SHORT).show();

				// Stops the clock before finishing, so no tick updates a closing activity.
				timer.cancel();
				timer.purge();
				finish();
			}
		}
	};
}
