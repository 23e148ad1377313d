// Stand-in for Google Play services' Geofence (runs on a phone, not under Robolectric): a circular
// region with a request id and transition types, built with Geofence.Builder. GeofencingClient keeps
// the ones registered; the getters let a run read them.
package com.google.android.gms.location;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int loiteringDelay;
    private final long expirationDuration;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        transitionTypes = builder.transitionTypes;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        loiteringDelay = builder.loiteringDelay;
        expirationDuration = builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public static final class Builder {

        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelay;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * No field is checked here. The Play services builder throws IllegalArgumentException when
         * the request id, region or transition types are unset. GeofencingEvent builds one from an
         * id alone.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
