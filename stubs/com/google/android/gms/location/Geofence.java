/*
 * Holds a circular region, an expiry and a request id, built through Builder.
 */
package com.google.android.gms.location;

/** Stand-in for Play services' Geofence: a circle around a point, kept by LocationClient under its request id. */
public class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    final double latitude, longitude;
    final float radius;
    final long expiration;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expiration = b.expiration;
    }

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private long expiration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expiration = millis;
            return this;
        }

        /** Android's proximity alert reports both entering and leaving, whatever is asked. */
        public Builder setTransitionTypes(int types) {
            return this;
        }

        /**
         * Builds without checks here, unlike Play services, whose build() throws
         * IllegalArgumentException when the request id, region or transition types are missing.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
