/*
 * Application singleton that keeps shared preference helpers, usage analytics and the geofence
 * pipeline for the whole process. The geofence path runs from a stored or fetched spot list,
 * through a background sort by distance from the saved position, to an AsyncTask that registers up
 * to 99 spot fences plus one reference fence. It records their ids in MARKER_AND_GEOFENCE_STRING
 * so removeAllGeofence can drop them later. requestGeofenceUpdate throttles re-runs and, once
 * location and a JP country code are confirmed, schedules a periodic worker. Several API calls
 * bind APIRequestService, make one request and unbind from inside the result callback.
 */
package com.velranor.android.SakuraKaika;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity;
import com.velranor.android.SakuraKaika.activitys.MyDialogActivity;
import com.velranor.android.SakuraKaika.activitys.WebViewActivity;
import com.velranor.android.SakuraKaika.db.NewsLookSaveDB;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.services.APIRequestService;
import com.velranor.android.SakuraKaika.services.MessageReceivingService;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.CheckUtil;
import com.velranor.android.SakuraKaika.utils.Coords;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.GeofenceUtil;
import com.velranor.android.SakuraKaika.utils.JSONArrayComparator;
import com.velranor.android.SakuraKaika.utils.NoticeUtils;
import com.velranor.android.SakuraKaika.utils.ReviewRequestManager;
import com.velranor.android.SakuraKaika.utils.URLUtils;
import com.velranor.android.SakuraKaika.workers.GeofenceLocationWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppApplication extends MultiDexApplication {

    /**
     * Assigned first in onCreate, so other code can reach the process-wide instance; it stays null
     * until the framework creates the application.
     */
    public static AppApplication instance;
    public final ReviewRequestManager reviewRequestManager = new ReviewRequestManager();
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Formats days as yyyyMMdd so they parse to eight-digit integers whose numeric order is date
     * order; setGeofenceDetection compares detection days this way.
     */
    final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Activity handed to startMessageReceivingService; showDialog and showOutOfServiceAlert draw
     * their UI on it, so it has to be set before either can show anything.
     */
    private Activity sendActivity;
    /**
     * Filled only when setGeofenceDetection returns kDetectionInnerDate, with the next allowed
     * detection day in Japanese date style; other outcomes leave the previous value as it was.
     */
    public String nextCatchDate = "";
    /**
     * Set to true by the transition timer after MAX_ACTIVITY_TRANSITION_TIME_MS and reset to false
     * by stopActivityTransitionTimer.
     */
    public boolean wasInBackground;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 3000;
    public boolean isJsonNull = false;
    /**
     * Service captured through startAPIRequestService's own connection; null until that binding's
     * onServiceConnected has run.
     */
    private APIRequestService mApiService;
    /**
     * Connection from the most recent getApiRequestService call; unbindApiRequestService unbinds
     * only this one.
     */
    private ServiceConnection mApiServiceConnection;
    private ServiceConnection mStartApiServiceConnection;
    /**
     * Receiver for getApiRequestService; cleared by unbindApiRequestService so a connection that
     * completes later only logs instead of calling back.
     */
    private AppCallBack mCallback;
    /**
     * elapsedRealtime at the last process onStart; onStop subtracts it to get the foreground span,
     * and this clock keeps counting through sleep and ignores wall-clock changes.
     */
    private long foregroundStartTime = 0L;


    public boolean mStartupNoLocationFlag = false;
    public boolean mFirstStartupFlag = false;

    /**
     * Prepends a block to DEBUG_LOG so the newest entry comes first: a timestamp line, one line
     * per argument, then a blank line before the older text. Calling with no arguments still adds
     * the timestamp block.
     */
    public void saveDebugLog(String... logArray) {
        String debugLogString = getPrefString("DEBUG_LOG", "");
        String debugLog = new SimpleDateFormat("yyyy年MM月dd日HH時mm分ss秒", Locale.getDefault()).format(Calendar.getInstance().getTime()) + "\n";
        for (int i = 0; i < logArray.length; i++) {
            debugLog += logArray[i] + "\n";
        }
        setPrefString("DEBUG_LOG", debugLog + "\n" + debugLogString);
    }


    public Activity getSendActivity(){
        return this.sendActivity;
    }

    //一定時間後にバックグラウンドへ移ったとみなす
    public void startActivityTransitionTimer() {
        // Each call creates a fresh Timer and task, replacing the references kept from the
        // previous call.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                AppApplication.this.wasInBackground = true;
            }
        };

        // If stopActivityTransitionTimer runs within 3000 ms the task is cancelled and
        // wasInBackground stays false; otherwise the timer thread sets it to true, e.g. a stop
        // after 5 seconds finds it already true and resets it.
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels only the most recently scheduled task and timer, then clears the background flag
     * whatever its state; when start was never called both null checks skip and only the flag is
     * reset.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    //デバッグ用の通知（何もしない）
    private void sendNotification(Context context, String title, String message, int requestCode) {
    }


    /**
     * Runs once per process. The analytics instance is created before the lifecycle observer is
     * registered because the observer's onStart sends tracking events through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // FirebaseAnalytics初期化
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // 通知チャンネル作成
        NoticeUtils.createNotificationChannel(this);
        // オンタイムバックグラウンドで通知を利用
        startGeofenceLocationService();
        // The process lifecycle reports onStart when the first activity becomes visible and
        // onStop, after a short delay, when the last one stops, so each start/stop pair measures
        // one stretch of app-wide foreground time.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                // フォアグラウンド開始時刻を記録
                foregroundStartTime = SystemClock.elapsedRealtime();

                // 当日の初回起動か確認
                if (isFirstLaunchToday()) {
                    // Reached once per calendar day. checkWeeklyReset has to run here, before
                    // updateLastLaunchDate, because it reads the previous launch day from
                    // pref_launch_date to detect a week change.
                    Bundle bdl = new Bundle();
                    bdl.putString("launch_day", "1");
                    sendTracking("launch_day", bdl);
                    checkWeeklyReset();
                }
                // 更新日を記録
                updateLastLaunchDate();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                // 起動終了時刻
                long endTimeTerminationTime = SystemClock.elapsedRealtime();
                // e.g. onStart at 10,000 ms and onStop at 70,000 ms of elapsed realtime add 60,000
                // ms to the stored total.
                long durationMillis = endTimeTerminationTime - foregroundStartTime;
                // 計測結果をもとに累積起動時間を保存
                saveForegroundDuration(durationMillis);
            }
        });
    }

    // 累積起動時間を保存
    private void saveForegroundDuration(long millisecond) {
        // Adds this span to the running total in pref_launch_duration, starting from 0 when
        // nothing is stored; checkWeeklyReset later reads and zeroes the same key. apply writes
        // asynchronously.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        long key = millisecond + prefs.getLong("pref_launch_duration", 0);
        prefs.edit().putLong("pref_launch_duration", key).apply();
        Log.d("AppUsage", "累積フォアグラウンド時間(ms): " + key);
    }

    // 過去の累積時間を取得
    private long getTotalForegroundTime() {
        // Returns the same running total in milliseconds, 0 when none has been saved.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        return prefs.getLong("pref_launch_duration", 0);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    //MessageReceivingServiceを呼び出す
    public void startMessageReceivingService(Activity activity){
        // Stores the activity used later by showDialog and showOutOfServiceAlert, then starts
        // MessageReceivingService with requestTokenFlag set to true.
        sendActivity = activity;
        Intent intent = new Intent(this,MessageReceivingService.class);
        intent.putExtra("requestTokenFlag",true);
        startService(intent);
    }


    /**
     * Binds once: while either the service or the pending connection exists, later calls skip
     * binding. Because bindService completes asynchronously, the call that starts the binding
     * returns null, and callers receive a service only after onServiceConnected has stored it.
     */
    public APIRequestService startAPIRequestService() {
        // Only the first call binds; the connection is kept and later calls wait for it.
        if (mApiService == null && mStartApiServiceConnection == null) {
            mStartApiServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    //サービスを取得
                    APIRequestService.LocalBinder binder = (APIRequestService.LocalBinder) service;
                    // The binder is cast to APIRequestService.LocalBinder, so this relies on the
                    // service running in this process.
                    mApiService = binder.getBindService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };

            Intent intent = new Intent(this, APIRequestService.class);

            // コンテキストにサービスを紐づけ(サービスにコンテキストを紐づけ)

            bindService(intent, mStartApiServiceConnection, Context.BIND_AUTO_CREATE);

        }
        return mApiService;
    }

    /**
     * Each call binds a new connection and overwrites both the callback and the stored connection;
     * the service reaches the callback asynchronously in onServiceConnected, and only if
     * unbindApiRequestService has not cleared the callback meanwhile.
     */
    public void getApiRequestService(AppCallBack callback) {
        DLog.e("appapplication","getApiRequestService");
        this.mCallback = callback;
        mApiServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                DLog.e("onServiceDisconnected","onServiceDisconnected");
            }

            @Override
            public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                //バインドされたときに呼ばれる
                DLog.e("onServiceConnected","onServiceConnected");
                //サービスを取得
                APIRequestService.LocalBinder binder = (APIRequestService.LocalBinder) arg1;
                // Null when unbindApiRequestService ran before the binding completed; then the
                // event is only logged.
                if(mCallback != null){
                    mCallback.startService(binder.getBindService());
                }else{
                    DLog.e("callback","callbackなし");
                }

        }
        };
        Intent intent = new Intent(this, APIRequestService.class);
        // コンテキストにサービスを紐づけ(サービスにコンテキストを紐づけ)
        bindService(intent, mApiServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindApiRequestService(){
        // Clearing the callback first means a connection that finishes after this call reports
        // nothing; only the connection stored by the latest getApiRequestService call is unbound.
        mCallback = null;
        if(mApiServiceConnection != null){
            unbindService(mApiServiceConnection);
        }
    }


    /**
     * Returns false when the connectivity service is unavailable, there is no active network, or
     * any exception is thrown; otherwise it reports whether the active network is connected.
     */
    public boolean isNetworkConnectionNow() {
        boolean isconnected = false;
        try {
            ConnectivityManager connectivitymanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivitymanager != null && connectivitymanager.getActiveNetworkInfo() != null) {
                isconnected = connectivitymanager.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception e) {
            isconnected = false;
        }
        return isconnected;
    }

    /**
     * A null value removes the key. commit writes synchronously, so the value is on disk when this
     * returns, unlike the apply calls used for usage tracking.
     */
    public void setPrefInteger(String key, Integer value) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
        editor.commit();
    }
    // 当日の初回起動か判定
    private boolean isFirstLaunchToday() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        // Compares today's yyyy-MM-dd string with the last launch day; an absent key reads as
        // empty and so counts as a first launch.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String last = prefs.getString("pref_launch_date", "");
        return !today.equals(last);
    }

    // 最終起動日を更新
    private void updateLastLaunchDate() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        // Uses the same yyyy-MM-dd pattern that isFirstLaunchToday and checkWeeklyReset parse.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        prefs.edit().putString("pref_launch_date", today).apply();
    }

    // 週をまたぐ起動かを確認して、累積時間を送信&初期化
    public void checkWeeklyReset() {
        // Reads the previous launch day; an empty or unparsable value leaves year and week at -1,
        // which never match the current week, so the total is sent and reset.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        String lastDate = prefs.getString("pref_launch_date", "");

        int lastYear = -1, lastWeek = -1;

        if (!lastDate.isEmpty()) {
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(lastDate);
                Calendar cal = Calendar.getInstance();
                if (date == null) throw new Exception();
                cal.setTime(date);
                // getWeekYear is paired with WEEK_OF_YEAR so days near New Year that belong to
                // week 1 of the next year compare as the same week; any difference in either
                // value, including a clock set backwards, counts as a new week.
                lastYear = cal.getWeekYear();
                lastWeek = cal.get(Calendar.WEEK_OF_YEAR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 今の週と比較
        Calendar now = Calendar.getInstance();
        int currentYear = now.getWeekYear();
        int currentWeek = now.get(Calendar.WEEK_OF_YEAR);

        // 週が変わったらリセットと送信
        if (lastYear != currentYear || lastWeek != currentWeek) {
            // 累積時間を送信
            float millisecond = prefs.getLong("pref_launch_duration", 0);
            // e.g. a stored total of 5,430,000 ms gives 5,430 s and 90.5 minutes, floored to "90".
            float second = millisecond / 1000F;
            float minute = second / 60F;
            String minutes = "" + (int)Math.floor(minute);

            // 累積時間を初期化
            prefs.edit().putLong("pref_launch_duration", 0).apply();

            // 送信
            Bundle bdl = new Bundle();
            // The total was zeroed just before this event is built, so the next week's count
            // starts from the following onStop.
            bdl.putString("minutes", minutes);
            sendTracking("usage_last_week", bdl);
        }
    }

    /**
     * Returns defaultValue when the key is absent from the shared preferences file.
     */
    public Integer getPrefInteger(String key, Integer defaultValue) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Same rules as setPrefInteger: null removes the key and commit writes synchronously;
     * removeAllGeofence uses the null case to clear the registered id list.
     */
    public void setPrefString(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    public String getPrefString(String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public String getMySpotIds() {
        // The point database is opened for this call and closed in finally even when the query
        // throws.
        PointSaveDB pointSaveDB = new PointSaveDB(this, PointSaveDB.WRITE);
        try {
            ArrayList<HashMap<String, String>> list = pointSaveDB.getMySpotList();
            if (list != null && list.size() > 0) {
                String[] spotIds = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    spotIds[i] = list.get(i).get("point_id");
                }
                // Joins the point_id of each saved spot with commas, e.g. ids 3 and 7 give "3,7";
                // a null or empty list returns "".
                return TextUtils.join(",", spotIds);
            }
        } finally {
            pointSaveDB.close();
        }
        return "";
    }

    public String setQueryParameter(String url, String queryName, String queryValue) {
        // Any null argument yields "" rather than a URL. The value is form-encoded as UTF-8 while
        // the name is appended as it is.
        if (url == null || queryName == null || queryValue == null) return "";
        try {
            queryValue = URLEncoder.encode(queryValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A '?' anywhere in the URL selects '&', e.g. ("a", "q", "x y") gives "a?q=x+y" and a
        // following call with "p" and "1" gives "a?q=x+y&p=1".
        boolean isExist = (url.indexOf("?") > -1) ? true : false;
        if (isExist) {
            url += "&" + queryName + "=" + queryValue;
        } else {
            url += "?" + queryName + "=" + queryValue;
        }
        return url;
    }


    //ジオフェンスによる今の状態の設定
    public AppConfig.DetectionType setGeofenceDetection(String spotId,String stage,JSONObject jsonObject) {
        // Decides how to treat a geofence hit at spotId from the stored row and the stage reported
        // now, then writes the row back. No stored row with a nonzero stage gives kDetectionFirst;
        // stage "0" gives kDetectionStageZero; a stage change or a day on or after the next
        // detection day gives kDetectionLater; a repeat hit before that day gives
        // kDetectionInnerDate.
        PointSaveDB pointSaveDB = new PointSaveDB(this, PointSaveDB.WRITE);
        try {
            Calendar cal = Calendar.getInstance();
            // Today as a yyyyMMdd integer; when the row has a save timestamp this is replaced by
            // the computed next detection day.
            int nowDateInt = Integer.parseInt(dateformat.format(cal.getTime()));
            ArrayList<HashMap<String, String>> savedSpotList = pointSaveDB.getSpotList(spotId, null, null);
            String json = null;
            String geoCatchDay = null;
            // geo_catch_day stays null when the JSON lacks it, and json stays null when no object
            // is passed; both are still written into the updates below.
            if (jsonObject != null) {
                json = jsonObject.toString();
                try {
                    geoCatchDay = jsonObject.getString("geo_catch_day");
                } catch (JSONException e) {
                }
            }

            // A new spot is inserted from the JSON with today's yyyyMMdd as its timestamp; if
            // spot_id, name, address_pref or stage is missing nothing is inserted. With stage "0"
            // the flow continues to the stage-zero update instead of returning.
            if (savedSpotList == null || savedSpotList.size() <= 0) {
                if (jsonObject != null) {
                    try {

                        String spotIdAction = jsonObject.getString("spot_id");
                        String spotName = jsonObject.getString("name");
                        String address = jsonObject.getString("address_pref");
                        String spotStage = jsonObject.getString("stage");
                        String timeStamp = nowDateInt + "";
                        pointSaveDB.insertPointSave(spotIdAction, spotName, address, geoCatchDay, spotStage, json, timeStamp);
                    } catch (JSONException e) {
                        //登録処理無し
                    }
                }
                if (!stage.equalsIgnoreCase("0") ) {
                    return AppConfig.DetectionType.kDetectionFirst;
                }
            }
            //stage0の場合
            if (stage.equalsIgnoreCase("0")) {
                // Stage "0" refreshes the row's day to today and ends here, whatever was stored.
                pointSaveDB.updatePointSave(spotId, null, null, null, null, null, null, nowDateInt+"", geoCatchDay,stage,json);
                return AppConfig.DetectionType.kDetectionStageZero;
            }

            // Reaching this line means the list has at least one row, because the empty-list case
            // returned above for every nonzero stage; only the first row is used.
            HashMap<String, String> nowHashMap = savedSpotList.get(0);
            String timeStampString = nowHashMap.get("geo_save_datetime");
            DLog.e("timeStampString", timeStampString);
            // geo_save_datetime is parsed as epoch milliseconds and geo_next_datetime as a count
            // of days to add, e.g. a save instant plus "3" makes the third day after it the
            // detection day.
            if (timeStampString != null) {
                cal.setTime(new Date(Long.parseLong(timeStampString)));
                String nextTimeStampString = nowHashMap.get("geo_next_datetime");
                DLog.e("nextTimeStampString",nextTimeStampString);
                if (nextTimeStampString != null && nextTimeStampString.length() > 0) {
                    DLog.e("GeoNextDateTime_INT",nextTimeStampString);
                    cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(nextTimeStampString));
                    //次回検知日を再計算
                    nowDateInt = Integer.parseInt(dateformat.format(cal.getTime()));
                }

                int nowDateInt2 = Integer.parseInt(dateformat.format(new Date()));
                String nowStage = nowHashMap.get("stage");

                int detectionDateInt = nowDateInt;
                //すでに来たことがある
                if (nowStage != null && !nowStage.equalsIgnoreCase(stage)) {
                    // A stored stage that differs from the reported one counts as a new visit at
                    // once, regardless of the day gap, and stores today.
                    String afterDateStr = "" + nowDateInt2;
                    pointSaveDB.updatePointSave(spotId, null, null, null, null, null, null, afterDateStr,geoCatchDay,stage,json);
                    return AppConfig.DetectionType.kDetectionLater;
                }
                DLog.e("比較","nowDateInt " + nowDateInt2 + " >= detectionDateInt " + detectionDateInt);
                // Both sides are yyyyMMdd integers: with the detection day three days after the
                // save, hits on the first and second days return kDetectionInnerDate and hits from
                // the third day on return kDetectionLater.
                if (nowDateInt2 >= detectionDateInt) {
                    String afterDateStr = "" + nowDateInt2;
                    pointSaveDB.updatePointSave(spotId, null, null, null, null, null, null, afterDateStr,geoCatchDay,stage,json);
                    return AppConfig.DetectionType.kDetectionLater;
                }else{
                    // Only this branch sets nextCatchDate, formatted from the computed detection
                    // day.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                    nextCatchDate = format.format(cal.getTime());
                    return AppConfig.DetectionType.kDetectionInnerDate;
                }
            }
            // A row without a save timestamp is treated as a first hit and stamped with today.
            String timeStampValue = nowDateInt + "";
            pointSaveDB.updatePointSave(spotId, null, null, null, null, null, null, timeStampValue,geoCatchDay, stage, json);
            return AppConfig.DetectionType.kDetectionFirst;

        } finally {
            // The database is closed on every return path, including the early returns above.
            pointSaveDB.close();
        }
    }

    public String getGeofenceTitle(String spotID){
        // Scans result_list of the cached spot_list JSON; if several entries share the id the last
        // one's name wins, and no match, no cache or bad JSON all return "".
        String savedStringData = getPrefString("spot_list", null);
        String spotName = "";
        if(savedStringData != null && savedStringData.length() > 0){
            try {
                JSONObject jsonObject = new JSONObject(savedStringData);
                JSONArray jsonArray = jsonObject.getJSONArray("result_list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject spotJsonObject = jsonArray.getJSONObject(i);
                    String id = spotJsonObject.getString("spot_id");
                    if (id.equals(spotID)){
                        spotName = spotJsonObject.getString("name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return spotName;
    }

    /**
     * Hands the bound APIRequestService to a caller of getApiRequestService.
     */
    public interface AppCallBack {
        public void startService(Service service);
    }

    //Geofence削除
    public synchronized void removeAllGeofence(){
        // Synchronized with reloadSpotListGeofence and setGeofences on this object, so these don't
        // interleave.
        DLog.e("removeAllGeofence","removeAllGeofence");
        // Reads the comma-joined ids saved by AsyncGeofenceSet, e.g. "0,12,15," splits into "0",
        // "12" and "15" because split drops the trailing empty piece.
        String requestString = getPrefString("MARKER_AND_GEOFENCE_STRING","");
        DLog.e("registGeofenceId","= " + requestString);
        if(requestString.length() > 0){
            String[] itemStrings = requestString.split(",");
            for (int i = 0; i < itemStrings.length; i++) {
                // Removal outcomes are ignored; the id list is cleared below whether or not each
                // removal succeeded.
                GeofenceUtil.removeGeofence(AppApplication.this, itemStrings[i], new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void response) {

                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });
            }
        }
        // Passing null deletes the key, so a second call reads "" and removes nothing.
        setPrefString("MARKER_AND_GEOFENCE_STRING",null);
    }

    //現在地からの距離順にソート
    public ArrayList<JSONObject> sortGeofenceLocation(JSONArray jsonArray){
        // Returns null for a null array and skips entries that are not objects. Sorting uses
        // JSONArrayComparator around pref_lat and pref_lng; if either is missing, the list keeps
        // server order.
        DLog.e(this.getClass().getName(),"sortGeofenceLocation START");
        if(jsonArray == null)return null;
        String latitudeString = getPrefString("pref_lat", null);
        String longitudeString = getPrefString("pref_lng", null);
        ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObjects.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (latitudeString != null && longitudeString != null) {
            Collections.sort(jsonObjects, new JSONArrayComparator(Double.valueOf(latitudeString),Double.valueOf(longitudeString)));
        }

        DLog.e(this.getClass().getName(),"sortGeofenceLocation END");
        return jsonObjects;
    }

    //ソートしてからGeofenceをセット（nullの時はrequestGeofenceUpdateを呼ぶ）
    public void sortGeofence(final JSONArray jsonArray){
        if(jsonArray != null){
            // Sorting runs on a background thread, and setGeofences runs back on the main thread
            // in onPostExecute, where AsyncGeofenceSet is then started.
            new AsyncTask<JSONArray, Void, ArrayList<JSONObject>>() {
                @Override
                protected ArrayList<JSONObject> doInBackground(JSONArray... params) {
                    return sortGeofenceLocation(params[0]);
                }

                @Override
                protected void onPostExecute(ArrayList<JSONObject> jsonObjects) {
                    setGeofences(jsonObjects);
                }
            }.execute(jsonArray);
        }else {
            // A null array skips sorting and goes straight to the throttled requestGeofenceUpdate.
            AppApplication.this.requestGeofenceUpdate();
        }
    }

    //ローカルにあるspotListをリロードする。
    public synchronized void reloadSpotListGeofence(){
        // Prefers the cached spot_list; an absent cache, bad JSON or a missing result_list falls
        // through to fetching the list from the server.
        String savedStringData = getPrefString("spot_list", null);
        if(savedStringData != null){
            try {
                JSONObject jsonObject = new JSONObject(savedStringData);
                if(jsonObject != null){
                    JSONArray jsonArray = jsonObject.getJSONArray("result_list");
                    if(jsonArray != null){
                        sortGeofence(jsonArray);
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The fetch starts from a new thread; bindService is asynchronous, and the connection
        // callbacks arrive on the main thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ServiceConnection apiServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                        DLog.e("onServiceDisconnected","onServiceDisconnected");
                    }

                    @Override
                    public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                        // Each callback unbinds the connection it came through.
                        final ServiceConnection connection = this;
                        //バインドされたときに呼ばれる
                        DLog.e("onServiceConnected","onServiceConnected");
                        //サービスを取得
                        APIRequestService.LocalBinder binder = (APIRequestService.LocalBinder) arg1;
                        // Requests the spot list with count argument "100"; success sorts and
                        // registers the returned array, and every other outcome falls back to
                        // requestGeofenceUpdate.
                        binder.getBindService().requestSpotList(null, false, "100", new APIRequestService.APICallBack() {
                            @Override
                            public void requestSuccsess(int result, JSONArray jsonArray, String message) {
                                try{
                                    // Unbinding may throw if the connection is already gone; that
                                    // is swallowed so the result is still handled.
                                    unbindService(connection);
                                }catch(Exception e){}

                                DLog.e("code","" + result);
                                DLog.e("message",message);
                                sortGeofence(jsonArray);
                            }

                            @Override
                            public void requestMaintenance(int result, JSONArray jsonArray, String message) {
                                try{
                                    unbindService(connection);
                                }catch(Exception e){}
                                requestGeofenceUpdate();
                            }

                            @Override
                            public void requestOutOfService(int result, JSONObject jsonArray, String message) {
                                try{
                                    unbindService(connection);
                                }catch(Exception e){}
                                requestGeofenceUpdate();
                            }

                            @Override
                            public void requestFaild(int result, JSONArray jsonArray, String message) {
                                try{
                                    unbindService(connection);
                                }catch(Exception e){}
                                requestGeofenceUpdate();
                            }

                            @Override
                            public void requestAbnormalTermination(int result, JSONArray jsonArray, String message) {
                                try{
                                    unbindService(connection);
                                }catch(Exception e){}
                                requestGeofenceUpdate();
                            }
                        });

                    }
                };
                Intent intent = new Intent(AppApplication.this, APIRequestService.class);
                // コンテキストにサービスを紐づけ(サービスにコンテキストを紐づけ)
                bindService(intent, apiServiceConnection, Context.BIND_AUTO_CREATE);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    //spot_listが未保存ならサーバーから取得する
    public void firstSaveGetSpotList(){
        // Does nothing offline or when spot_list is already cached, so it only acts before the
        // first list has been stored.
        if(!isNetworkConnectionNow())return;
        String savedStringData = getPrefString("spot_list", null);
        if(savedStringData != null){
            return;
        }
        ServiceConnection apiServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Each callback unbinds the connection it came through.
                final ServiceConnection connection = this;
                //サービスを取得
                APIRequestService.LocalBinder binder = (APIRequestService.LocalBinder) service;
                // Only success goes on to requestGeofenceUpdate; the array is not used here, and
                // the other outcomes just unbind.
                binder.getBindService().requestSpotList(null, true, new APIRequestService.APICallBack() {
                    @Override
                    public void requestSuccsess(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                        DLog.e(this.getClass().getName(),"requestSuccess");
                        requestGeofenceUpdate();
                    }

                    @Override
                    public void requestMaintenance(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }

                    @Override
                    public void requestOutOfService(int result, JSONObject jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }

                    @Override
                    public void requestFaild(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }

                    @Override
                    public void requestAbnormalTermination(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        Intent intent = new Intent(AppApplication.this, APIRequestService.class);
        // コンテキストにサービスを紐づけ(サービスにコンテキストを紐づけ)
        bindService(intent, apiServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Builds fences on a background thread and passes each Geofence through publishProgress to
     * onProgressUpdate, which registers it on the main thread. Returns false on failure or
     * cancellation and true otherwise; onPostExecute ignores the result.
     */
    class AsyncGeofenceSet extends AsyncTask<ArrayList<JSONObject>, Geofence, Boolean>{

        public AsyncGeofenceSet(){

        }
        @Override
        protected Boolean doInBackground(ArrayList<JSONObject>... params) {
            // A null or empty list does nothing and returns true unless the task was cancelled.
            if(params != null && params.length > 0){
                ArrayList<JSONObject> jsonObjectArrayList = params[0];
                if(jsonObjectArrayList != null && jsonObjectArrayList.size() > 0){
                    // The previously recorded fences are removed first, so the old set is dropped
                    // even when building the new one fails.
                    removeAllGeofence();
                    String latitudeString = getPrefString("pref_lat", null);
                    String longitudeString = getPrefString("pref_lng", null);
                    // Copies the sort origin to pref_latitude and pref_longitude; if either saved
                    // coordinate is missing, the later parseDouble throws and the generic catch
                    // requests an update.
                    if (latitudeString != null && longitudeString != null) {
                        setPrefString("pref_latitude", latitudeString);
                        setPrefString("pref_longitude", longitudeString);
                    }
                    String jsonStringData = DateFormat.format("yyyy年MM月dd日hh時mm分ss秒",new Date()) + "\n";
                    jsonStringData += "登録位置\n" + "lat:" + latitudeString + "\nlng:" + longitudeString + "\n";
                    new PointSaveDB(AppApplication.this, PointSaveDB.WRITE);

                    // Radius for each spot fence comes from RADIUS_KEY, 1000 when unset.
                    int radius = Integer.parseInt(getPrefString("RADIUS_KEY", "1000"));
                    JSONObject targetJsonObject = null;
                    // The reference spot is the 100th entry when there are more than 99, else the
                    // last one, e.g. 150 spots pick index 99 and 40 spots pick index 39; with a
                    // nearest-first list it marks the outer edge of the covered spots.
                    if (jsonObjectArrayList.size() > 99) {
                        targetJsonObject = jsonObjectArrayList.get(99);
                    } else {
                        targetJsonObject = jsonObjectArrayList.get(jsonObjectArrayList.size() - 1);
                    }

                    try {
                        LatLng targetLatLng = new LatLng(Double.parseDouble(targetJsonObject.getString("latitude")), Double.parseDouble(targetJsonObject.getString("longitude")));
                        String spotId = targetJsonObject.getString("spot_id");
                        String spotName = targetJsonObject.getString("name");
                        //キロメートルに変更
                        float distance = (float) (Coords.calcDistHubeny(Double.parseDouble(latitudeString), Double.parseDouble(longitudeString),
                                Double.parseDouble(targetJsonObject.getString("latitude")), Double.parseDouble(targetJsonObject.getString("longitude")))
                                * 0.001);
                        // Hubeny distance in metres times 0.001, e.g. 2,345 m formats as "2.3km";
                        // the value only goes into the debug text.
                        String distaceString = String.format("%.1fkm", distance);

                        String requestGeofenceId = "";
                        // The reference fence is built around that spot; it is published before
                        // any spot fence and recorded as "0" in the id string.
                        Geofence referenceGeofence = GeofenceUtil.createMyLocationGeofence(targetLatLng, AppApplication.this);

                        // Without a reference fence the id list is set to empty, the debug text
                        // saved and an update requested, so no spot fences are registered this
                        // round.
                        if (referenceGeofence == null) {
                            setPrefString("MARKER_AND_GEOFENCE_STRING", "");
                            setPrefString("DEBUG_TEXT", jsonStringData);
                            requestGeofenceUpdate();
                            return false;
                        }
                        publishProgress(referenceGeofence);
                        jsonStringData += ":" + spotId + "->" + spotName + "\n[" + distaceString + "] ジオフェンス再設定基準ポイント\n";
                        requestGeofenceId += "0,";
                        // Fences go to entries 0 through 98, so at most 99 spot fences plus the
                        // reference: 150 spots give "0,id0,...,id98," and 40 spots give "0,"
                        // followed by all 40 ids.
                        for (int i = 0; i < jsonObjectArrayList.size(); i++) {
                            // On cancellation the ids published so far are saved before leaving
                            // the loop.
                            if (!isCancelled()) {
                                JSONObject jsonObject = jsonObjectArrayList.get(i);
                                LatLng latLng = new LatLng(Double.parseDouble(jsonObject.getString("latitude")), Double.parseDouble(jsonObject.getString("longitude")));
                                String id = jsonObject.getString("spot_id");
                                String name = jsonObject.getString("name");
                                //キロメートルに変更
                                float distance2 = (float) (Coords.calcDistHubeny(Double.parseDouble(latitudeString), Double.parseDouble(longitudeString),
                                        Double.parseDouble(jsonObject.getString("latitude")), Double.parseDouble(jsonObject.getString("longitude")))
                                        * 0.001);
                                String distaceString2 = String.format("%.1fkm", distance2);

                                if (i < 99) {
                                    if (i == 0) {
                                        sendNotification(AppApplication.this, "最寄[" + name + "]までの距離：" + distaceString2,
                                                "ジオフェンス再設定", 55);
                                    }
                                    Geofence geofence = GeofenceUtil.createGeofence(latLng, radius, id);
                                    publishProgress(geofence);
                                    requestGeofenceId += id + ",";
                                    jsonStringData += (1 + i) + ":" + id + "->" + name +
                                            "\n[" + distaceString2 + "]\n";
                                } else if (i >= 99) {
                                    break;
                                }
                            } else {
                                setPrefString("MARKER_AND_GEOFENCE_STRING", requestGeofenceId);
                                break;
                            }
                        }
                        // This string is what removeAllGeofence later splits; DEBUG_TEXT gets the
                        // list of registered spots with their distances.
                        setPrefString("MARKER_AND_GEOFENCE_STRING", requestGeofenceId);
                        setPrefString("DEBUG_TEXT", jsonStringData);
                    } catch (JSONException e) {
                        // An entry missing latitude, longitude, spot_id or name stops the rest of
                        // the run; fences already published stay, and an update is requested.
                        e.printStackTrace();
                        requestGeofenceUpdate();
                        return false;
                    } catch (Exception e){
                        requestGeofenceUpdate();
                        return false;
                    }
                }
            }
            if (isCancelled()) {
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Geofence... values) {
            // Registration happens here on the main thread, one fence per publishProgress call;
            // the outcome is only logged.
            if(values != null && values.length > 0){
                GeofenceUtil.setGeofence(getApplicationContext(), values[0],
                        isSuccess -> Log.e("AppApplication", "setGeofence isSuccess = " + String.valueOf(isSuccess)));
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }

    //Geofenceをセット
    private synchronized void setGeofences(ArrayList<JSONObject> jsonArrayList){
        // Starts a new AsyncGeofenceSet on each call; a null list requests an update instead.
        DLog.e("AppApplication","setGeofence");
        if(jsonArrayList != null){
            new AsyncGeofenceSet().execute(jsonArrayList);
        }else{
            requestGeofenceUpdate();
        }
    }

    public void getLatestInfoData(){
        // Fetches info with argument "1" and acts on the first entry: records its info_id as seen,
        // then opens it by view_type. Type 1 builds an info page URL from its text fields, 2 loads
        // detail_url in WebViewActivity, 3 opens output_url in an outside viewer, and other values
        // open nothing.
        ServiceConnection apiServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                DLog.e("onServiceDisconnected","onServiceDisconnected");
            }

            @Override
            public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                // Each callback unbinds the connection it came through.
                final ServiceConnection connection = this;
                //バインドされたときに呼ばれる
                DLog.e("onServiceConnected","onServiceConnected");
                //サービスを取得
                APIRequestService.LocalBinder binder = (APIRequestService.LocalBinder) arg1;
                binder.getBindService().requestInfoList("1", new APIRequestService.APICallBack() {
                    @Override
                    public void requestSuccsess(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                        // Entries that are not objects are skipped; an empty result does nothing
                        // beyond unbinding.
                        ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                DLog.e("object",jsonArray.getJSONObject(i).toString());
                                jsonObjects.add(jsonArray.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(jsonObjects.size() > 0){
                            JSONObject jsonObject = jsonObjects.get(0);
                            Intent intent = null;
                            try {
                                int viewType = 0;
                                String infoId = null;
                                // Both reads share one try, so a missing info_id also leaves
                                // viewType at 0 and nothing opens; a missing view_type alone still
                                // records info_id.
                                try {
                                    infoId = jsonObject.getString("info_id");
                                    viewType = jsonObject.getInt("view_type");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if(infoId != null){
                                    // The seen record is written before deciding what to open, so
                                    // it is stored even when nothing opens.
                                    NewsLookSaveDB newsLookSaveDB = new NewsLookSaveDB(AppApplication.this,NewsLookSaveDB.WRITE);
                                    try{
                                        newsLookSaveDB.insertNewLookSave(infoId);
                                    }finally {
                                        newsLookSaveDB.close();
                                    }
                                }

                                switch(viewType) {
                                    case 1:
                                        intent = new Intent(AppApplication.this, WebViewActivity.class);
                                        String text = jsonObject.getString("detail_text");
                                        String title = jsonObject.getString("title");
                                        String subTitle = jsonObject.getString("sub_title");
                                        String dateString = jsonObject.getString("date_string");
                                        if(text == null)text = "";
                                        if(title == null)title = "";
                                        if(subTitle == null)subTitle = "";
                                        if(dateString == null)dateString = "";
                                        // NEW_TASK is required because the activity is started
                                        // from the application context rather than from an
                                        // activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("modal_flag",true);
                                        intent.putExtra("modal_notification_flag",true);
                                        // Each field is URI-encoded into the query, and language
                                        // is then added from the string resource, e.g. title "A B"
                                        // becomes title=A%20B.
                                        text = AppConfig.URL_WEB_INFO_PAGE +
                                                "?title=" + Uri.encode(title) +
                                                "&sub_title=" + Uri.encode(subTitle) +
                                                "&date_string=" + Uri.encode(dateString) +
                                                "&detail_text=" + Uri.encode(text) +
                                                "&info_id=" + infoId;
                                        text = URLUtils.setQueryParameter(text,"language",getString(R.string.language));
                                        intent.putExtra("request_url",text);
                                        break;
                                    case 2:
                                        intent = new Intent(AppApplication.this, WebViewActivity.class);
                                        String detailURL = jsonObject.getString("detail_url");
                                        if(detailURL == null)detailURL = "";
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("modal_flag",true);
                                        intent.putExtra("modal_notification_flag",true);
                                        intent.putExtra("request_url",detailURL);
                                        break;
                                    case 3:
                                        String outputUrl = jsonObject.getString("output_url");
                                        if(outputUrl == null)outputUrl = "";
                                        // Case 3 starts its viewer directly with ACTION_VIEW and
                                        // leaves intent null, so the start below is skipped.
                                        Uri uri = Uri.parse(outputUrl);
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,uri);
                                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(browserIntent);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An entry missing a field it needs opens nothing.
                                intent = null;
                            }
                            if(intent != null){
                                AppApplication.this.startActivity(intent);
                            }

                        }
                    }

                    @Override
                    public void requestMaintenance(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }

                    @Override
                    public void requestOutOfService(int result, JSONObject jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }

                    @Override
                    public void requestFaild(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}

                    }

                    @Override
                    public void requestAbnormalTermination(int result, JSONArray jsonArray, String message) {
                        try{
                            unbindService(connection);
                        }catch(Exception e){}
                    }
                });
            }
        };
        Intent intent = new Intent(AppApplication.this, APIRequestService.class);
        // コンテキストにサービスを紐づけ(サービスにコンテキストを紐づけ)
        bindService(intent, apiServiceConnection, Context.BIND_AUTO_CREATE);
    }

    //アクティブになっているActivity上に通知を表示する
    public void show(String title,String from,String spotId,JSONObject jsonObject){
        // Returns at once while a MyDialogActivity exists, so a second notice is dropped rather
        // than queued.
        if(MyDialogActivity.getMyDialogActivity() != null)return;
        DLog.e("AppApplication","show");
        Intent intent = new Intent(this, MyDialogActivity.class);
        intent.putExtra("dialog_title",title);
        intent.putExtra("dialog_message",from);
        intent.putExtra("spot_id",spotId);
        if(jsonObject != null){
            intent.putExtra("intent_json_object",jsonObject.toString());
        }
        // NEW_TASK lets the application context start it, CLEAR_TOP brings it up over activities
        // above it in its task, and EXCLUDE_FROM_RECENTS keeps the dialog out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    //UUIDを取得
    public String getUUID(){
        // Generated on the first call and stored, so every later call returns the same id until
        // the preferences are cleared.
        String uuidString = getPrefString("uuid",null);
        if(uuidString == null){
            UUID uuid = UUID.randomUUID();
            uuidString = uuid.toString();
            setPrefString("uuid",uuidString);
        }
        return uuidString;
    }

    public String getVersionName(){
        String app_ver="";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // Stays "" when the package lookup fails.
            app_ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){}
        return app_ver;
    }

    public void showDialog(final String message, AppBaseActivity.CustomDialogFragment.DialogType dialogType){
        showDialog(message,dialogType,null);
    }


    //起動時などのダイアログ表示
    public void showDialog(final String message, AppBaseActivity.CustomDialogFragment.DialogType dialogType,String requestURL){
        DLog.e("AppApplication","showDialog message=" + message + "dialogtype=" + dialogType);
        try{
            // The message is saved to startup_result_show_message_key first, so it is kept even
            // when no activity is available to show it.
            setPrefString("startup_result_show_message_key",message);
            if(sendActivity != null){
                DLog.e("Activity","ある");
                final AppBaseActivity.CustomDialogFragment dialogFragment = new AppBaseActivity.CustomDialogFragment();
                dialogFragment.dialogType = dialogType;
                dialogFragment.message = message;
                if(requestURL != null){
                    dialogFragment.requestUrl = requestURL;
                }
                // sendActivity has to be a FragmentActivity; a failed cast or a fragment
                // transaction error is caught and printed, leaving only the saved message.
                dialogFragment.show(((FragmentActivity)sendActivity).getSupportFragmentManager(), "dialog");
            }else{
                DLog.e("Activity","ない");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    //サービス終了時のアラート表示（jsonObjectがnullの時は何もしない）
    public void showOutOfServiceAlert(JSONObject message){
        // A null argument shows nothing. Both buttons move the task back and end the process with
        // System.exit, and the dialog can't be dismissed any other way.
        if(message != null){
            String text = message.optString("message","");
            final String buttonText = message.optString("alert_button_text");
            final String url = message.optString("alert_button_link");
            final Activity activity = sendActivity;
            // Built on sendActivity, so startMessageReceivingService has to have supplied an
            // activity first.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(getString(R.string.alert_title_confirmation));
            alertDialog.setCancelable(false);
            alertDialog.setMessage(text);
            alertDialog.setPositiveButton(getString(R.string.button_app_exit),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int whitch_button) {
                    activity.moveTaskToBack(true);
                    System.exit(0);
                }
            });
            if(!TextUtils.isEmpty(buttonText)){
                alertDialog.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the stock browser component, then a second fixed browser
                        // component, then any handler for the URL, each missing component raising
                        // ActivityNotFoundException; the process exit below runs after the launch.
                        if (!TextUtils.isEmpty(url)) {
                            try {
                                Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                chromeIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                                chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(chromeIntent);
                            } catch ( ActivityNotFoundException e ) {
                                try {
                                    Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    chromeIntent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                                    chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(chromeIntent);
                                } catch ( ActivityNotFoundException f ) {
                                    Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(chromeIntent);
                                }

                            }
                        }
                        activity.moveTaskToBack(true);
                        System.exit(0);
                    }
                });
            }
            AlertDialog dialog = alertDialog.create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    //spot_listより一つをスポットIDまたは名前で選択して取得
    public JSONObject getPrefSpotData(String spotId,String spotName){
        // Searches the cached spot_list.
        return getPrefSpotData(spotId,spotName,null);
    }

    //spot_listより一つをスポットIDまたは名前で選択して取得
    public JSONObject getPrefSpotData(String spotId,String spotName,JSONArray jsonArray){
        int spotIdJudge = 1;
        int spotNameJudge = 2;
        // Returns null without a cached spot_list even when jsonArray is supplied.
        String spotListString = getPrefString("spot_list",null);
        if(spotListString == null || spotListString.length() <= 0){
            return null;
        }
        int judge = 0;
        // A non-empty spotId takes precedence; spotName is used only when spotId is null or empty,
        // and when neither is given the result is null.
        if(spotId != null && spotId.length() > 0) {
            judge = spotIdJudge;
        }else if(spotName != null && spotName.length() > 0){
            judge = spotNameJudge;
        }
        if(judge == 0)return null;
        try {
            if(jsonArray == null){
                JSONObject jsonObject = new JSONObject(spotListString);
                jsonArray = jsonObject.getJSONArray("result_list");
            }
            // Returns the first entry whose field matches ignoring case, e.g. spotId "ab" matches
            // "AB"; break leaves only the switch, so the loop goes on to the next entry.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                switch (judge){
                    default:
                    case 0:
                        return null;
                    case 1:
                        String idString = item.getString("spot_id");
                        if(idString == null || !idString.equalsIgnoreCase(spotId)){
                            break;
                        }
                        return item;
                    case 2:
                        String nameString = item.getString("name");
                        if(nameString == null || !nameString.equalsIgnoreCase(spotName)){
                            break;
                        }
                        return item;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No match or bad JSON gives null.
        return null;
    }

    //GeofenceのUPDATEを要求
    public void requestGeofenceUpdate(){
        // Skipped entirely when CheckUtil.canGeofenceNotification is false.
        if(!CheckUtil.canGeofenceNotification())return;

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        long lastUpdateTime = prefs.getLong("last_geofence_update_time", 0);
        long now = System.currentTimeMillis();
        // At most one accepted request per five minutes of wall-clock time, e.g. requests at
        // minutes 0 and 4 run once and a request at minute 5 runs again. The time is saved before
        // the service starts, so a request that later stops at the permission or country check
        // still opens a new window.
        if (now - lastUpdateTime < GEOFENCE_UPDATE_INTERVAL_MS) {
            DLog.e("GeofenceUpdate", "Ignoring frequent update request.");
            return;
        }
        prefs.edit().putLong("last_geofence_update_time", now).apply();

        AppApplication.this.setPrefInteger("geofence_request_flag",1);
        startGeofenceLocationService(); // オンタイムバックグラウンドで通知を利用
    }
    /**
     * 5 * 60 * 1000 = 300,000 ms; an instance field, set at construction before any method reads
     * it.
     */
    private final long GEOFENCE_UPDATE_INTERVAL_MS = 5 * 60 * 1000; // 5分

    public void startGeofenceLocationService() {
        if(!CheckUtil.canGeofenceNotification())return;

        // Either fine or coarse permission is enough; with neither granted the method does
        // nothing.
        Integer fineLoc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        Integer coarseLoc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineLoc.equals(PackageManager.PERMISSION_GRANTED) || coarseLoc.equals(PackageManager.PERMISSION_GRANTED)) {
            // The country check is asynchronous, and work is scheduled only from its callback with
            // true, so a failed location or a non-JP result leaves any existing work untouched.
            checkWithinJapan((isJapan) -> {
                // 日本国内位置情報がとれる場合のみ実行
                if (isJapan) {
                    // 10分おき
                    PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(GeofenceLocationWorker.class, 10, TimeUnit.MINUTES)
                            // .addTag統合ワークリクエストを区別するために必要
                            .addTag("GeofenceLocationWorker")
                            .build();
                    WorkManager workManager = WorkManager.getInstance(AppApplication.this);
                    // 既存のワークリクエストをキャンセルして、新しいワークリクエストで定期的な処理を実行する
                    workManager.cancelAllWorkByTag("GeofenceLocationWorker");
                    // Cancelling by tag just before enqueuing keeps a single periodic request, so
                    // repeated calls replace the schedule instead of stacking copies.
                    workManager.enqueue(workRequest);
                }
            });
        }
    }

    public void stopGeofenceLocationService() {
        // Removes the recorded fences and cancels the periodic worker; neither comes back until
        // startGeofenceLocationService runs again.
        removeAllGeofence();
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.cancelAllWorkByTag("GeofenceLocationWorker");
    }


    public String getPlayStoreUrl(){
        return "https://play.google.com/store/apps/details?id=com.velranor.android.SakuraKaika";
    }


    public Integer getGeofenceRadius()
    {
        // Reads RADIUS_KEY as text, 1000 when unset; a negative value such as "-1" gives null,
        // while zero or a positive value is returned.
        int value = Integer.parseInt(getPrefString("RADIUS_KEY", "1000"));
        if (value < 0) return null;
        return value;
    }


    public void sendTracking(String name,Bundle bundle){
        // Logs through the analytics instance created in onCreate.
        firebaseAnalytics.logEvent(name,bundle);
    }

    public String getCountryCode(Location location) {
        // The Geocoder uses the Japanese locale; up to two addresses are requested and only the
        // first one's country code is used. Any failure, including an empty result, returns "".
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.JAPAN);
        try {
            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
            return addressList.get(0).getCountryCode();
        } catch (Exception e) {
            DLog.e("onClickGoMyLocation", "Error");
            return "";
        }
    }


    // 呼び出し元へ返す処理
    @FunctionalInterface
    public interface Callback<T> {
        /**
         * Single-result callback used by checkWithinJapan.
         */
        void onResult(T result);
    }

    /**
     * Fails at once when neither location permission is held; otherwise asks the fused provider
     * for one high-accuracy fix and reports it asynchronously.
     */
    public void getCurrentLocation(ResultCallback<Location> callback) {
        // ActivityCompatクラスのCheckSelfPermissionで位置情報取得の許可がされているかをチェック
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onFailure(new Exception("位置情報取得権限が不足しています。"));
            return;
        }

        // FusedLocationProviderClient を初期化
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // 現在の位置情報を取得
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(location -> {
                    // 位置情報取得に成功した場合、処理を行う
                    if (location != null) {
                        // A successful fix is saved to pref_latitude and pref_longitude, keys
                        // distinct from the pref_lat and pref_lng that the geofence sort reads.
                        setPrefString("pref_latitude", location.getLatitude() + "");
                        setPrefString("pref_longitude", location.getLongitude() + "");
                        callback.onSuccess(location);
                    } else {
                        callback.onFailure(new Exception("位置情報が空でした"));
                    }
                })
                .addOnFailureListener(e -> {
                    // 位置情報を取得できなかった場合総じてログを出力（パーミッションエラーだったりいろいろだが位置情報は取得できなかったことは同じなのでわける必要はない）
                    Log.e("checkWithinJapan", e.toString());
                    callback.onFailure(e);
                });
    }

    // 位置情報取得の結果を呼び出し元へ返す処理
    public interface ResultCallback<T> {
        // 取得成功時
        void onSuccess(T result);
        // 取得失敗
        void onFailure(Throwable error);
    }

    // 現在地が日本国内かを判定
    public void checkWithinJapan(Callback<Boolean> callback) {

        // Every failure becomes false, so callers only see true for a fix whose country code is
        // JP.
        getCurrentLocation(new ResultCallback<Location>() {
            @Override
            public void onSuccess(Location result) {
                // 呼び出し元のActivityに取得した値を渡す
                callback.onResult(withinJapan(result));
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("checkWithinJapan", error.toString());
                callback.onResult(false);
            }
        });
    }


    public boolean withinJapan(Location location) {
        // A null location, a geocoder failure returning "" and any other code all give false.
        if(location == null)return false;
        // 国コードが日本かのチェック
        String countryCode = getCountryCode(location);
        return countryCode.equals("JP");
    }
}
