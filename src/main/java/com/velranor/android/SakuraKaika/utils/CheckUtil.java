/*
 * Runs device checks and reports results through callbacks: whether Google Play services can be
 * used, whether the location settings allow the app's high-accuracy location request, and whether
 * the saved geofence radius turns geofence notifications on. The Play services check is an
 * instance method that reports through callbacks set beforehand with setCallbacks. The other two
 * checks are static; the location check answers asynchronously through a listener.
 */
package com.velranor.android.SakuraKaika.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velranor.android.SakuraKaika.AppApplication;

public class CheckUtil {
    public static final int RESULT_OK = 1;
    public static final int RESULT_NG = 2;
    /**
     * Optional; every call to it is guarded by a null check, so a check run with no callbacks set
     * finishes silently.
     */
    private CheckUtilCallbacks mCallbacks;


    public void setCallbacks(CheckUtilCallbacks mCallbacks) {
        this.mCallbacks = mCallbacks;

    }

    public interface CheckUtilCallbacks {
        //成功
        void sucsess();
        //警告
        void warning();
        //失敗
        void failed();
    }
    /**
     * When services are available, sucsess() is called at once. When the error can be resolved by
     * the user, a dialog is shown and failed() is called only if it is cancelled. If the user
     * follows the resolution, nothing is called from here. When the error can't be resolved,
     * failed() is called directly.
     */
    public void isGooglePlayServiceAvailable( Activity activity, final Context context) {
        // Google Play Services の利用可能状況を確認
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        // 利用可能な場合
        if (resultCode == ConnectionResult.SUCCESS) {
            if (mCallbacks!=null) {
                mCallbacks.sucsess();
            }
            return;
        }
        // 利用不可能な場合
        if (availability.isUserResolvableError(resultCode)) {
            // リカバリ可能なエラーの場合、エラーダイアログを表示する
            Dialog dialog = availability.getErrorDialog(
                    activity, resultCode, AppConfig.RESULT_CODE_GOOGLEPLAYSERVICE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mCallbacks != null) {
                                mCallbacks.failed();
                            }
                        }
                    }
            );
            dialog.show();
            return;
        }
        // リカバリ不可能なエラーの場合
        if (mCallbacks!=null) {
            mCallbacks.failed();
        }
    }

    public interface CheckLocationListener{
        void result(Boolean result);
    }


    /**
     * Calls the listener once with true if the settings satisfy AppConfig.getAppLocationRequest,
     * or false if the settings task fails. The listener is called without a null check.
     */
    public static void isLocationEnabled(Context context, final CheckLocationListener listener) {
        //ロケーション活性化リクエスト用に設定内容を構築
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(AppConfig.getAppLocationRequest());
        //ロケーション活性化リクエストを実行
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(context).checkLocationSettings(builder.build());
        //ロケーション活性化リクエスト成功時の処理を行う
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                listener.result(true);
            }
        });
        //ロケーション活性化リクエスト失敗時の処理を行う
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.result(false);
            }
        });
    }

    /**
     * With nothing saved the default "1000" gives true, and a saved "0" gives false. A non-numeric
     * value makes parseInt throw NumberFormatException.
     */
    public static boolean canGeofenceNotification(){
       String radius = AppApplication.instance.getPrefString(AppConfig.RADIUS_KEY, AppConfig.RADIUS_1000);
       return Integer.parseInt(radius)>0;
    }

}
