package cz.dratemex.ihcma.geofence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's geofence (centre, radius, expiration) in the app's own storage, under its
 * request id.
 */
public class GeofenceStore {
    private final SharedPreferences mPrefs;

    public GeofenceStore(Context context) {
        mPrefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
    }

    void setGeofence(GeofenceUtils.StoredGeofence geofence) {
        // Keys carry the id as a prefix, e.g. "1_radius".
        String id = geofence.id + "_";
        mPrefs.edit()
                .putString(id + "latitude", Double.toString(geofence.latitude))
                .putString(id + "longitude", Double.toString(geofence.longitude))
                .putFloat(id + "radius", geofence.radius)
                .putLong(id + "expiration", geofence.expirationDuration)
                .apply();
    }
}
