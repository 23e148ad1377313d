/*
 * Bound service that sends GET requests for the start_up, spot_list and info_list entities and
 * reports each result through an APICallBack. Every request method registers its callback, adds
 * its entity fields to the common device parameters, then calls request. When the device is
 * offline, request answers from a response cached in app preferences under the entity name. When
 * online, it fetches on a new thread, posts the body back through a Handler, and dispatches on the
 * JSON "code" field. A static instance is set in onCreate and cleared in onDestroy, so getService
 * returns null outside that window.
 */
package com.velranor.android.SakuraKaika.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.workers.GeofenceLocationWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequestService extends Service {

    private static final String TAG = "APIRequestService";

    /**
     * Lets same-process clients that bind to this service obtain the service object itself from
     * the returned binder.
     */
    public class LocalBinder extends Binder {
        public APIRequestService getBindService() {
            return APIRequestService.this;
        }
    }

    /**
     * One method per result group: both success codes share requestSuccsess, and out-of-service
     * receives the whole response object instead of its result_list array.
     */
    public interface APICallBack {
        void requestSuccsess(int resultCode , JSONArray resultJson, String message);
        void requestFaild(int resultCode, JSONArray resultJson, String message);
        void requestMaintenance(int resultCode, JSONArray resultJson, String message);
        void requestOutOfService(int resultCode, JSONObject resultJson, String message);
        void requestAbnormalTermination(int resultCode, JSONArray resultJson, String message);
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Holds only the most recently registered callback and is shared by all requests, so the
     * offline path and faildCallBack report to whatever it holds at that moment, which may already
     * belong to a later request.
     */
    APICallBack mCallBack = null;
    private static APIRequestService instance = null;

    public static APIRequestService getService(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.e(TAG ,"onCreate");
        instance = this;

    }

    @Override
    public IBinder onBind(Intent intent) {
        DLog.e(TAG, "onBind");
        return mBinder;
    }

    /**
     * Calls onBind only for its log line; the binder it returns is discarded.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        onBind(intent);
    }

    @Override
    public void onDestroy() {
        DLog.e(TAG, "onDestroy");
        instance = null;
        super.onDestroy();
    }

    public void setAPICallBack(APICallBack callback) {
        if ( callback == null)
            DLog.e(TAG,"コールバックなし");
        mCallBack = callback;
    }

    /**
     * Failures carry CODE_ERROR, an empty array and an empty message. Nothing is reported when no
     * callback is registered.
     */
    private void faildCallBack() {
        if ( mCallBack != null)
            mCallBack.requestFaild(AppConfig.CODE_ERROR,new JSONArray(),"");
    }

    /**
     * Builds a new list on every call, so each request can append its own entity fields without
     * affecting the others.
     */
    public ArrayList<NameValuePair> setCommonParameter(){
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();

        param.add(new BasicNameValuePair("pa", "nkishou" ));
        param.add(new BasicNameValuePair("os", "Android"));		// OS
        param.add(new BasicNameValuePair("device_os", Build.VERSION.RELEASE));		// Androidのバージョン
        // For example, BRAND "acme" and MODEL "X 1" give "acme_X 1", which the query encoder in
        // get turns into "acme_X+1".
        param.add(new BasicNameValuePair("device_name", Build.BRAND + "_" + Build.MODEL));	// Android端末 メーカー + "_" + 型

        // 言語
        param.add(new BasicNameValuePair("language", getString(R.string.language)));

        String versionName = ((AppApplication)getApplication()).getVersionName();
        param.add(new BasicNameValuePair("app_version", versionName));

        return param;
    }

    /**
     * Passes isSave false and is the only entity routed to the startup URL; its success branch in
     * request also stores the share settings.
     */
    public void requestSetup(APICallBack callback){
        DLog.e(TAG, "requestSetup");
        setAPICallBack(callback);
        AppApplication app = (AppApplication) getApplication();

        ArrayList<NameValuePair> param = setCommonParameter();
        param.add(new BasicNameValuePair("entity", "start_up"));
        param.add(new BasicNameValuePair("device_uuid", app.getUUID()));
        param.add(new BasicNameValuePair("year","2026"));

        request(param,false,"start_up",callback);

    }

    /**
     * Passes a null count, so no count field is sent.
     */
    public void requestSpotList(String currentSpotIds, Boolean isSave, APICallBack callback) {
        requestSpotList(currentSpotIds,isSave,null,callback);
    }

    public void requestSpotList(String currentSpotIds, Boolean isSave, String count, APICallBack callback) {

        setAPICallBack(callback);

        ArrayList<NameValuePair> param = setCommonParameter();
        param.add(new BasicNameValuePair("entity", "spot_list"));
        // The IDs are sent as given, e.g. the comma-joined geofence list "3,12".
        if ( currentSpotIds != null) {
            param.add(new BasicNameValuePair("spot_ids", "" + currentSpotIds));
        }
        // The count is sent only when it is non-empty.
        if ( count != null && count.length()>0 )
            param.add(new BasicNameValuePair("count", count));

        // Any failure while reading the location is swallowed, and the finally block sends the
        // request either way, only without the coordinates.
        try {
            LatLng latLng = GeofenceLocationWorker.getNowLocation();
            if ( latLng != null ) {
                param.add(new BasicNameValuePair("now_latitude", "" + latLng.latitude));
                param.add(new BasicNameValuePair("now_longitude", "" + latLng.longitude));
            }
        }catch (Exception e){
        }finally {
            request(param,isSave,"spot_list",callback);
        }



    }

    /**
     * Sends the new field only for a non-empty value and never caches the response.
     */
    public void requestInfoList(String newInfoUpdate,APICallBack callback){
        setAPICallBack(callback);

        ArrayList<NameValuePair> param = setCommonParameter();
        param.add(new BasicNameValuePair("entity", "info_list"));
        if ( newInfoUpdate != null && newInfoUpdate.length()>0 )
            param.add(new BasicNameValuePair("new", newInfoUpdate));
        request(param,false,"info_list",callback);

    }


    /**
     * The caller must be on a thread with a Looper, because the Handler below binds to the calling
     * thread and results are delivered there.
     */
    private void request(final ArrayList<NameValuePair> param, final Boolean isSave ,
                         final String entity , final APICallBack callback) {

        DLog.e(TAG, "request");

        final AppApplication app = (AppApplication) getApplication();

        // Offline, the cached text is used as-is and always reported as CODE_SUCSESS. This class
        // writes that cache only when isSave is true, and among its methods only requestSpotList
        // can pass true.
        if( !app.isNetworkConnectionNow() ){

            String jsonString = app.getPrefString(entity,null);
            if ( jsonString == null || jsonString.length()<=0 )
                faildCallBack();
            else {
                if ( mCallBack != null ) {
                    try {
                        // A cached value that does not parse is logged and reported as a failure.
                        JSONObject json = new JSONObject(jsonString);
                        JSONArray jsonArray = json.getJSONArray("result_list");
                        String message = json.getString("message");
                        mCallBack.requestSuccsess(AppConfig.CODE_SUCSESS, jsonArray, message);
                    }catch (JSONException e) {
                        e.printStackTrace();
                        faildCallBack();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            return;
        }

        // コネクションがある場合
        final Handler handler = new Handler();

        new Thread(){
            public void run(){	String result = null;

                // Every entity except start_up goes to the default request URL.
                if ( entity.equals("start_up")) {
                    result = get(param, AppConfig.getStartupRequestUrl());
                } else {
                    result = get(param);
                }


                DLog.e(TAG,"result = " + result);

                final String result2 = result;
                handler.post(new Runnable(){
                    public void run(){

                        // A null or empty body means the fetch or read failed; for start_up this
                        // also sets app.isJsonNull before failing.
                        if ( result2 == null || result2.length() <= 0) {
                            if("start_up".equals(entity)){
                                app.isJsonNull = true;
                            }
                            faildCallBack();
                            DLog.e(TAG,"終わり");
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(result2);
                            int currentCode = json.getInt("code");
                            JSONArray jsonArray= null;

                            // A missing or JSON-null result_list leaves jsonArray null, and the
                            // callback receives that null.
                            if ( !json.isNull("result_list"))
                                jsonArray = json.getJSONArray("result_list");

                            // A missing "code" or "message" throws JSONException and ends in
                            // faildCallBack.
                            String message = json.getString("message");
                            DLog.e(TAG,"code = " + currentCode);
                            DLog.e(TAG,"message = " + message);

                            if ( callback != null ) {
                                // A code that matches no case calls no callback at all.
                                switch ( currentCode) {
                                    case AppConfig.CODE_SUCSESS :
                                    case AppConfig.CODE_SHOW_MESSAGE :
                                        // 保存指定されていれば保存
                                        if (isSave) {
                                            try {
                                                app.setPrefString(entity, result2);
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if ( "start_up".equals(entity) ) {

                                            String share_format_visit ;
                                            String share_format_spot ;
                                            String share_format_app ;
                                            String share_url  ;
                                            String share_hash_tag ;

                                            // Each getString throws when its key is missing, so
                                            // the keys read before the first missing one are saved
                                            // and the later ones are not.
                                            try {
                                                JSONObject shareFormatObj = new JSONObject(result2);
                                                share_format_visit = shareFormatObj.getString("share_format_visit");
                                                share_format_spot = shareFormatObj.getString("share_format_spot");
                                                share_format_app = shareFormatObj.getString("share_format_app");
                                                share_url = shareFormatObj.getString("share_url");
                                                share_hash_tag = shareFormatObj.getString("share_hash_tag");
                                                if ( share_format_visit != null )
                                                    app.setPrefString("share_format_visit",share_format_visit);
                                                if ( share_format_spot != null )
                                                    app.setPrefString("share_format_spot",share_format_spot);
                                                if ( share_format_app != null )
                                                    app.setPrefString("share_format_app",share_format_app);
                                                if ( share_url != null )
                                                    app.setPrefString("share_url",share_url);
                                                if ( share_hash_tag != null )
                                                    app.setPrefString("share_hash_tag",share_hash_tag);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        callback.requestSuccsess(currentCode, jsonArray, message);
                                        break;

                                    case AppConfig.CODE_ERROR :
                                        callback.requestFaild(currentCode,jsonArray,message);
                                        break;

                                    case AppConfig.CODE_OUT_OF_SERVICE:
                                        callback.requestOutOfService(currentCode,json,message);
                                        break;

                                    case AppConfig.CODE_ABNORMAL_TERMINATION:
                                        callback.requestAbnormalTermination(currentCode,jsonArray,message);
                                        break;

                                    case AppConfig.CODE_MAINTENANCE:
                                        callback.requestMaintenance(currentCode,jsonArray,message);
                                        break;
                                }
                            }else{
                                DLog.e(TAG,"Callbackなし");
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            faildCallBack();
                        }catch (Exception e) {
                            e.printStackTrace();
                            faildCallBack();
                        }
                        DLog.e(TAG,"終わり");
                    }
                });

            }
        }.start();
    }

    private String get(ArrayList<NameValuePair> param) {
        return get(param,null);
    }

    /**
     * Any failure in execute or in the read is printed and yields null. The HTTP status is not
     * checked, so a non-JSON error body reaches the JSON parse in request and ends in
     * faildCallBack there.
     */
    private String get(ArrayList<NameValuePair> param,String requestUrl) {

        String result = null;

        // For example, pairs language=ja and device_name="acme_X 1" encode to
        // "language=ja&device_name=acme_X+1", which is appended after "?".
        String query = URLEncodedUtils.format(param, "UTF-8");
        DLog.e(TAG,"Query = " + query);
        if ( requestUrl == null )
            requestUrl = AppConfig.getRequestUrl();
        DLog.e(TAG, "RequestUrl = " + requestUrl + "?" + query);
        HttpGet httpGet = new HttpGet( requestUrl + "?" + query );
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse;
        HttpEntity httpEntity = null;
        try {

            httpResponse = httpClient.execute(httpGet);
            httpEntity = httpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();
            result = getStreamString(inputStream);

        } catch (Exception e){
            e.printStackTrace();
        } finally{
            if(httpEntity != null){
                try {
                    httpEntity.consumeContent();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A new client is created for every call and its connection manager is shut down here,
            // so no connections are reused between requests.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Returns "" for an empty body and null only if the reader cannot start; if readLine throws
     * partway, the text read so far is returned and the reader is left unclosed.
     */
    private String  getStreamString(InputStream inputStream){

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        String result = null;
        try {
            result = "";
            // Line breaks are dropped when lines are concatenated, e.g. "{\"a\":1,\n\"b\":2}"
            // becomes "{\"a\":1,\"b\":2}", which still parses as JSON.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
        } catch (Exception e) {
        }
        return result;
    }

}
