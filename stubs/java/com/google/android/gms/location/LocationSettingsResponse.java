// Stand-in for Google Play services' LocationSettingsResponse (runs on a phone, not under
// Robolectric): the result of a settings check that passed (see SettingsClient).
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
