// Stand-in for Google Play services' FusedLocationProviderApi (runs on a phone, not under
// Robolectric): requestLocationUpdates delivers one fix to the listener on the main looper: the
// newest last known fix of Android's LocationManager (see FusedLocationProviderClient) if there is
// one, or else the first fix LocationManager reports afterwards for the GPS, network or fused
// provider (under Robolectric: ShadowLocationManager.simulateLocation). removeLocationUpdates cancels
// a delivery not yet made.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, FirstFix> requests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        FirstFix firstFix = new FirstFix(client.getContext(), listener);
        requests.put(listener, firstFix);
        firstFix.start();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FirstFix firstFix = requests.remove(listener);
        if (firstFix != null) {
            firstFix.stop();
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Waits for one fix for one listener, then hands it over and stops. */
    private final class FirstFix implements android.location.LocationListener, Runnable {

        private final Context context;
        private final LocationListener listener;
        private final LocationManager manager;

        FirstFix(Context context, LocationListener listener) {
            this.context = context;
            this.listener = listener;
            this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            if (FusedLocationProviderClient.lastKnownLocation(context) != null) {
                handler.post(this);
                return;
            }
            for (String provider : FusedLocationProviderClient.PROVIDERS) {
                try {
                    manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // A provider the device does not have, or no permission: no fix from it.
                }
            }
        }

        void stop() {
            handler.removeCallbacks(this);
            manager.removeUpdates(this);
        }

        @Override
        public void run() {
            deliver(FusedLocationProviderClient.lastKnownLocation(context));
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        private void deliver(Location location) {
            if (location == null || requests.get(listener) != this) {
                return;
            }
            requests.remove(listener);
            stop();
            listener.onLocationChanged(location);
        }
    }
}
