// Stand-in for Google Play services' GeofencingEvent (runs on a phone, not under Robolectric):
// fromIntent reads what the device would put in the geofence PendingIntent from these extras:
//   "geofence_transition"   int, Geofence.GEOFENCE_TRANSITION_ENTER (1), _EXIT (2) or _DWELL (4);
//                           -1 when absent;
//   "geofence_request_ids"  String[] or ArrayList<String>, the triggering geofences' request ids;
//   "geofence_error_code"   int, present only for an error event (hasError() is then true).
// The triggering geofences are those of GeofencingClient's registry with these ids (a geofence that
// is not registered is given with its id only).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingEvent {

    private static final String EXTRA_TRANSITION = "geofence_transition";
    private static final String EXTRA_REQUEST_IDS = "geofence_request_ids";
    private static final String EXTRA_ERROR_CODE = "geofence_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<String> requestIds;
        String[] idArray = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (idArray != null) {
            requestIds = Arrays.asList(idArray);
        } else {
            requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        }
        List<Geofence> triggering = new ArrayList<>();
        if (requestIds != null) {
            for (String requestId : requestIds) {
                Geofence geofence = GeofencingClient.find(requestId);
                if (geofence == null) {
                    geofence = new Geofence.Builder().setRequestId(requestId).build();
                }
                triggering.add(geofence);
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), triggering);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
