package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStatusCodes;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.geofence.GeofenceStore;
import cz.dratemex.ihcma.geofence.GeofenceUtils;
import cz.dratemex.ihcma.network.ConnectionService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen that registers a single geofence at the last known location and shows its address; the
 * on/off choice is persisted under the geofenceKey setting.
 */
public class ActivityGeofence extends ActivityRoot implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationClient.OnAddGeofencesResultListener,
		LocationClient.OnRemoveGeofencesResultListener {

	/**
	 * Settings key for the last resolved address line, shown again on create when geofencing is
	 * on.
	 */
	private String LAST_LOCATION_NAME = "LAST_LOCATION_NAME";

	private GeofenceUtils.REQUEST_TYPE mRequestType;

	private LocationClient mLocationClient;

	private Location mLocation;

	/**
	 * Guards against a second add or remove being submitted while one is still pending; cleared in
	 * the result callbacks, on disconnect and before a retried request.
	 */
	private boolean mInProgress;

	private GeofenceStore mGeofenceStorage;

	List<Geofence> mCurrentGeofences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geofence);
		mGeofenceStorage = new GeofenceStore(this);
		mCurrentGeofences = new ArrayList<Geofence>();

		boolean isGeofenceOn = SharedSettingsHelper.INSTANCE
				.getValueBoolean(getString(R.string.geofenceKey));

		if (!isGeofenceOn) {
			showDisabled();
		} else {
			showLocation(SharedSettingsHelper.INSTANCE
					.getValueString(LAST_LOCATION_NAME));
		}

		final CheckedTextView ctv = (CheckedTextView) findViewById(R.id.geofenceEnableBtnText);
		ctv.setText(isGeofenceOn ? R.string.disableGeofence
				: R.string.enableGeofence);
		ctv.setChecked(isGeofenceOn);

		ctv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checked state is flipped by hand before it is read, so every later isChecked
				// call in this handler sees the new state.
				ctv.setChecked(!ctv.isChecked());
				if (ctv.isChecked()) {
					addGeofences();
				} else {
					removeGeofences();
					showDisabled();
				}
				ctv.setText(ctv.isChecked() ? R.string.disableGeofence
						: R.string.enableGeofence);
				// The setting is saved as soon as the user taps, before the add or remove result
				// arrives; an add that fails puts the toggle and the setting back to off.
				SharedSettingsHelper.INSTANCE.saveValueBoolean(
						getString(R.string.geofenceKey), ctv.isChecked());

			}
		});

		// The client is created here and again when its connection is lost; it connects in onStart
		// and disconnects in onStop, and addGeofences asks it for getLastLocation only when connected.
		mLocationClient = new LocationClient(this, this, this);
	}

	private void showError(int message) {
		((TextView) findViewById(R.id.geofenceName)).setText(message);
	}

	private void showLocation(String message) {
		((TextView) findViewById(R.id.geofenceName)).setText(message);
	}

	/** Puts the toggle and its stored setting back to off when no geofence could be added. */
	private void showNotAdded() {
		CheckedTextView ctv = (CheckedTextView) findViewById(R.id.geofenceEnableBtnText);
		ctv.setChecked(false);
		ctv.setText(R.string.enableGeofence);
		SharedSettingsHelper.INSTANCE.saveValueBoolean(getString(R.string.geofenceKey), false);
	}

	private void showDisabled() {
		((TextView) findViewById(R.id.geofenceName))
				.setText(R.string.tapToActivatGeofence);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLocationClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocationClient.disconnect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An address lookup still running finds its progress dialog already dismissed.
		dismissProgressDialog();
	}

	/**
	 * Check that Google Play services is available
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d("Geofence Detection", "Google Play services is available.");
			// Continue
			return true;
			// Google Play services was not available for some reason
		} else {
			return false;
		}
	}

	/**
	 * Remove the geofences that were added with {@link #addGeofences()}
	 */
	public void removeGeofences() {
		// Record the type of removal request
		mRequestType = GeofenceUtils.REQUEST_TYPE.REMOVE;
		// If Google Play services is unavailable, exit
		if (!servicesConnected()) {
			return;
		}
		/*
		 * Remove all geofences set by this app. To do this, get the PendingIntent which was sent
		 * when they were added with addGeofences(). Use the same PendingIntent to remove them.
		 */
		// If a request is not already underway and the client is connected
		if (!mInProgress && mLocationClient.isConnected()) {
			mLocationClient.removeGeofences(
					GeofenceUtils.getTransitionPendingIntent(this), this);
		}
	}

	/**
	 * Replaces any earlier geofence with one 15 m circle around the last known location that never
	 * expires.
	 */
	public void addGeofences() {
		// Record the type of add request
		mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
		// If Google Play services is unavailable, exit
		if (!servicesConnected()) {
			showNotAdded();
			return;
		}

		// The client gives a location only once connected (onConnected has been called).
		mLocation = mLocationClient.isConnected() ? mLocationClient.getLastLocation() : null;
		// No location known yet
		if (mLocation == null) {
			// No location yet (not yet connected, fresh connection or location off): report and
			// stop without setting mInProgress.
			showError(R.string.errroGettingLocation);
			showNotAdded();
			return;
		}

		if (!mInProgress) {
			// Flag that a request is underway
			mInProgress = true;

			// The list is cleared first so that only the new geofence is submitted.
			mCurrentGeofences.clear();
			// Add the Geofence to the mCurrentGeofences list for later
			mCurrentGeofences.add(GeofenceUtils.createGeofences(
					mLocation.getLatitude(), mLocation.getLongitude(), 15,
					Geofence.NEVER_EXPIRE, mGeofenceStorage).toGeofence());

			// Submit the request to the add geofences method
			mLocationClient.addGeofences(mCurrentGeofences,
					GeofenceUtils.getTransitionPendingIntent(this), this);
		}

	}

	/*
	 * Handle results returned to the FragmentActivity by Google Play services
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// If the request code matches the connection failure resolution request
		case 9000:
			// Only RESULT_OK is handled; any other result for request 9000 falls through to the
			// default and does nothing.
			switch (resultCode) {
			// If Google Play services resolved the problem
			case Activity.RESULT_OK:
				if (GeofenceUtils.REQUEST_TYPE.ADD == mRequestType) {
					// Set the flag to false
					mInProgress = false;
					// Continue adding geofences
					addGeofences();
				} else if (GeofenceUtils.REQUEST_TYPE.REMOVE == mRequestType) {
					mInProgress = false;
					removeGeofences();
				}
				break;
			}
			// If any other request code was received
		default:
			break;
		}
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {

		// If adding the geofences was successful
		if (LocationStatusCodes.SUCCESS == statusCode) {

			// The WILL_RECEIVE flag is reset once a new geofence is in place.
			SharedSettingsHelper.INSTANCE.saveValueBoolean(
					"WILL_RECEIVE", false);

			try {
				downloadDescription();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// If adding the geofences failed
		} else {
			showError(R.string.errroGettingLocation);
			showNotAdded();
		}
		// Turn off the in progress flag
		mInProgress = false;

	}

	private void downloadDescription() throws UnsupportedEncodingException {

		showProgressDialog(R.string.waiting_pls,
				getString(R.string.convertingLocation));
		// Builds "lat,lon" with dot decimals, e.g. 50.1,14.4 gives "50.100000,14.400000";
		// Locale.US already yields dots, and the @ placeholder keeps the separating comma apart
		// from decimal commas.
		String yourAddress = String.format(Locale.US, "%f@%f",
				mLocation.getLatitude(), mLocation.getLongitude());
		yourAddress = yourAddress.replaceAll(",", ".");
		yourAddress = yourAddress.replace("@", ",");

		final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		// Geocoder does a blocking lookup, so it runs on its own thread and the result is shown on
		// the UI thread; it throws IOException when the service cannot be reached, shown as no
		// address.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Address> found = null;
				try {
					found = geocoder.getFromLocation(
							mLocation.getLatitude(), mLocation.getLongitude(), 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final List<Address> addresses = found;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (addresses != null) {
							if (addresses.size() > 0) {
								String line = addresses.get(0).getAddressLine(0);
								String city = addresses.get(0).getLocality();
								String administrativeArea = addresses.get(0)
										.getAdminArea();
								String country = addresses.get(0).getCountryName();
								String code = addresses.get(0).getPostalCode();

								// Only the first address line is shown and stored; on every path,
								// including IOException, the progress dialog is dismissed.
								showLocation(line);
								SharedSettingsHelper.INSTANCE
										.saveValueString(LAST_LOCATION_NAME, line);
								dismissProgressDialog();

							} else {
								showError(R.string.errroGeolocateLocation);
								dismissProgressDialog();
							}
						} else {
							showError(R.string.errroGeolocateLocation);
							dismissProgressDialog();
						}
					}
				});
			}
		}).start();
		String uri = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s"
				+ "&language="
				+ Locale.getDefault().toString()
				+ "&sensor=true";
	}

	@Override
	public void notifyConnected(ConnectionService connectionService) {

	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode,
			String[] geofenceRequestIds) {

	}

	@Override
	public void voiceCommandsReceived(List<String> commands) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		showError(R.string.errroGettingLocation);

	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LocationRequest request = LocationRequest.create();
		// Location updates stop on their own after 120 s; the request is made only so that
		// getLastLocation has a recent fix, and the listener ignores each update.
		request.setExpirationDuration(120 * 1000);
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationListener listener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

			}
		};

		mLocationClient.requestLocationUpdates(request, listener);

	}

	@Override
	public void onDisconnected() {
		// Turn off the request flag
		mInProgress = false;
		// The lost client is replaced by a fresh, unconnected one, which onStart connects again;
		// until then addGeofences and removeGeofences find it not connected.
		mLocationClient = new LocationClient(this, this, this);

	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode,
			PendingIntent requestIntent) {

		// Turn off the request flag
		mInProgress = false;

	}

}
