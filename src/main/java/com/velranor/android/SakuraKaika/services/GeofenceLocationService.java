/*
 * Runs a foreground location service that connects a Google API client, asks for high-accuracy
 * location updates once location permission is present, and records each fix in static fields and
 * app preferences. onStartCommand enters the foreground and calls getGoogleApiClient, whose
 * asynchronous connect leads to onConnected and then requestUpdate, which registers this service
 * as the listener. Each fix goes to onLocationChanged, which stores it, passes it to an attached
 * activity, applies the in-Japan check, may reload the spot geofences, and then disconnects unless
 * isRequest is set. The static client, instance, coordinates and readiness flag are shared with
 * other code through getService and getNowLocation, and onDestroy resets most of them. Geofence
 * helpers build single fences and register them with a broadcast PendingIntent aimed at
 * GeofenceIntentReceiver.
 */
package com.velranor.android.SakuraKaika.services;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity;
import com.velranor.android.SakuraKaika.receivers.GeofenceIntentReceiver;
import com.velranor.android.SakuraKaika.utils.Coords;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.NoticeUtils;

import java.util.ArrayList;

/**
 * The service is its own connection callback, location listener and status callback, so the same
 * instance is handed to the client builder, requestLocationUpdates and removeLocationUpdates.
 */
public class GeofenceLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<Status> {
    private static final String TAG = "GeofenceLocationService";
    /**
     * An intent carrying this action makes onStartCommand stop the service instead of setting up
     * location.
     */
    public static final String ACTION_STOP = "action_stop";

    // Geofence Listener Interface
    public interface AddGeofenceListener {
        /**
         * Receives true when the geofence was added, and false when fine location is not granted
         * or the add fails; it is not called when setGeofence catches an exception.
         */
        void onResult(Boolean result);
    }

    /**
     * Created lazily by getGoogleApiClient and set to null in onDestroy, so the next call after a
     * restart builds a fresh client.
     */
    public static GoogleApiClient mApiclient;
    public static LocationRequest mRequest;
    private FusedLocationProviderApi mLocationProviderApi = LocationServices.FusedLocationApi;
    /**
     * Becomes true on the first handled fix and is reset in onDestroy.
     */
    public static Boolean isReady = false;

    // 緯度経度情報
    static Double preLat = 0.0;
    /**
     * These start at 0.0, so getNowLocation yields (0, 0) until a fix arrives.
     */
    static Double preLon = 0.0;
    // Instance Check
    private static GeofenceLocationService instance = null;
    /**
     * While false, onLocationChanged disconnects the client after each fix, which ends updates
     * from that connection.
     */
    public static boolean isRequest = false;
    /**
     * Optional; when set, every fix is forwarded to it.
     */
    AppBaseActivity baseActivity = null;
    // Runs the permission re-check; onDestroy drops what it still holds.
    private final Handler mRetryHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.e("onCreate", "onCreateService");
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is only started.
        return null;
    }

    // インスタンス取得
    static public GeofenceLocationService getService() {
        return instance;
    }

    public void setActivity(AppBaseActivity activity) {
        baseActivity = activity;
    }

    public Boolean isConnected() {
        if (mApiclient != null && mApiclient.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the client once with this service as its callbacks; connect returns at once and
     * onConnected follows later. A client that is already connected is returned unchanged, and a
     * disconnected one is reconnected, which in turn re-registers updates through onConnected.
     */
    public GoogleApiClient getGoogleApiClient() {
        if (mApiclient == null) {
            mApiclient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mApiclient.connect();
        } else {
            if (!mApiclient.isConnected()) {
                mApiclient.connect();
            }
        }
        return mApiclient;
    }

    private void setupLocation() {
        DLog.e("setupLocation", "setupLocation");
        getGoogleApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.e("onStartCommand", "onStartCommand");
        // The foreground notification (id 1338) is posted before the stop check, so a stop intent
        // first posts it and then removes it; from Q onward the location service type is declared.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(1338, NoticeUtils.buildForegroundNotification(getApplicationContext()));
        }else{
            startForeground(1338, NoticeUtils.buildForegroundNotification(getApplicationContext()), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        // A null intent, as on a sticky restart, falls through to location setup.
        if(intent != null){
            String action = intent.getAction();
            if(action != null && action.equals(ACTION_STOP)){
                stopForeground(true);
                stopSelf();
                // START_STICKY is returned here as well, but stopSelf still ends the service.
                return START_STICKY;
            }
        }
        setupLocation();
        return START_STICKY;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DLog.e("onConnectionFailed", "onConnectionFailed");
    }

    @Override
    public void onConnected(Bundle bundle) {
        DLog.e("onConnected", "onConnected");
        requestUpdate();
    }

    private void requestUpdate() {
        // Proceeds when either background or coarse location is granted. Otherwise it re-checks
        // every 10 seconds until the service is destroyed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 権限が付与されるまで再試行
            mRetryHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    requestUpdate();
                }
            }, 10000);
            return;
        }
        // Updates are asked for every 5 s and accepted as often as every 1 s, at high accuracy.
        mRequest = LocationRequest.create();
        mRequest.setFastestInterval(1000);
        mRequest.setInterval(5000);
        mRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // getGoogleApiClient reconnects if the client was disconnected meanwhile, e.g. by
        // onLocationChanged before a delayed retry ran.
        mLocationProviderApi.requestLocationUpdates(getGoogleApiClient(), mRequest, this);
    }

    //位置情報の取得
    @Override
    public void onLocationChanged(Location location) {
        AppApplication appl;
        try {
            // If the application cannot be cast, the fix is dropped entirely and isReady stays
            // unchanged.
            appl = (AppApplication) getApplication();
        }  catch (Exception e) {
            e.printStackTrace();
            return;
        }
        isReady = true;
        preLat = location.getLatitude();
        preLon = location.getLongitude();
        // Stored as decimal strings, e.g. "35.68".
        appl.setPrefString("pref_lat", "" + preLat);
        appl.setPrefString("pref_lng", "" + preLon);
        if (baseActivity != null) {
            baseActivity.setLocation(location);
        }
        boolean isJapan = appl.withinJapan(location);
        if (!isJapan) {
            appl.saveDebugLog("現在地が海外");
            // Stopping the service does not end this method; the rest of the fix is still
            // processed.
            appl.stopGeofenceLocationService();
        } else {
            appl.saveDebugLog("現在地が国内");
        }
        // pref_latitude/pref_longitude are the centre used by createMyLocationGeofence. The first
        // fix seeds them; later they move only when geofence_request_flag is 1 and a spot list
        // exists, and the flag is cleared so this happens once per request.
        String sLatitude = appl.getPrefString("pref_latitude", null);
        String sLongitude = appl.getPrefString("pref_longitude", null);
        if (sLatitude == null || sLongitude == null) {
            appl.setPrefString("pref_latitude", "" + location.getLatitude());
            appl.setPrefString("pref_longitude", "" + location.getLongitude());
        } else {
            if (appl.getPrefInteger("geofence_request_flag", 0) == 1 && appl.getPrefString("spot_list", null) != null) {
                appl.setPrefInteger("geofence_request_flag", 0);
                appl.setPrefString("pref_latitude", "" + location.getLatitude());
                appl.setPrefString("pref_longitude", "" + location.getLongitude());
                if (isJapan) {
                    appl.reloadSpotListGeofence();
                }
            }
        }
        if (!isRequest && (mApiclient != null)) {
            mApiclient.disconnect();
        }
    }

    // geofence削除
    public void removeGeofence(String fenceId, ResultCallback<Status> listener) {
        // When disconnected or given an empty id, nothing is removed and the listener is never
        // called.
        if (isConnected() && !TextUtils.isEmpty(fenceId)) {
            ArrayList<String> geofencesToRemove = new ArrayList<>();
            geofencesToRemove.add(fenceId);
            try {
                // An exception is printed and the listener is not called.
                LocationServices.GeofencingApi.removeGeofences(getGoogleApiClient(), geofencesToRemove).setResultCallback(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // geofence追加
    public void setGeofence(Geofence fence, final AddGeofenceListener listener) {
        ArrayList<Geofence> fences = new ArrayList<>();
        fences.add(fence);
        Intent i = new Intent(getApplicationContext(), GeofenceIntentReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent;
        // FLAG_MUTABLE lets location services add the transition data to it.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listener.onResult(false);
                return;
            }
            // Called only to start or keep the client connection; the registration itself goes
            // through GeofencingClient.
            getGoogleApiClient();
            LocationServices.getGeofencingClient(getApplicationContext())
                    .addGeofences(new GeofencingRequest.Builder()
                     .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                     .addGeofence(fence).build() , pi
                    ).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            listener.onResult(true);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            listener.onResult(false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception the listener is not called; the application is asked to redo the
            // geofence update instead.
            AppApplication appApp = (AppApplication) getApplication();
            appApp.requestGeofenceUpdate();
        }
    }

    // geofence生成
    public static Geofence createGeofence(LatLng latLng, int radius, String requestId) {
        // Builds an enter-only circular fence of radius metres around latLng that never expires.
        return new Geofence.Builder()
                .setRequestId("" + requestId)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setCircularRegion(latLng.latitude, latLng.longitude, radius)
                .setLoiteringDelay(3000)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    // 現在地周辺にgeofenceを追加で生成(リクエストなし)
    public static Geofence createMyLocationGeofence(LatLng latLng, AppApplication appApp) {
        // Builds an exit-only fence with id "0" centred on the stored reference point. Its radius
        // is the distance from latLng to that point minus the RADIUS_KEY setting, with 1000 as the
        // minimum: a distance of 5200 with setting "1000" gives 4200, and a distance of 1500 gives
        // 500, which is raised to 1000. Returns null and requests an update when no reference
        // point is stored yet.
        float radius = 0;
        String sLatitude = appApp.getPrefString("pref_latitude", null);
        String sLongitude = appApp.getPrefString("pref_longitude", null);
        if (sLatitude == null || sLongitude == null) {
            appApp.requestGeofenceUpdate();
            return null;
        }
        radius = (float) Coords.calcDistHubeny(latLng.latitude, latLng.longitude, Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
        int settingRadius = Integer.parseInt(appApp.getPrefString("RADIUS_KEY", "1000"));
        radius = radius - settingRadius;
        if (radius < 1000) radius = 1000.0F;
        // Saved as a float string, e.g. "4200.0".
        appApp.setPrefString("setradius", "" + radius);
        return new Geofence.Builder()
                .setRequestId("0")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude), radius)
                .setLoiteringDelay(0)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public void onConnectionSuspended(int i) {
        DLog.e("onConnectionSuspended", "onConnectionSuspended");
    }

    @Override
    public void onDestroy() {
        DLog.e("onDestroy", "サービスは停止しました");
        // Pending permission retries are dropped first so that none of them reconnects the client
        // after teardown.
        mRetryHandler.removeCallbacksAndMessages(null);

        if (mApiclient != null && mApiclient.isConnected()) {
            // Updates are removed only while connected, since the call needs a connected client.
            mLocationProviderApi.removeLocationUpdates(mApiclient, this);
            mApiclient.disconnect();
        }
        stopForeground(true);
        mRequest = null;
        isReady = false;
        mApiclient = null;
        super.onDestroy();
    }


    @Override
    public void onResult(Status status) {
        DLog.e("onResult", "onResult");
        if (status.isSuccess()) {
        } else {
            if (status.isCanceled()) {
            } else if (status.isInterrupted()) {
            } else {
            }
        }
    }

    /**
     * Returns the last fix kept by onLocationChanged, or (0, 0) before the first one.
     */
    public static LatLng getNowLocation() {
        return new LatLng(preLat, preLon);
    }
}
