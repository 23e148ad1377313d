/*
 * Wraps the platform permission checks and request dialogs for fine, coarse and background
 * location. The is* methods compare the current grant state with PERMISSION_DENIED or
 * PERMISSION_GRANTED. The request* methods start the system dialog from an Activity, and the
 * answer comes back to that Activity's permission result callback under REQUEST_CHECK_LOCATION.
 */
package com.velranor.android.SakuraKaika.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class LocationPermissionUtil {
    /**
     * Both request methods send this same code, so a result handler has to look at the returned
     * permission names to tell a foreground request from a background one.
     */
    static int REQUEST_CHECK_LOCATION = 1230;   // 許可を求める値を任意で設定

    private static int checkFineLocation(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static int checkCoarseLocation(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static int checkBackLocation(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /*---------------------------*/
    //    位置情報許可拒否系の情報取得
    /*---------------------------*/
    // 位置情報が拒否されているかチェックする
    public static Boolean isDeniedLocation(Context context) {
        return checkFineLocation(context) == PackageManager.PERMISSION_DENIED ? true : false;
    }

    // バックグラウンドでの位置情報が拒否されているかチェックする
    public static Boolean isDeniedBackLocation(Context context) {
        return checkBackLocation(context) == PackageManager.PERMISSION_DENIED ? true : false;
    }

    /*---------------------------*/
    //    位置情報許可系の情報取得
    /*---------------------------*/
    // 位置情報が許可されているかチェックする
    public static Boolean isPermittedFineLocation(Context context) {
        return checkFineLocation(context) == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    // 位置情報が許可されているかチェックする
    public static Boolean isPermittedLocation(Context context) {
        // Checks only the fine permission, the same test as isPermittedFineLocation, so an app
        // holding just coarse location gets false here.
        return checkFineLocation(context) == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    // 位置情報(おおまか)が許可されているかチェックする
    public static Boolean isPermittedCoarseLocation(Context context) {
        return checkCoarseLocation(context) == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    // バックグラウンドでの位置情報が許可されているかチェックする
    public static Boolean isPermittedBackLocation(Context context) {
        int s_granted = checkFineLocation(context);
        int b_granted = checkBackLocation(context);
        // Background use counts as permitted only when fine and background are both granted; for
        // example, fine granted with background denied gives false.
        return s_granted == PackageManager.PERMISSION_GRANTED && b_granted == PackageManager.PERMISSION_GRANTED ? true : false;
    }


    public static Boolean isShowRequestBackLocation(Activity activity){
        // True when the platform advises showing an explanation before asking for background
        // location again, typically after an earlier denial.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    // 位置情報が許可されていない場合は、ダイアログによる位置情報許可依頼を出す
    public static void requestLocationPermissionFromSetting(Activity activity) {
        // Asks only for fine location through the runtime permission dialog, and the result
        // arrives later in the Activity's callback.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CHECK_LOCATION);
    }

    // バックグラウンドでの位置情報が許可されていない場合は、ダイアログによる位置情報許可依頼を出す
    public static void requestBackLocationPermissionFromSetting(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CHECK_LOCATION);
    }

}
