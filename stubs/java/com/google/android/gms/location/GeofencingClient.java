// Stand-in for Google Play services' GeofencingClient (runs on a phone, not under Robolectric):
// nothing watches the position; the process keeps one registry of the geofences currently added
// (request id -> Geofence and the PendingIntent it reports to). addGeofences adds or replaces them by
// request id, removeGeofences (and GeofencingApi.removeGeofences) drops them, and the Tasks succeed.
// A run reads the registry with the static GeofencingClient.getRegisteredGeofences() and
// GeofencingClient.getPendingIntent(requestId), and acts as the device by sending that PendingIntent
// with the extras GeofencingEvent.fromIntent reads.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
                pendingIntents.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        remove(geofenceRequestIds);
        return Tasks.forResult(null);
    }

    /** The geofences currently registered, in the order they were first added. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (geofences) {
            return new ArrayList<>(geofences.values());
        }
    }

    /** The PendingIntent the geofence with this request id reports to, or null if it is not registered. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (geofences) {
            return pendingIntents.get(requestId);
        }
    }

    static Geofence find(String requestId) {
        synchronized (geofences) {
            return geofences.get(requestId);
        }
    }

    static void remove(List<String> requestIds) {
        synchronized (geofences) {
            for (String requestId : requestIds) {
                geofences.remove(requestId);
                pendingIntents.remove(requestId);
            }
        }
    }
}
