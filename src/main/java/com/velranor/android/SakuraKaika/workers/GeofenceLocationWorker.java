/*
 * WorkManager worker that requests one current location from the application and completes its
 * future with the outcome. Each fix is cached in static fields for getNowLocation and stored as
 * preference strings. A fix outside Japan stops the geofence location service. A second stored
 * coordinate pair is set on the first fix, then refreshed only when a request flag is 1 and a spot
 * list exists; that refresh also reloads spot geofences if inside Japan.
 */
package com.velranor.android.SakuraKaika.workers;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.velranor.android.SakuraKaika.AppApplication;

public class GeofenceLocationWorker extends ListenableWorker {
    public static final String TAG = "GeofenceLocationWorker";
    /**
     * Last fix, shared by every instance in the process; stays 0,0 until a first successful
     * update.
     */
    public static double preLat = 0;
    public static double preLon = 0;

    public GeofenceLocationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // Completed later from the location callback; a throw inside onLocationUpdate fails the
        // future instead of returning Result.failure.
        SettableFuture<Result> future = SettableFuture.create();

        ((AppApplication)getApplicationContext()).getCurrentLocation(new AppApplication.ResultCallback<Location>() {
            @Override
            public void onSuccess(Location location) {
                try {
                    onLocationUpdate(location);
                    future.set(Result.success());
                } catch (Throwable e) {
                    future.setException(e);
                }
            }

            @Override
            public void onFailure(Throwable cause) {
                // A location error ends the work as failed, with no retry requested.
                future.set(Result.failure());
            }
        });

        return future;
    }

    void onLocationUpdate(@NonNull Location location) {
        AppApplication appApp = (AppApplication) getApplicationContext();

        preLat = location.getLatitude();
        preLon = location.getLongitude();

        appApp.setPrefString("pref_lat", preLat+"");
        appApp.setPrefString("pref_lng", preLon+"");

        boolean isJapan = appApp.withinJapan(location);

        if(!isJapan) {
            appApp.saveDebugLog("現在地が海外");
            appApp.stopGeofenceLocationService();
        } else {
            appApp.saveDebugLog("現在地が国内");
        }

        String pref_latitude = appApp.getPrefString("pref_latitude", null);
        String pref_longitude = appApp.getPrefString("pref_longitude", null);

        // When no position is stored yet, this fix only seeds it; the flag and spot list are not
        // checked.
        if(pref_latitude == null || pref_longitude == null) {
            appApp.setPrefString("pref_latitude", location.getLatitude()+"");
            appApp.setPrefString("pref_longitude", location.getLongitude()+"");
        } else {
            int geofenceRequestFlag = appApp.getPrefInteger("geofence_request_flag", 0);
            String spotList = appApp.getPrefString("spot_list", null);
            if(geofenceRequestFlag == 1 && spotList != null) {
                // The flag is cleared before reloading, so later runs skip the reload until the
                // flag is set to 1 again.
                appApp.setPrefInteger("geofence_request_flag", 0);
                appApp.setPrefString("pref_latitude", location.getLatitude()+"");
                appApp.setPrefString("pref_longitude", location.getLongitude()+"");
                if(isJapan) appApp.reloadSpotListGeofence();
            }
        }
    }

    /**
     * Gives (0,0) if no fix has arrived in this process yet.
     */
    public static LatLng getNowLocation() {
        return new LatLng(preLat, preLon);
    }
}
