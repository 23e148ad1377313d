// Stand-in for Google Maps' OnMapReadyCallback (runs on a phone, not under Robolectric): called by
// SupportMapFragment.getMapAsync with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
