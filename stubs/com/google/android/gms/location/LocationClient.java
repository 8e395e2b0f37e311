package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services' LocationClient, on Android's own LocationManager: connecting always
 * succeeds and, as with Play services, the client counts as connected once onConnected has been
 * called; before that, or after disconnect, its requests throw IllegalStateException. The last location is the newest fix the providers know, location updates come from the
 * provider the priority picks, and geofences become Android proximity alerts on the given
 * PendingIntent. Results are reported on the main thread, as Play services does.
 */
public class LocationClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final LocationManager lm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();
    private boolean connecting, connected;

    /** The stand-in never fails to connect, so the failure listener is not called. */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void connect() {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connected = true;
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /** Stops the updates asked for; as with Play services, onDisconnected is kept for lost connections. */
    public void disconnect() {
        connecting = connected = false;
        for (LocationListener l : updates.keySet().toArray(new LocationListener[0])) {
            removeLocationUpdates(l);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    public Location getLastLocation() {
        checkConnected();
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no location permission: no fix from this provider
            }
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        try {
            lm.requestLocationUpdates(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, l, Looper.getMainLooper());
        } catch (IllegalArgumentException | SecurityException e) {
            return; // provider missing or no permission: no updates
        }
        updates.put(listener, l);
        if (request.expirationDuration != Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(listener);
                }
            }, request.expirationDuration);
        }
    }

    private void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener l = updates.remove(listener);
        if (l != null) {
            lm.removeUpdates(l);
        }
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent intent, final OnAddGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = new String[geofences.size()];
        int status = LocationStatusCodes.SUCCESS;
        for (int i = 0; i < ids.length; i++) {
            Geofence g = geofences.get(i);
            ids[i] = g.requestId;
            try {
                lm.addProximityAlert(g.latitude, g.longitude, g.radius, g.expiration, intent);
            } catch (SecurityException e) {
                status = LocationStatusCodes.ERROR;
            }
        }
        final int result = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(result, ids);
            }
        });
    }

    public void removeGeofences(final PendingIntent intent, final OnRemoveGeofencesResultListener listener) {
        checkConnected();
        int status = LocationStatusCodes.SUCCESS;
        try {
            lm.removeProximityAlert(intent);
        } catch (SecurityException e) {
            status = LocationStatusCodes.ERROR;
        }
        final int result = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByPendingIntentResult(result, intent);
            }
        });
    }
}
