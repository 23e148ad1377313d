/*
 * Shows sakura spots from the API on a Google Map, with each spot's icon and visibility set by its
 * stage, by the clear and my-spot state kept in PointSaveDB, and by the sort filter the user
 * picks. onResume asks for the map asynchronously. onMapReady then sets up the listeners and
 * camera and calls requestSpotList, which binds APIRequestService on a worker thread. A successful
 * response goes to setSpotListData, which starts AsyncRequestSpotlist. That task builds
 * MarkerOptions in the background, and onProgressUpdate adds them to the map and to mMarkerList
 * one at a time. Every visibility and icon change, on load, on filter change or on the checkMarker
 * refresh after a detail screen, goes through the static isMarkerHidden, which reads the static
 * mSortType.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.services.APIRequestService;
import com.velranor.android.SakuraKaika.utils.Alert;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.CheckUtil;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.ItemDialogUtility;
import com.velranor.android.SakuraKaika.utils.URLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the getMapAsync call in onResume hands the finished map
 * back to onMapReady, where spot loading starts.
 */
public class MapActivity extends AppBaseActivity implements OnMapReadyCallback {

    private String                      TAG = MapActivity.class.getSimpleName();
    /**
     * Tap guard for the info window. It is set on the first tap and cleared 2000 ms later by a
     * Handler, so taps in between do not start WebViewActivity again.
     */
    private boolean                     isClicking = false;

    GoogleMap                           mGoogleMap;
    /**
     * Static, so init sets it back to true for every new instance. The first location fix clears
     * it, so the camera follows the user automatically only once.
     */
    static boolean                      mFirstFlag;

    /**
     * These values equal the row indexes of getItemlist, because onClickSort stores the chosen
     * dialog index directly into mSortType.
     */
    static final int SORT_ALL           = 0;
    static final int SORT_MYSPOT        = 1;
    static final int SORT_CLEAR         = 2;

    /**
     * Static because the static isMarkerHidden reads it to choose each marker's visibility and
     * icon.
     */
    static int                          mSortType;
    /**
     * Set when the my-location button had to ask for permission first. onResume picks it up after
     * the permission dialog returns and runs the Japan check there.
     */
    private boolean                      mFromOnClickGoMyLocationFlag = false;

    /**
     * Written by the marker click listener and read by openMapApp. The route button that calls
     * openMapApp only appears after a marker click, so that click has already replaced the (0, 0)
     * start value.
     */
    private LatLng mDestinationLatLng = new LatLng(0, 0); // 目的地の緯度経度

    /**
     * Copied from AppApplication at the start of onResume, before super.onResume() runs. When
     * true, and the map exists, the whole spot list is reloaded.
     */
    private boolean wasInBackground = false;

    View                                mSortBtn;
    View                                mMyLocationBtn;

    /**
     * Plain spot icons, picked by the spot's "stage" value 0 to 4. A stage outside that range
     * picks no icon, so the marker keeps the icon it already has.
     */
    private static int                  mIcon0 = R.drawable.ic_spot_5;
    private static int                  mIcon1 = R.drawable.ic_spot_1;
    private static int                  mIcon2 = R.drawable.ic_spot_2;
    private static int                  mIcon3 = R.drawable.ic_spot_3;
    private static int                  mIcon4 = R.drawable.ic_spot_4;

    /**
     * Icons for cleared spots, picked by stage in the same way and applied by isMarkerHidden.
     */
    private static int                  mIconClear0 = R.drawable.ic_spot_clear_5;
    private static int                  mIconClear1 = R.drawable.ic_spot_clear_1;
    private static int                  mIconClear2 = R.drawable.ic_spot_clear_2;
    private static int                  mIconClear3 = R.drawable.ic_spot_clear_3;
    private static int                  mIconClear4 = R.drawable.ic_spot_clear_4;

    /**
     * Icons for the user's own spots, picked by stage and applied by isMarkerHidden.
     */
    private static int                  mIconMy0 = R.drawable.ic_spot_my_5;
    private static int                  mIconMy1 = R.drawable.ic_spot_my_1;
    private static int                  mIconMy2 = R.drawable.ic_spot_my_2;
    private static int                  mIconMy3 = R.drawable.ic_spot_my_3;
    private static int                  mIconMy4 = R.drawable.ic_spot_my_4;

    /**
     * Holds the connection from the latest requestSpotList call. onDestroy unbinds it.
     */
    ServiceConnection                   mApiServiceConnection;

    /**
     * The latest marker-building task. doWasInBackground cancels it before reloading, and onPause
     * cancels it when the activity is finishing.
     */
    AsyncRequestSpotlist                asyncRequest;
    /**
     * Static. It is set to null before each request and when finishing, and holds the raw response
     * array after a successful request.
     */
    static JSONArray                    mSpotData;
    /**
     * The one circle drawn around the user's position. Every location change removes it and draws
     * a new one, and onPause sets it to null when finishing.
     */
    public static Circle myCircle;

    // 選択したポイントのマーカーオブジェクトを保持する
    private Marker mSelectMarker = null;
    /**
     * Set together with mSelectMarker when an info window is tapped. onResume passes both to
     * checkMarker so that this spot's icon and flags are refreshed after the user returns from the
     * detail page.
     */
    private String mSelectMarkerSpotId = null;


    /**
     * Links a marker on the map to its spot JSON and to the clear, my-spot and stage values that
     * isMarkerHidden needs. isMarkerHidden decides from isClear and isMySpot, not from sortType.
     */
    class MarkerDataSet {
        public Marker   marker      = null;
        public int      sortType    = 0;

        public JSONObject object = null;

        public Boolean  isClear     = false;

        public Boolean isMySpot;
        public int stage;


        public MarkerDataSet(Marker marker, int sortType, JSONObject object, Boolean isClear, Boolean isMySpot, int stage) {
            this.marker         = marker;
            this.sortType       = sortType;
            this.object         = object;
            this.isClear        = isClear;
            this.isMySpot       = isMySpot;
            this.stage = stage;

        }
    }
    /**
     * requestSpotList replaces it with a new list, onProgressUpdate appends one entry per marker,
     * and onPause sets it to null when finishing, so readers check for null first.
     */
    ArrayList<MarkerDataSet>            mMarkerList;

    /**
     * Linear search with Marker.equals. It returns the JSON of the first matching entry, or null
     * when the marker or the list is null or nothing matches.
     */
    private JSONObject getObjectFromMarker(Marker marker) {

        if (marker == null || mMarkerList == null) return null;

        int max = mMarkerList.size();
        for(int num = 0; num < max; num++) {
            MarkerDataSet mds = mMarkerList.get(num);
            if(marker.equals(mds.marker)) {
                return mds.object;
            }
        }
        return null;
    }


    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The map is not requested here. onResume does that because mGoogleMap is still null at
        // this point.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        DLog.e("MapActivity", "onCreateMapActivity");
        hideProgress(false);        // プログレスを最後だけ表示する(ローディングのプログレス)

        init();

        // Location permission is requested at startup only when geofence notifications can be
        // used. Otherwise it is requested when the my-location button is tapped.
        if (CheckUtil.canGeofenceNotification()) {
            // 位置情報確認
            checkAndRequestLocationPermission(this);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("view_map_page", "1");
        mFirebaseAnalytics.logEvent("view_map_page", bundle);

    }


    /**
     * @brief デバッグ領域の表示を切り替え、保存されたデバッグテキストを表示する
     */

    public void showDebugText(View v){

        // Each call toggles the debug area between shown and hidden, then loads "DEBUG_TEXT"
        // again. If that preference is missing, the text view keeps its previous content.
        View debugScroll = findViewById(R.id.debug_scroll);

        TextView debugText = findViewById(R.id.debug_text);
        if(debugScroll.getVisibility() == View.VISIBLE){
            debugScroll.setVisibility(View.GONE);
        }else{
            debugScroll.setVisibility(View.VISIBLE);
        }

        String value = ((AppApplication)getApplication()).getPrefString("DEBUG_TEXT", null);
        if(value != null) {
            debugText.setText(value);
        }

    }



    /**
     * The static mFirstFlag and mSortType keep their values from an earlier instance of this
     * activity, so they are reset here. The empty mMarkerList lets code that runs before the first
     * response loop over a list that is never null.
     */
    private void init(){

        changeTitleText(SORT_ALL); // ナビゲーション バーの Title 文字の設定
        mFirstFlag = true;
        mSortType = SORT_ALL;

        mSortBtn = findViewById(R.id.sort_btn);

        View shareBtn = findViewById(R.id.navigation_share);
        shareBtn.setVisibility(View.VISIBLE);

        mMyLocationBtn = findViewById(R.id.mylocation_btn);


        setNaviBackButtonColor(COLOR_NORMAL);
        setNavigationColor(R.color.white_80);
        mMarkerList = new ArrayList<MarkerDataSet>();


    }

    /**
     * Any value that is not one of the three sort constants shows the "all" title.
     */
    private void changeTitleText(int sortType) {


        switch (sortType){
            case SORT_ALL:
                setTitleText(getString(R.string.activity_title_map_all));
                break;
            case SORT_MYSPOT:
                setTitleText(getString(R.string.map_item_sort_2));
                break;
            case SORT_CLEAR:
                setTitleText(getString(R.string.map_item_sort_3));
                break;
            default:
                setTitleText(getString(R.string.activity_title_map_all));
                break;
        }

    }


    @Override
    protected void onResume() {
        wasInBackground = ((AppApplication)getApplication()).wasInBackground; // 今回 Activity が表示される前にアプリケーションがバックグラウンドにあったかどうか
        super.onResume();

        // Without a network the method stops here with a go-back dialog, so no map or spot request
        // starts.
        if(!((AppApplication)getApplication()).isNetworkConnectionNow()){

            showDialog(getString(R.string.is_not_network_alert_text), AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack, this);
            return;

        }

        // Finishes a my-location tap that had to wait for the permission dialog. If permission is
        // now granted and the position is outside Japan, the dialog is shown and the map refresh
        // below is skipped for this resume.
        if (mFromOnClickGoMyLocationFlag) {

            mFromOnClickGoMyLocationFlag = false;

            if (havePermission()) {

                Location location = mGoogleMap.getMyLocation();

                if (location != null) {

                    // When geocoding fails, getCountryCode's fallback value does not equal "JP",
                    // so a failed lookup is handled like a position abroad.
                    if (!getCountryCode(location).equals("JP")) {

                        showDialog(getString(R.string.only_be_used_within_Japan), AppBaseActivity.CustomDialogFragment.DialogType.kDialogNomal, this);

                        DLog.e("onClickGoMyLocation", "現在地が海外");
                        return;

                    }

                }

            }

        }

        // There are three paths. After a return from background, all spots are reloaded. If the
        // map already exists, only the selected marker is refreshed. If there is no map yet, the
        // map is requested, and onMapReady does the first load.
        if (wasInBackground && mGoogleMap != null) {

            doWasInBackground();

        } else if (mGoogleMap != null) {
            checkMarker(mSelectMarkerSpotId, mSelectMarker);
        } else {

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);

            if (mGoogleMap != null) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(
                                this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                    mGoogleMap.setMyLocationEnabled(true);

                }

            }
            // The map arrives later through onMapReady, so mGoogleMap stays null until that
            // callback runs.
            mapFragment.getMapAsync(this);

        }

    }


    /**
     * Hides the progress view, cancels any running marker task so its queued entries are dropped
     * in onProgressUpdate, then lets requestSpotList remove every marker and fetch the list again.
     * It does nothing until the map exists.
     */
    protected synchronized void doWasInBackground() {

        if (mGoogleMap != null) {

            hideProgress(false);        // プログレスを最後だけ表示する(ローディングのプログレス)

            if (asyncRequest != null) {

                asyncRequest.cancel(true);

            }

            requestSpotList();

        }

    }


    /**
     * The row order must match SORT_ALL, SORT_MYSPOT and SORT_CLEAR (0, 1, 2), because the chosen
     * index is used as the sort type. A new array is built on each call.
     */
    private final ItemDialogUtility.ListItem[] getItemlist() {
        return new ItemDialogUtility.ListItem[]{

                new ItemDialogUtility.ListItem(
                        getString(R.string.map_item_sort_1), R.drawable.ic_spot_case),
                new ItemDialogUtility.ListItem(
                        getString(R.string.map_item_sort_2), R.drawable.ic_spot_my_case),
                new ItemDialogUtility.ListItem(
                        getString(R.string.map_item_sort_3), R.drawable.ic_spot_clear_case),
        };
    }


    /**
     * Choosing the current filter does nothing. Any other choice updates mSortType and the title,
     * then runs isMarkerHidden on every marker, which sets visibility and icon again. For example,
     * choosing index 2 hides every marker that is not cleared and gives cleared markers their
     * clear icon for their stage.
     */
    public void onClickSort(View view) {

        ItemDialogUtility.show(this, new ItemDialogUtility.Listener() {

            @Override
            public void onClickItem(int index) {

                // 選択項目と現在の項目が同一
                if (index == mSortType) return;

                mSortType = index;
                changeTitleText(mSortType);


                if (mMarkerList == null) return;

                for(MarkerDataSet mds : mMarkerList){
                    isMarkerHidden(mds);
                }

            }

        }, getString(R.string.map_item_sort_title), getItemlist());

    }

    @Override
    public void onClickShare(View v) {

        super.onClickShare(v);

    }


    /**
     * The "language" query parameter is set first and "#graph" is appended afterwards, so the
     * fragment ends up after the query string as URLs require.
     */
    public void onClickInfo(View v){

        Intent intent = new Intent();
        intent.setClass(getApplication(), WebViewActivity.class);
        intent.putExtra("title", getString(R.string.help_list_title_1));
        intent.putExtra("request_url", URLUtils.setQueryParameter(AppConfig.URL_WEB_USE_GUIDE_PAGE, "language", getString(R.string.language)) + "#graph");
        startActivity(intent);

    }

    /**
     * Only the location request code, with a granted result and an existing map, turns on the
     * my-location layer. setMyLocationEnabled needs a granted location permission, so the
     * permission is checked again right before the call.
     */
    @Override
    protected void permissionOK(int requestCode, boolean bResult) {

        // 位置情報権限のリクエストコード
        if (bResult && requestCode == REQUEST_CHECK_LOCATION && mGoogleMap != null) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mGoogleMap.setMyLocationEnabled(true);

        }

    }

    /**
     * When checkAndRequestLocationPermission returns false, the flag hands the rest of the check
     * to onResume. Otherwise the map must already show the my-location layer. With no known
     * position, checkProviderDialogFromMap is shown. A position abroad gets the Japan-only dialog
     * and no camera move. A position in Japan runs checkProviderDialog and then moves the camera
     * there.
     */
    public void onClickGoMyLocation(View view) {

        if (!checkAndRequestLocationPermission(this)) {

            mFromOnClickGoMyLocationFlag = true;

            return;
        }
        if (mGoogleMap != null && mGoogleMap.isMyLocationEnabled()) {

            try {

                Location location = mGoogleMap.getMyLocation();//現在地取得

                if(location != null){

                    if(!getCountryCode(location).equals("JP")){

                        showDialog(getString(R.string.only_be_used_within_Japan), AppBaseActivity.CustomDialogFragment.DialogType.kDialogNomal, this);

                        DLog.e("onClickGoMyLocation", "現在地が海外");
                        return;

                    }else{

                        DLog.e( "マップにロケーションある", "ロケーションある" );
                        checkProviderDialog();

                    }

                    DLog.e("onClickGoMyLocation", "location = " + location);
                    DLog.e("onClickGoMyLocation", "lat = " + location.getLatitude());
                    DLog.e("onClickGoMyLocation", "lng = " + location.getLongitude());
                    // Keeps the current zoom level and moves only the camera center to the user's
                    // position.
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mGoogleMap.getCameraPosition().zoom));

                }else{

                    DLog.e( "マップにロケーションなし", "ロケーションなし" );
                    checkProviderDialogFromMap();
                }
            } catch (Exception e) {

                DLog.e("onClickGoMyLocation", "Error");

            }
        }
    }


    /**
     * Clears the stored response and the markers, then binds APIRequestService from a new thread.
     * The callback chosen decides what happens next: success stores the array and starts marker
     * building; maintenance shows a finish dialog; out-of-service shows an alert built from the
     * response; a failure or an abnormal end shows a go-back dialog.
     */
    private void requestSpotList() {
        DLog.e(TAG, "requestSpotList()");

        mSpotData = null;               // 初期化のため null にする

        // 一旦削除
        if (mGoogleMap != null && mMarkerList != null && mMarkerList.size() > 0) {
            int count = mMarkerList.size();
            for (int id = 0; id < count; id++) {
                mMarkerList.get(id).marker.remove();
            }
        }

        mMarkerList = new ArrayList<MarkerDataSet>();


        new Thread(new Runnable() {
            @Override
            public void run() {

                // The connection is kept in a field so that onDestroy can unbind it. A later call
                // replaces it, and each callback unbinds the connection it came through.
                mApiServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        DLog.e("onServiceDisconnected", "onServiceDisconnected");
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        DLog.e("onServiceConnected", "onServiceConnected");
                        final ServiceConnection connection = this;

                        APIRequestService bindService = ((APIRequestService.LocalBinder) service).getBindService();

                        bindService.requestSpotList(null, true, new APIRequestService.APICallBack() {
                            @Override
                            public void requestSuccsess(int code, JSONArray response, String message) {

                                hideProgress(true);        // プログレスを消す

                                // unbindService throws IllegalArgumentException for a connection
                                // that is no longer bound, for example after onDestroy, so the
                                // error is ignored.
                                try {
                                    unbindService(connection);
                                } catch (Exception e) { }

                                DLog.e(TAG, "requestSuccess");
                                DLog.e("code", "" + code);
                                DLog.e("message", message);

                                // The array is stored first, then handed to a new background task
                                // that builds the markers.
                                mSpotData = response;

                                setSpotListData(response);
                            }

                            @Override
                            public void requestMaintenance(int code, JSONArray response, String message) {
                                hideProgress(true);        // プログレスを消す

                                try {
                                    unbindService(connection);
                                } catch (Exception e) { }

                                showDialog(message, AppBaseActivity.CustomDialogFragment.DialogType.kDialogFinish);
                            }

                            @Override
                            public void requestOutOfService(int code, JSONObject response, String message) {

                                try {

                                    unbindService(connection);

                                } catch (Exception e) { }

                                // optString gives an empty string for a missing key. With no link,
                                // the first button only moves the task to the back.
                                final String buttonText = response.optString("alert_button_text");
                                final String linkText   = response.optString("alert_button_link");

                                Alert.show(
                                        getString(R.string.alert_title_confirmation),
                                        message,
                                        buttonText,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                if (!TextUtils.isEmpty(linkText)) {

                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkText));
                                                    startActivity(intent);

                                                }

                                                moveTaskToBack(true);
                                            }
                                        },
                                        getString(R.string.button_app_exit),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                moveTaskToBack(true);

                                            }
                                        },
                                        MapActivity.this);

                            }

                            @Override
                            public void requestFaild(int code, JSONArray response, String message) {
                                hideProgress(true);        // プログレスを消す

                                try {
                                    unbindService(connection);
                                } catch (Exception e) { }

                                // The generic connection error is shown only when the message is
                                // empty and the array has no entries. Any non-empty server message
                                // is shown as it is.
                                if("".equals(message) && response.length() <= 0){          // レスポンスが ない or 異常な場合
                                    showDialog(getString(R.string.connection_error_message), AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack, MapActivity.this);
                                }else{
                                    showDialog(message, AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack, MapActivity.this);
                                }
                            }

                            @Override
                            public void requestAbnormalTermination(int code, JSONArray response, String message) {
                                hideProgress(true);        // プログレスを消す

                                try {
                                    unbindService(connection);
                                } catch (Exception e) { }

                                showDialog(getString(R.string.connection_error_message), AppBaseActivity.CustomDialogFragment.DialogType.kDialogGoBack, MapActivity.this);
                            }
                        });
                    }
                };

                bindService(new Intent(getApplication(), APIRequestService.class), mApiServiceConnection, BIND_AUTO_CREATE);
            }
        }).start();
    }

    /**
     * Turns a spot array into markers. The background thread builds MarkerOptions, and
     * onProgressUpdate adds each one on the main thread, because GoogleMap must be changed on the
     * main thread. The database opened in the constructor is closed in onPostExecute or in
     * onCancelled, and AsyncTask runs exactly one of the two.
     */
    class AsyncRequestSpotlist extends AsyncTask<JSONArray, MarkerOptionAndSortId , Boolean> {

        PointSaveDB         db                  = null;

        public AsyncRequestSpotlist(){
            hideProgress(true);        // プログレスを消す

            db = new PointSaveDB(getApplication(), PointSaveDB.READ);
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Returns false when it gets no argument or an empty array, or when it is cancelled during
         * the loop. Spots are handled in the order returned by the application's
         * sortGeofenceLocation, after a geofence update request.
         */
        @Override
        protected Boolean doInBackground(JSONArray... response) {

            DLog.e(getClass().getName(), "doInBackground START");

            if (response == null || response.length <= 0){
                return false;
            }

            // 緯度経度のソートを行う
            ((AppApplication)getApplication()).requestGeofenceUpdate();

            JSONArray data = response[0];
            ArrayList<JSONObject> spotArray = ((AppApplication)getApplication()).sortGeofenceLocation(data);

            if( data != null && data.length() > 0){

                // マーカーをセットする
                for (int id = 0; id < spotArray.size(); id++) {

                    if (isCancelled()) {

                        break;

                    }

                    try {

                        JSONObject json = spotArray.get(id);

                        String          name = json.getString("name");
                        String          lat  = json.getString("latitude");
                        String          lng  = json.getString("longitude");
                        String          spotId = json.getString("spot_id");
                        // Coordinates arrive as strings. For example, "35.5" and "139.5" become
                        // LatLng(35.5, 139.5).
                        LatLng          pos  = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                        BitmapDescriptor icon = null;
                        int sortType = SORT_ALL;
                        // The stage value picks one of the five icons in each icon set.
                        int level    = json.getInt("stage");

                        MarkerOptions options = new MarkerOptions();
                        options.position(pos);
                        options.title(name);

                        // A clear flag wins over the my-spot flag, so a spot that is both cleared
                        // and saved gets SORT_CLEAR and a snippet with its clear date. Both of
                        // these leave the icon unset here, and isMarkerHidden gives them their
                        // clear or my-spot icon once the marker exists.
                        Boolean         clearFlag   = db.isClearSpot(spotId);
                        Boolean mySpotFlag = db.isMySpotSearchPointID(spotId);
                        if( clearFlag){

                            sortType = SORT_CLEAR;
                            options.snippet(db.getClearDate(spotId));

                        }else if(mySpotFlag){
                            sortType = SORT_MYSPOT;
                        }else{

                            switch (level){

                                case 0:     // level 0
                                    icon = BitmapDescriptorFactory.fromResource(mIcon0);
                                    break;

                                case 1:     // level 1
                                    icon = BitmapDescriptorFactory.fromResource(mIcon1);
                                    break;

                                case 2:     // level 2
                                    icon = BitmapDescriptorFactory.fromResource(mIcon2);
                                    break;

                                case 3:     // level 3
                                    icon = BitmapDescriptorFactory.fromResource(mIcon3);
                                    break;

                                case 4:     // level 4
                                    icon = BitmapDescriptorFactory.fromResource(mIcon4);
                                    break;

                            }
                        }

                        if( icon != null){
                            options.icon(icon);
                        }

                        MarkerOptionAndSortId optionAndSortId = new MarkerOptionAndSortId(options, sortType,
                                json, clearFlag, mySpotFlag, level);

                        // Each spot goes out as its own progress call. onProgressUpdate drops the
                        // ones still queued after cancel(true), so a cancelled task adds no more
                        // markers to the map.
                        publishProgress(optionAndSortId);// 必ず１つEntryなので

                    } catch (JSONException e) {
                        // マーカーのポイント作成に失敗しても、プログレスで止まらないようにする
                    }

                }
                // Reports false when cancellation was requested while the spots were being
                // processed.
                if (isCancelled()) {

                    return false;

                }

            }else{

                return false;

            }

            DLog.e(getClass().getName(), "doInBackground STOP");
            return true;
        }


        @Override
        protected void onProgressUpdate(MarkerOptionAndSortId... optionAndSortId) {

            // Any exception from one entry is swallowed, so one bad spot does not stop the markers
            // that follow.
            try {

                if (optionAndSortId != null && optionAndSortId.length > 0) {

                    // A map that is null after finishing, or a cancelled task, drops the entry
                    // without adding a marker.
                    if(mGoogleMap != null && !isCancelled()){

                        MarkerOptionAndSortId entry = optionAndSortId[0];
                        Marker marker = mGoogleMap.addMarker(entry.options); // マーカーセット
                        MarkerDataSet markerDataSet = new MarkerDataSet(marker, entry.sort, entry.object, entry.clearFlag,
                                entry.mySpotFlag, entry.stage);
                        // The current filter and icon are applied before the entry joins the list,
                        // so a marker added while a filter is active shows up in the right state
                        // at once.
                        isMarkerHidden(markerDataSet);

                        mMarkerList.add(markerDataSet);

                    }
                }
            } catch (Exception e) {


            }
        }


        @Override
        protected void onPostExecute(Boolean result) {

            // The sort and my-location buttons appear only after a full pass over a non-empty
            // array. A false result leaves them as they were.
            if( result){

                // UIに配置
                mSortBtn.setVisibility(View.VISIBLE);
                mMyLocationBtn.setVisibility(View.VISIBLE);

            }
            if( db != null){

                db.close();

            }
        }


        @Override
        protected void onCancelled() {

            // A cancelled task still closes its database here, because onPostExecute does not run
            // after cancel.
            if( db != null){

                db.close();

            }

        }
    }

    /**
     * A null array starts nothing. Each call creates a new task and replaces the stored reference.
     * An earlier task is cancelled by doWasInBackground or onPause, not here.
     */
    private void setSpotListData(final JSONArray spotData) {

        if (spotData != null) {

            DLog.e(TAG, "setSpotListData");

            this.asyncRequest = new AsyncRequestSpotlist();
            this.asyncRequest.execute(spotData);

        }

    }



    /**
     * Refreshes one marker after the detail page. It reads the spot JSON through getPrefSpotData,
     * asks the database again for the clear and my-spot state, updates the snippet, or the stage
     * icon for a plain spot, then updates the matching list entry and applies the filter again.
     * For example, a spot just cleared gets SORT_CLEAR and its clear date as snippet, and when the
     * filter is "all" isMarkerHidden swaps in the clear icon for its stage. The entry's stage is
     * not changed.
     */
    private void checkMarker(String spotId, Marker marker){

        if( spotId != null && marker != null){

            PointSaveDB         db = new PointSaveDB(getApplication(), PointSaveDB.READ);
            try {

                JSONObject json = getPrefSpotData( spotId, marker.getTitle());

                if (json != null && json.length() > 0){

                    int sort         = SORT_ALL;
                    int level    = 0;

                    try {

                        // If "stage" is missing, the level stays 0 and the exception is only
                        // printed.
                        level = json.getInt("stage");

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                    BitmapDescriptor    icon        = null;

                    Boolean clearFlag   = db.isClearSpot(spotId);
                    Boolean mySpotFlag = db.isMySpotSearchPointID(spotId);

                    if(clearFlag){

                        sort = SORT_CLEAR;
                        marker.setSnippet(db.getClearDate(spotId));

                    }else if(mySpotFlag){

                        sort = SORT_MYSPOT;

                    }else {

                        switch (level) {

                            case 0:     // level 0
                                icon = BitmapDescriptorFactory.fromResource(mIcon0);
                                break;

                            case 1:     // level 1
                                icon = BitmapDescriptorFactory.fromResource(mIcon1);
                                break;

                            case 2:     // level 2
                                icon = BitmapDescriptorFactory.fromResource(mIcon2);
                                break;

                            case 3:     // level 3
                                icon = BitmapDescriptorFactory.fromResource(mIcon3);
                                break;

                            case 4:     // level 4
                                icon = BitmapDescriptorFactory.fromResource(mIcon4);
                                break;
                        }
                    }

                    if( icon != null){
                        marker.setIcon(icon);
                    }

                    // This early return still goes through the finally block below, so the
                    // database is closed on every path.
                    if( mMarkerList == null) return;

                    for(MarkerDataSet mds : mMarkerList){

                        if( marker.equals(mds.marker)){

                            mds.isClear      = clearFlag;
                            mds.isMySpot     = mySpotFlag;
                            mds.sortType     = sort;
                            isMarkerHidden(mds);
                            break;

                        }

                    }

                }

            } finally {
                db.close();
            }
        }
    }

    /**
     * Sets visibility and icon from mSortType and the marker's flags, and returns true when the
     * marker ends up visible. With "all", every marker is shown; clear beats my-spot when choosing
     * the icon, and a plain spot keeps its creation icon. For example, with SORT_MYSPOT, a my-spot
     * at stage 3 is shown with mIconMy3 and true is returned; a spot that is not a my-spot is
     * hidden and false is returned. A null entry or marker returns false and changes nothing.
     */
    private static Boolean isMarkerHidden(MarkerDataSet markerDataSet){

        Boolean ret = false;
        if( markerDataSet == null  || markerDataSet.marker == null){
            return ret;
        }

        BitmapDescriptor    icon        = null;
        switch (mSortType) {

            case SORT_ALL:
                markerDataSet.marker.setVisible(true);

                if( markerDataSet.isClear){

                    switch (markerDataSet.stage) {

                        case 0:     // level 0
                            icon = BitmapDescriptorFactory.fromResource(mIconClear0);
                            break;

                        case 1:     // level 1
                            icon = BitmapDescriptorFactory.fromResource(mIconClear1);
                            break;

                        case 2:     // level 2
                            icon = BitmapDescriptorFactory.fromResource(mIconClear2);
                            break;

                        case 3:     // level 3
                            icon = BitmapDescriptorFactory.fromResource(mIconClear3);
                            break;

                        case 4:     // level 4
                            icon = BitmapDescriptorFactory.fromResource(mIconClear4);
                            break;

                    }

                }else if( markerDataSet.isMySpot){

                    switch (markerDataSet.stage) {

                        case 0:     // level 0
                            icon = BitmapDescriptorFactory.fromResource(mIconMy0);
                            break;

                        case 1:     // level 1
                            icon = BitmapDescriptorFactory.fromResource(mIconMy1);
                            break;

                        case 2:     // level 2
                            icon = BitmapDescriptorFactory.fromResource(mIconMy2);
                            break;

                        case 3:     // level 3
                            icon = BitmapDescriptorFactory.fromResource(mIconMy3);
                            break;

                        case 4:     // level 4
                            icon = BitmapDescriptorFactory.fromResource(mIconMy4);
                            break;

                    }

                }

                if( icon != null){
                    markerDataSet.marker.setIcon(icon);
                }
                ret = true;
                break;

            case SORT_MYSPOT:

                if( markerDataSet.isMySpot){

                    markerDataSet.marker.setVisible(true);

                    switch (markerDataSet.stage) {

                        case 0:     // level 0
                            icon = BitmapDescriptorFactory.fromResource(mIconMy0);
                            break;

                        case 1:     // level 1
                            icon = BitmapDescriptorFactory.fromResource(mIconMy1);
                            break;

                        case 2:     // level 2
                            icon = BitmapDescriptorFactory.fromResource(mIconMy2);
                            break;

                        case 3:     // level 3
                            icon = BitmapDescriptorFactory.fromResource(mIconMy3);
                            break;

                        case 4:     // level 4
                            icon = BitmapDescriptorFactory.fromResource(mIconMy4);
                            break;

                    }

                    if( icon != null){
                        markerDataSet.marker.setIcon(icon);
                    }
                    ret = true;

                }else{

                    markerDataSet.marker.setVisible(false);

                }
                break;

            case SORT_CLEAR:

                if( markerDataSet.isClear){

                    markerDataSet.marker.setVisible(true);

                    switch (markerDataSet.stage) {

                        case 0:     // level 0
                            icon = BitmapDescriptorFactory.fromResource(mIconClear0);
                            break;

                        case 1:     // level 1
                            icon = BitmapDescriptorFactory.fromResource(mIconClear1);
                            break;

                        case 2:     // level 2
                            icon = BitmapDescriptorFactory.fromResource(mIconClear2);
                            break;

                        case 3:     // level 3
                            icon = BitmapDescriptorFactory.fromResource(mIconClear3);
                            break;

                        case 4:     // level 4
                            icon = BitmapDescriptorFactory.fromResource(mIconClear4);
                            break;

                    }

                    if( icon != null){
                        markerDataSet.marker.setIcon(icon);
                    }
                    ret = true;

                }else{

                    markerDataSet.marker.setVisible(false);

                }

                break;
                
            // A sort value outside the three constants hides the marker.
            default:
                markerDataSet.marker.setVisible(false);
                break;

        }
        
        return ret;
        
    }


    /**
     * Carries one spot from the background thread to onProgressUpdate. It holds MarkerOptions
     * rather than a Marker, because markers can only be created through GoogleMap on the main
     * thread. Once the marker exists, the fields are copied into a MarkerDataSet.
     */
    class MarkerOptionAndSortId {
        public MarkerOptions options = null;
        public int           sort    = 0;
        public JSONObject object = null;
        public Boolean clearFlag = false;
        public Boolean mySpotFlag;
        public int stage;

        public MarkerOptionAndSortId(MarkerOptions options, int sort, JSONObject object, Boolean clearFlag, Boolean mySpotFlag, int stage) {
            this.options = options;
            this.sort    = sort;
            this.object = object;
            this.clearFlag=clearFlag;
            this.mySpotFlag = mySpotFlag;
            this.stage = stage;
        }
    }


    /**
     * Google Map の準備完了時に地図を設定する
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets up the location layer, listeners, info window, UI settings and the starting camera
        // position, then starts the first spot request. Spots are therefore never requested before
        // a map exists to show them.
        mGoogleMap = googleMap;

        // 場所情報設定
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);

        }

        mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {

                // Only the first location fix after init may move the camera, and only when it is
                // in Japan. The move keeps the current zoom.
                if (mFirstFlag) {

                    mFirstFlag = false;
                    if(getCountryCode(location).equals("JP")){

                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));

                    }

                }

                //以下自分の緯度経度を表示する円を作成
                if(AppConfig.DEV_CIRCLE && CheckUtil.canGeofenceNotification()) {

                try {
                    if (mGoogleMap == null) {
                        return;

                    }

                    if (myCircle != null) {
                        myCircle.remove();

                    }

                    // Geofenceの範囲指定
                    Integer radius = AppApplication.instance.getGeofenceRadius();
                    // Without a geofence radius, the old circle is already gone and no new one is
                    // drawn.
                    if (radius == null) {

                        return;

                    }
                    // CircleOptions.radius takes meters, so the circle has the geofence radius
                    // around the reported position.
                    Circle circle = mGoogleMap.addCircle(new CircleOptions()
                            .center(new LatLng(location.getLatitude(), location.getLongitude()))
                            .radius(radius));

                        // The stroke and fill share one RGB color. Alpha 153 of 255 makes the
                        // stroke about 60 % opaque, and alpha 68 makes the fill about 27 % opaque.
                        circle.setStrokeColor(Color.argb(153, 255, 125, 255));
                        circle.setStrokeWidth(10);
                        circle.setFillColor(Color.argb(68, 255, 125, 255));

                        myCircle = circle;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }


        });

        //吹き出しのデザインをしている
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // 吹き出し用のビューは一度だけ生成して使い回す
            View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);

            @Override
            public View getInfoWindow(Marker marker) {

                // getInfoWindow supplies the whole window, so the map does not call
                // getInfoContents for these markers.
                DLog.e("snippet", ""+marker.getSnippet());
                DLog.e("title", ""+marker.getTitle());

                TextView title = view.findViewById(R.id.title);


                TextView snippet = view.findViewById(R.id.snippet);



                title.setText(marker.getTitle());


                // Only cleared spots get a snippet in this file, their clear date. In that case
                // the snippet is shown and the title sits at the bottom; otherwise the title is
                // centered vertically.
                if( marker.getSnippet() != null){
                    snippet.setText(marker.getSnippet());
                    snippet.setVisibility(View.VISIBLE);

                    title.setGravity(Gravity.LEFT|Gravity.BOTTOM);
                }else
                {
                    snippet.setVisibility(View.GONE);
                    title.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                }



                return view;

            }

            @Override
            public View getInfoContents(Marker arg0) {
                return null;
            }

        });

        UiSettings settings = mGoogleMap.getUiSettings();
        settings.setCompassEnabled(false);// コンパス無効化
        settings.setIndoorLevelPickerEnabled(false); // インドアレベルピッカー無効化
        settings.setMyLocationButtonEnabled(false);
        settings.setMapToolbarEnabled(false);

        // 吹き出しを押したときの動き
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {

                DLog.e("onInfoWindowClick", "onInfoWindowClick");

                // The lock is set before the intent is built, so a second tap within 2 seconds
                // returns at once.
                if (isClicking) {
                    return;
                }
                isClicking = true;

                Intent intent = new Intent();
                intent.setClass(getApplication(), WebViewActivity.class);
                DLog.e("title", " = "+marker.getTitle());


                String spotId = null;
                JSONObject json = getObjectFromMarker(marker);
                // When no JSON is found for the marker, the detail page still opens but without a
                // spot_id extra, and no selection is recorded for checkMarker.
                if(json != null && json.length() > 0) {
                    try {
                        spotId = json.getString("spot_id");

                        intent.putExtra("spot_id", spotId);


                        // The selection is recorded so onResume can refresh this marker after the
                        // user comes back.
                        mSelectMarker = marker;
                        mSelectMarkerSpotId = spotId;


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{

                    // 想定外
                    DLog.e("ない","ない" );

                }

                intent.putExtra("growth_state_flag", true);
                intent.putExtra("request_url", AppConfig.URL_WEB_GROWTH_PAGE);


                // The loop does not stop at the first match, so if the list has several entries
                // for the marker, the last one's JSON is sent. The JSON travels as a string
                // because Intent extras cannot hold a JSONObject.
                for(MarkerDataSet mds : mMarkerList){

                    if(marker.equals(mds.marker)) {
                        try {
                            intent.putExtra("intent_json_object", mds.object.toString());  // WebViewActivity でも利用したい場合 json を渡す
                        } catch (Exception e) { }
                    }
                }



                startActivity(intent);

                // The Handler is created on the main thread, so the lock is released there 2000 ms
                // after the launch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isClicking = false;
                    }
                }, 2000);

            }
        });

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                Button btn = findViewById(R.id.go_root_btn);
                btn.setVisibility(View.VISIBLE);

                // Each marker click sets the destination and a fresh click listener on the route
                // button, so the button always routes to the marker tapped last.
                mDestinationLatLng = marker.getPosition(); // 地図アプリを立ち上げる際の目的地の座標を保持する
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMapApp();       // 地図アプリを立ち上げる
                    }
                });

                // Returning false keeps the map's default marker behavior, which centers the
                // marker and opens its info window.
                return false;
            }
        });


        mGoogleMap.setOnMapClickListener(latlng -> {

            // Tapping the map away from any marker hides the route button again.
            findViewById(R.id.go_root_btn).setVisibility(View.GONE);
            return;

        });


        // Fixed starting position, used unless a current location is already known and lies in
        // Japan.
        LatLng initialPosition = new LatLng(35.670446, 139.748177);//初期値


        if (mGoogleMap != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {

            Location location = mGoogleMap.getMyLocation();

            if (location != null) {

                if (getCountryCode(location).equals("JP")) {

                    initialPosition = new LatLng(location.getLatitude(), location.getLongitude());

                }

            }

        }


        // The camera jumps there at zoom 11.4 with no animation.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialPosition, 11.4f));


        // Spot loading starts only here, once the map can take markers.
        mSpotData = null;
        requestSpotList();


    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mGoogleMap != null){
            DLog.e("zoom", ""+mGoogleMap.getCameraPosition().zoom);
            AppApplication application = (AppApplication)getApplication();


           // The camera zoom and center are saved as strings on every pause, whether or not the
           // activity is finishing.
           application.setPrefString("map_location_zoom", ""+mGoogleMap.getCameraPosition().zoom);
           application.setPrefString("map_location_lat", ""+mGoogleMap.getCameraPosition().target.latitude);
           application.setPrefString("map_location_lng", ""+mGoogleMap.getCameraPosition().target.longitude);


        }

        // When finishing, the running task is cancelled, the map is cleared and the shared state
        // is set to null. Static fields such as myCircle and mSpotData outlive the activity and
        // would otherwise keep its map objects alive.
        if (isFinishing()) {

            hideProgress(true);        // プログレスを消す

            if (asyncRequest != null) {

                if (!asyncRequest.isCancelled()) {

                    asyncRequest.cancel(true);

                }

            }

             if (mGoogleMap != null) {
                 mGoogleMap.clear();
             }
             mGoogleMap = null;
             mSpotData = null;
             myCircle = null;
             mMarkerList = null;
            mSelectMarker = null;
            mSelectMarkerSpotId = null;
        }
    }

    @Override
    protected void onDestroy() {
        DLog.e(TAG, "onDestroy");
        // A spot request still pending no longer holds the service.
        try {
            // The exception is ignored because a callback may already have unbound this
            // connection.
            unbindService(mApiServiceConnection);
        } catch (Exception e) { }

        super.onDestroy();
    }

    /**
     * Asks Geocoder, with Locale.JAPAN, for up to two addresses and returns the first one's
     * country code. Any exception, such as no results, an I/O error or a null location, only logs
     * and returns the initial empty code. Callers compare the result with "JP", so a failure
     * counts as outside Japan.
     */
    private String getCountryCode(Location location){
        String code = "";
        try {

            Geocoder coder = new Geocoder(getApplicationContext(), Locale.JAPAN);

            List<Address> address = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
            code = address.get(0).getCountryCode();

        } catch (Exception e) {

            DLog.e("onClickGoMyLocation", "Error");

        }

        return code;

    }


    /**
     * The explicit class sends the VIEW intent to the Google Maps app. The daddr parameter sets
     * only the destination; for example, a destination of (35.1, 139.2) becomes daddr=35.1,139.2.
     * After the launch, the route button is hidden.
     */
    private void openMapApp() {

        String lat  = Double.toString(mDestinationLatLng.latitude);
        String lng  = Double.toString(mDestinationLatLng.longitude);

        Intent intent = new Intent();

        // Mapのパッケージ指定
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");

        // 現在地から目的地までの経路地図アプリを起動する
        intent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%s,%s", lat, lng)));
        startActivity(intent);

        findViewById(R.id.go_root_btn).setVisibility(View.GONE);
    }

    /**
     * Either fine or coarse location permission is enough, the same test the inline checks
     * elsewhere in this class use.
     */
    public boolean havePermission() {

        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

}
