// Stand-in for Google Play services' GeofencingApi (runs on a phone, not under Robolectric):
// removeGeofences drops the ids from GeofencingClient's registry and its result is success.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class GeofencingApi {

    GeofencingApi() {
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        GeofencingClient.remove(geofenceRequestIds);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
