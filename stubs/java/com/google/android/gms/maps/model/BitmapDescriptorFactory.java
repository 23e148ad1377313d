// Stand-in for Google Maps' BitmapDescriptorFactory (runs on a phone, not under Robolectric): makes
// BitmapDescriptors that remember their drawable resource; nothing is decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
