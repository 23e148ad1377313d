// Stand-in for Google Play services' location SettingsClient (runs on a phone, not under
// Robolectric): checkLocationSettings answers from Android's LocationManager. The Task succeeds with
// a LocationSettingsResponse when the GPS, network or fused provider is enabled, and fails with a
// ResolvableApiException (status RESOLUTION_REQUIRED, 6, whose PendingIntent opens the system's
// location settings) when none is. Under Robolectric a run sets the providers with
// ShadowLocationManager.setProviderEnabled.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (isAnyProviderEnabled()) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
        Status status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", resolution);
        return Tasks.forException(new ResolvableApiException(status));
    }

    private boolean isAnyProviderEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : FusedLocationProviderClient.PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (RuntimeException e) {
                // A provider the device does not have counts as off.
            }
        }
        return false;
    }
}
