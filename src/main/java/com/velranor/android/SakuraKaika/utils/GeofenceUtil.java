/*
 * Builds Geofence objects and registers or removes them with the Play services geofencing client.
 * createMyLocationGeofence makes an exit fence around the saved position and createGeofence makes
 * an enter fence around a given point. setGeofence registers either one with a broadcast
 * PendingIntent aimed at GeofenceIntentReceiver and reports the outcome through
 * AddGeofenceListener. Failures that happen before or during registration end in a listener false,
 * a callback failure, or a call to requestGeofenceUpdate on the application, depending on the
 * path.
 */
package com.velranor.android.SakuraKaika.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.receivers.GeofenceIntentReceiver;

import java.util.ArrayList;
import java.util.List;

public class GeofenceUtil {
    /**
     * The fence is centred on the saved position, not on latLng. Its radius is the distance
     * between the two minus the radius setting, floored at 1000 m. Example: 5000 m with setting
     * 1000 gives 4000; 1500 m with setting 3000 gives 1000.
     */
    public static Geofence createMyLocationGeofence
            (@NonNull LatLng latLng,  AppApplication applicationContext) {
        // A missing latitude or longitude triggers a geofence update and returns null, so callers
        // must handle a null fence.
        String savedLat = applicationContext.getPrefString(AppConfig.PREF_LATITUDE, null);
        String savedLng = applicationContext.getPrefString(AppConfig.PREF_LONGITUDE, null);
        if(savedLat == null || savedLng==null){
            applicationContext.requestGeofenceUpdate();
            return null;
        }
        // The saved strings must parse as doubles; malformed values throw NumberFormatException.
        double lat = Double.parseDouble(savedLat);
        double lng = Double.parseDouble(savedLng);
        // Distance in metres between the given point and the saved position; it becomes the
        // starting value for the radius.
        float radius = (float) Coords.calcDistHubeny(
                latLng.latitude, latLng.longitude, lat, lng );
        int settingRadius = Integer.parseInt(applicationContext.getPrefString(AppConfig.RADIUS_KEY, AppConfig.RADIUS_1000));
        radius = radius-settingRadius;
        if (radius<1000) {
            radius = 1000;
        }
        // Float concatenation stores text such as "4000.0" under "setradius".
        applicationContext.setPrefString("setradius", "" + radius);

        // The request id is always "0", so registering a new fence of this kind replaces the
        // previous one with the same id.
        return new Geofence.Builder()
                // ID が必要
                .setRequestId("0")
                // 出たことだけを検知
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                // 円形の領域
                .setCircularRegion(
                        // 緯度・経度で指定
                        lat,
                        lng,
                        // 半径
                        radius
                )
                // 検知スタートまでの余裕
                .setLoiteringDelay(0)
                // 無限に有効
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }



    /**
     * ジオフェンス指定
     * @param radius 半径（メートル）
     */
    public static Geofence createGeofence(LatLng latLng, int radius, String requestId){

        // The caller chooses the id; reusing an id replaces the fence already registered under it.
        return new Geofence.Builder()
                // ID が必要
                .setRequestId(requestId)
                // 入ったことだけを検知
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                // 円形の領域
                .setCircularRegion(
                        // 緯度・経度で指定
                        latLng.latitude,
                        latLng.longitude,
                        // 半径
                        radius
                )
                // 検知スタートまでの余裕
                .setLoiteringDelay(3000)
                // 無限に有効
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every call shares one PendingIntent to
     * GeofenceIntentReceiver. FLAG_MUTABLE lets the location service add the transition data when
     * it fires.
     */
    public static void setGeofence( Context context, Geofence geofence, AddGeofenceListener listener){
        Context applicationContext = context.getApplicationContext();
        // Intent
        Intent intent = new Intent(applicationContext, GeofenceIntentReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        try {
            int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

            // Without fine location permission nothing is registered and the listener gets false
            // straight away.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                listener.onResult(false);
                return;
            }



            //メソッドの引数：リクエストするジオフェンスを含むGeofencingRequest
            //			 :ジオフェンスに出入りする際にトリガーされるPendingIntent

            //指定したジオフェンスの監視を開始する。

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(applicationContext);
            GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    // 登録時点で領域の内側・外側にいればすぐトリガー
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                    .addGeofence(geofence)
                    .build();
            geofencingClient.
                    addGeofences(geofencingRequest, pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            listener.onResult(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            listener.onResult(false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            ((AppApplication)context.getApplicationContext()).requestGeofenceUpdate();
        }
    }

    /**
     * A null or empty id returns without calling the callback. An exception thrown while starting
     * the removal is only printed, so the callback is not called in that case either.
     */
    public static void removeGeofence(Context context, String id, AppApplication.ResultCallback<Void> callback){
        if(TextUtils.isEmpty(id)) return;
        List<String> ids = new ArrayList<>();
        ids.add(id);
        try {
            LocationServices.getGeofencingClient(context).
                    removeGeofences(ids).
                    addOnSuccessListener(callback::onSuccess).
                    addOnFailureListener(callback::onFailure);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }






    /**
     * Gets true only when addGeofences succeeds; false covers a missing permission and a failed
     * task.
     */
    public interface AddGeofenceListener{
        void onResult(Boolean result);
    }
}
