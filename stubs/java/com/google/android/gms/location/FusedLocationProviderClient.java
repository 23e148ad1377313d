// Stand-in for Google Play services' FusedLocationProviderClient (runs on a phone, not under
// Robolectric): the fix is the newest of Android's LocationManager.getLastKnownLocation for the GPS,
// network and fused providers (null when there is none). Under Robolectric a run sets it with
// ShadowLocationManager.setLastKnownLocation or simulateLocation.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** A Task that has already succeeded with the newest last known fix, or with null. */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(lastKnownLocation(context));
    }

    /** The same as getLastLocation: the newest last known fix, or null. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        return Tasks.forResult(lastKnownLocation(context));
    }

    static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                // A provider the device does not have, or no permission: no fix from it.
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
