// Stand-in for Google Play services' fused location listener (runs on a phone, not under
// Robolectric): FusedLocationProviderApi.requestLocationUpdates calls it with a fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
