package cz.dratemex.ihcma.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

/**
 * Geofence helpers for ActivityGeofence: the app has one geofence, around the place where the user
 * turned it on, and one PendingIntent for its enter/exit transitions.
 */
public class GeofenceUtils {

    public enum REQUEST_TYPE {
        ADD, REMOVE
    }

    /**
     * A geofence as the app keeps it; toGeofence gives it to the location client.
     */
    public static class StoredGeofence {
        final String id;
        final double latitude;
        final double longitude;
        final float radius;
        final long expirationDuration;

        StoredGeofence(String id, double latitude, double longitude, float radius, long expirationDuration) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationDuration = expirationDuration;
        }

        public Geofence toGeofence() {
            return new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(expirationDuration)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
        }
    }

    /**
     * Makes the app's geofence around the given point, keeps it in the store and returns it.
     */
    public static StoredGeofence createGeofences(double latitude, double longitude, float radius,
                                                 long expirationDuration, GeofenceStore store) {
        // The id is always "1", so a new geofence overwrites the stored one's keys.
        StoredGeofence geofence = new StoredGeofence("1", latitude, longitude, radius, expirationDuration);
        store.setGeofence(geofence);
        return geofence;
    }

    /**
     * The same PendingIntent each time, so the one used to add the geofence also removes it.
     * Mutable: the location service fills in the transition.
     */
    public static PendingIntent getTransitionPendingIntent(Context context) {
        // setPackage keeps the broadcast within this app.
        Intent intent = new Intent("cz.dratemex.ihcma.ACTION_GEOFENCE_TRANSITION").setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
