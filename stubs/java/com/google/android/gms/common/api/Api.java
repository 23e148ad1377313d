// Stand-in for Google Play services' API token (runs on a phone, not under Robolectric): a value
// handed to GoogleApiClient.Builder.addApi, such as LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {
}
