/*
 * Shows the user's saved spots in two tabs: a calendar web page and a list read from PointSaveDB.
 * On creation, the stored point ids are sent to APIRequestService over a bound connection. A
 * successful response is kept in mResult and written back to the database on a background task,
 * and then the list adapter is rebuilt. On each resume, and after each deletion, the calendar URL
 * is rebuilt from the app's spot ids and the month and today values the page reported, and it is
 * loaded only if it changed. The isEdit flag shows or hides a delete button on every row, and both
 * the long press and that button open a confirmation dialog that leads to deleteFunction.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.services.APIRequestService;
import com.velranor.android.SakuraKaika.utils.Alert;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.URLUtils;
import com.velranor.android.SakuraKaika.utils.WebViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
MySpotActivity
 */

public class MySpotActivity extends AppBaseActivity {
    private ListView mSpotListView;
    private WebView mCalendarWebView;
    private Button mSpotButton;
    private Button mCalendarButton;
    /**
     * Last URL handed to the WebView. loadCalendarWeb compares against it, so an unchanged URL is
     * not loaded again.
     */
    private String mRequestUrl = "";
    private View mEditView;
    /**
     * Month and today values last passed to getCalendarDate. Both start empty, so the first
     * calendar URL carries empty m and today parameters.
     */
    private String mCalendarMonth = "";
    private String mCalendarToday = "";
    /**
     * Always created as a SpotAdapter. Several methods cast it back to reach mDataList, and it
     * stays null until setSpotListAdapter finds a non-null list.
     */
    private ArrayAdapter<ArrayList<HashMap<String, String>>> mListAdapter;
    /**
     * Stays null when there are no stored spots, because getSpotListAndSave then returns before
     * building it.
     */
    private ServiceConnection mApiServiceConnection;
    /**
     * API response from the last successful spot request. It stays null until that succeeds and is
     * used to attach spot details when a row is clicked.
     */
    private JSONArray mResult = null;
    /**
     * Edit mode. When true, getView shows the delete button on every row.
     */
    private Boolean isEdit = false;


    /**
     * Tab ids accepted by changeView.
     */
    private final static int TYPE_CALENDAR = 0;
    private final static int TYPE_SPOT = 1;

    /**
     * init must find the views before connectCalendarWeb configures the WebView. The server
     * request is started only here, once per creation, while onResume refreshes the display on
     * every return.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_spot);
        setNavigationColor(R.color.white);
        init();
        connectCalendarWeb();
        getSpotListAndSave();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a network, both views are hidden and the method returns before any load or list
        // work, leaving only the go-back dialog.
        boolean isNet = ((AppApplication)getApplication()).isNetworkConnectionNow();
        if (!isNet) {
            String message = getString(R.string.is_not_network_alert_text);
            showDialog(message, CustomDialogFragment.DialogType.kDialogGoBack, this);
            mCalendarWebView.setVisibility(View.INVISIBLE);
            mSpotListView.setVisibility(View.INVISIBLE);
            return;
        }

        loadCalendarWeb();

        // The list is read again here so the emptiness check matches what setSpotListAdapter is
        // about to display.
        PointSaveDB pointSaveDB = new PointSaveDB(getApplication(), PointSaveDB.READ);
        ArrayList<HashMap<String, String>> current = pointSaveDB.getMySpotList();
        setSpotListAdapter();

        // A non-empty list needs nothing more. A null or empty list shows the "no spots" message
        // with the go-back dialog type.
        if (current != null && current.size() > 0) return;

        String message = getString(R.string.myspot_none_text);
        showDialog(message, CustomDialogFragment.DialogType.kDialogGoBack, this);

    }

    @Override
    protected void onDestroy() {
        // A request still pending no longer holds the service.
        try {
            // A callback may already have unbound this connection. The catch lets super.onDestroy
            // run even when unbinding fails.
            unbindService(mApiServiceConnection);
        } catch ( Exception e ) {
        }
        super.onDestroy();
    }

    private void init() {

        // The inherited flag is set before any view work.
        isMySpotPage = true;
        mSpotListView = findViewById(R.id.list_myspot);
        mCalendarWebView = findViewById(R.id.calendar_web);
        View backBtnLayout = findViewById(R.id.webview_back_btn);
        mSpotButton = findViewById(R.id.button_tab_myspot);
        mCalendarButton = findViewById(R.id.button_tab_calendarweb);
        mEditView = findViewById(R.id.navigation_edit);
        View navView = backBtnLayout.findViewById(R.id.navigation_view);
        navView.setBackgroundColor(getResources().getColor(R.color.clear));

        // The screen always opens on the calendar tab.
        changeView(TYPE_CALENDAR);
    }

    private void getSpotListAndSave() {
        PointSaveDB pointSaveDB = new PointSaveDB(getApplication(), PointSaveDB.READ);
        ArrayList<HashMap<String, String>> current = pointSaveDB.getMySpotList();

        int currentSize = 0;
        // With no stored spots, no request is made and mApiServiceConnection stays null.
        if (current == null || current.size() <= 0) return;

        final String[] spotIds = new String[current.size()];
        if (current != null) currentSize = current.size();
        if (currentSize <= 0) return;

        // Collects each row's point_id in list order. Rows with point_id "12" and "34" give
        // sendSpotIds "12,34".
        for (int i = 0; i < current.size(); i++) {
            spotIds[i] = current.get(i).get("point_id");
        }

        final String sendSpotIds = TextUtils.join(",", spotIds);

        mApiServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The request is sent as soon as the binding delivers the service. Each result
                // callback below unbinds first, so one binding serves exactly one request.
                APIRequestService apiService = ((APIRequestService.LocalBinder)service).getBindService();
                apiService.requestSpotList(sendSpotIds, false, new APIRequestService.APICallBack() {
                    @Override
                    public void requestSuccsess(int statusCode, JSONArray response, String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        } catch ( Exception e ) {
                            /*
                            何らかの状態でunbindService時にIllegalArgumentExceptionが発生する
                             */
                        }

                        // The response is kept for row clicks before the database is updated. The
                        // write runs on AsyncDBSave so the inserts happen off the main thread.
                        mResult = response;
                        (new AsyncDBSave()).execute(response);
                    }

                    /*
                    * requestMaintenance
                    * サーバーメンテナンスエラーが発生した場合
                    */
                    @Override
                    public void requestMaintenance(int statusCode, JSONArray response, String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        } catch ( Exception e ) {
                            /*
                            何らかの状態でunbindService時にIllegalArgumentExceptionが発生する
                             */
                        }
                        // A maintenance result ends with the finish dialog type instead of
                        // go-back.
                        showDialog( message, CustomDialogFragment.DialogType.kDialogFinish );
                    }

                    /*
                    * requestOutOfService
                    * サービス停止エラーが発生した場合
                    */
                    @Override
                    public void requestOutOfService(int statusCode, JSONObject response, String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        } catch ( Exception e ) {
                            /*
                            何らかの状態でunbindService時にIllegalArgumentExceptionが発生する
                             */
                        }

                        // optString gives an empty string for a missing key, so without
                        // alert_button_link the button only sends the task to the back.
                        final String buttonText = response.optString("alert_button_text");
                        final String linkText = response.optString("alert_button_link");

                        Alert.show(
                                getString(R.string.alert_title_confirmation),
                                message,
                                buttonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(linkText)) {
                                            // Opens the link in whatever app handles ACTION_VIEW
                                            // for that URI, then moves the task to the back.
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
                                MySpotActivity.this
                        );


                    }

                    /*
                    * requestFaild
                    */
                    @Override
                    public void requestFaild(int statusCode, JSONArray response, String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        } catch ( Exception e ) {
                            /*
                            何らかの状態でunbindService時にIllegalArgumentExceptionが発生する
                             */
                        }

                        // Only when the server sent neither a message nor any data is the generic
                        // connection error shown. Otherwise the server's message is shown, even if
                        // it is empty.
                        if ("".equals(message) && response.length() <= 0) {

                            String errorMessage = getString(R.string.connection_error_message);
                            showDialog( errorMessage, CustomDialogFragment.DialogType.kDialogGoBack, MySpotActivity.this );

                        } else {

                            showDialog( message, CustomDialogFragment.DialogType.kDialogGoBack, MySpotActivity.this );

                        }

                    }

                    /*
                    * requestAbnormalTermination
                    */
                    @Override
                    public void requestAbnormalTermination(int statusCode, JSONArray response, String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        } catch ( Exception e ) {
                            /*
                            何らかの状態でunbindService時にIllegalArgumentExceptionが発生する
                             */
                        }

                        // An abnormal termination always shows the generic connection error and
                        // ignores the server message.
                        String errorMessage = getString(R.string.connection_error_message);
                        showDialog( errorMessage, CustomDialogFragment.DialogType.kDialogGoBack, MySpotActivity.this );

                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {

            }
        };

        // BIND_AUTO_CREATE starts APIRequestService if needed. The request only goes out once
        // onServiceConnected runs.
        Intent intent = new Intent(getApplication(), APIRequestService.class);
        bindService(intent, mApiServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private void connectCalendarWeb() {
        WebSettings webSettings = mCalendarWebView.getSettings();
        // JavaScript is needed for the calendar page and the HTMLOUT bridge. File access is off
        // and the cache is bypassed, so each load fetches fresh data.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes the inherited javaScriptInterface object to page scripts under the name HTMLOUT.
        mCalendarWebView.addJavascriptInterface(javaScriptInterface, "HTMLOUT");
        mCalendarWebView.setWebViewClient(new CustomWebViewClient());
    }

    private void loadCalendarWeb() {
        AppApplication app = (AppApplication) getApplication();
        String spotIds = app.getMySpotIds();

        // Each step adds one parameter to the previous result, so the final URL carries spot_ids,
        // m, today and language. For example, with ids "12,34" and empty m and today, all four
        // keys are present and the last two are empty.
        String calendarURL = app.setQueryParameter(AppConfig.URL_WEB_CALENDAR_PAGE, "spot_ids", spotIds );
        calendarURL = app.setQueryParameter( calendarURL, "m", mCalendarMonth );
        calendarURL = app.setQueryParameter( calendarURL, "today", mCalendarToday );
        calendarURL = URLUtils.setQueryParameter( calendarURL, "language", getString(R.string.language) );

        DLog.e("calendarURL", calendarURL);

        // The comparison ignores case. An unchanged URL is not reloaded, so returning to the
        // screen keeps the page where it was.
        if (!mRequestUrl.equalsIgnoreCase(calendarURL)) {
            mRequestUrl = calendarURL;
            WebViewUtils.loadUrlWithSecret(mCalendarWebView, calendarURL);
        }
    }

    @Override
    public void getCalendarDate(String m, String today) {
        // The values are only stored here. The next loadCalendarWeb puts them into the URL, and
        // because that URL then differs from mRequestUrl, the page is reloaded.
        mCalendarMonth = m;
        mCalendarToday = today;
    }

    @Override
    public void failedLoad() {
        // The null guard returns early, before any change to visibility and before
        // super.failedLoad is called.
        if (mCalendarWebView == null) return;

        mCalendarWebView.setVisibility(View.INVISIBLE);
        super.failedLoad();
    }

    @Override
    public void doReloadWebview() {

        if (mCalendarWebView == null) return;

        // Makes the view visible again after failedLoad hid it, then reloads the current page.
        mCalendarWebView.setVisibility(View.VISIBLE);
        mCalendarWebView.reload();
    }


    private void setSpotListAdapter() {
        PointSaveDB pointSaveDB = new PointSaveDB(getApplication(), PointSaveDB.READ);
        final ArrayList<HashMap<String, String>> dataList = pointSaveDB.getMySpotList();

        // A null list leads straight to the "no spots" dialog, and no adapter is built.
        if (dataList == null) {
            noDataBack();
            return;
        }

        // Any exception while wiring the list is swallowed, which leaves the list without an
        // adapter or listeners.
        try {
            /**
             SpotAdapterを生成
             */
            mListAdapter = new SpotAdapter(this, R.layout.cell_my_spot, dataList);

            /*  Spotのリスト一覧を表示  */
            mSpotListView.setAdapter(mListAdapter);

            /*  Spotのリスト一覧が押された時  */
            mSpotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    intent.setClass(getApplication(), WebViewActivity.class);
                    try {
                        // dataList is the same object as the adapter's mDataList, so positions
                        // still match after deleteFunction removes a row.
                        String spotId = dataList.get(position).get("point_id");
                        intent.putExtra("spot_id", spotId);
                        // mResult is null until the request succeeds, and then no JSON extra is
                        // attached. The surrounding catch makes sure the activity still starts,
                        // carrying at least the spot_id if that was set.
                        JSONObject prefSpotData = getPrefSpotData(spotId, null, mResult);
                        if (prefSpotData != null) {
                            intent.putExtra("intent_json_object", prefSpotData.toString());
                        }
                    } catch (Exception e) {
                    }
                    // Every row opens the growth page in WebViewActivity with this flag set.
                    intent.putExtra("growth_state_flag", true);
                    intent.putExtra("request_url", AppConfig.URL_WEB_GROWTH_PAGE);
                    startActivity(intent);
                }
            });

            mSpotListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // リスト要素が長押しされた場合の処理
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    DLog.e("ITEMLONGCLICK", "LONGCLICK");

                    // The id and name come from the adapter's current list, which is then passed
                    // to the remove dialog together with the position.
                    String pointId = ((SpotAdapter) mListAdapter).mDataList.get(position).get("point_id");
                    String message = String.format(getString(R.string.alert_message_myspot_delete),
                            ((SpotAdapter) mListAdapter).mDataList.get(position).get("name"));

                    // The dialog receives both the point id and the position, because
                    // deleteFunction needs the id for the database and the position for the list.
                    showDialog(null, message, pointId,
                            CustomDialogFragment.DialogType.kDialogRemoveMySpot, position, MySpotActivity.this);

                    /* true: 長押しイベントを消費する */
                    return true;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * deleteFunction
     * 　スポットを削除する
     *
     * @param num     position
     * @param pointId スポットID
     */
    @Override
    public void deleteFunction(int num, String pointId) {
        // Both values are logged before anything is changed.
        DLog.e("num", "" + num);
        DLog.e("pointId", pointId);

        //DB削除
        PointSaveDB pointSaveDB = new PointSaveDB(getApplication(), PointSaveDB.WRITE);
        // The row is not deleted. The only value given besides the id is "0", and every other
        // field is passed as null.
        pointSaveDB.updatePointSave(pointId, null, null, "0", null, null, null, null, null, null, null);

        //adapter削除
        ((SpotAdapter) mListAdapter).mDataList.remove(num);
        // Both notifications are sent after the row is removed from the shared list, so the
        // ListView redraws without it.
        mListAdapter.notifyDataSetChanged();
        mListAdapter.notifyDataSetInvalidated();

        //netcalendarの情報も変えるため
        loadCalendarWeb();

        // When the last spot is removed, the user gets the same "no spots" go-back dialog as on an
        // empty start.
        if (((SpotAdapter) mListAdapter).mDataList.size() <= 0) {
            //　スポットが無くなったら戻る
            noDataBack();
        }
    }

    private void noDataBack() {
        // Shared by setSpotListAdapter on a null list and by deleteFunction when the list becomes
        // empty.
        String message = getString(R.string.myspot_none_text);
        showDialog(message, CustomDialogFragment.DialogType.kDialogGoBack, this);
    }

    /**
     * AsyncDBSave
     * 　非同期でのDB保存処理
     */
    class AsyncDBSave extends AsyncTask<JSONArray, Void, Void> {

        public AsyncDBSave() {

        }

        @Override
        protected Void doInBackground(JSONArray... params) {
            // A missing argument ends the task with no database work. onPostExecute still runs and
            // rebuilds the list.
            if (params == null || params.length <= 0) return null;

            PointSaveDB pointSaveDB = new PointSaveDB(getApplication(), PointSaveDB.WRITE);
            JSONArray response = params[0];
            // Each element is inserted separately, so one element that cannot be read does not
            // stop the rest.
            int dataSize = response.length();
            for (int j = 0; j < dataSize; j++) {
                try {
                    JSONObject obj = response.getJSONObject(j);
                    // getString throws JSONException for a missing key, so an object without
                    // spot_id, name, address_pref, geo_catch_day or stage is skipped. The full
                    // object is also stored as a string.
                    pointSaveDB.insertPointSave(obj.getString("spot_id"), obj.getString("name"),
                            obj.getString("address_pref"), obj.getString("geo_catch_day"),
                            obj.getString("stage"), obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every insert is done, so the rebuilt list reads the
            // updated database.
            setSpotListAdapter();
        }
    }

    /// customAdapter
    /// 自作のadapter
    class SpotAdapter extends ArrayAdapter<ArrayList<HashMap<String, String>>> {

        /**
         * Same list object the activity passed in. deleteFunction and the click handlers read and
         * change it directly.
         */
        public ArrayList<HashMap<String, String>> mDataList;
        int mResouce;
        LayoutInflater mLayoutInflater;

        public SpotAdapter(Context context, int resource, ArrayList<HashMap<String, String>> datalist) {
            // No objects are given to the superclass, so getCount below is what sizes the list.
            super(context, resource);
            mDataList = datalist;
            mResouce = resource;
            mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing.
            return mDataList == null ? 0 : mDataList.size();
        }

        /// listviewの一行のビューを作成
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused and only inflated when none is passed in. Every field below
            // is set again, because a reused row still holds its old content.
            View view = convertView;
            if (view == null) {
                view = mLayoutInflater.inflate(mResouce, null);
            }

            //  スポットタイトル
            TextView title = view.findViewById(R.id.cell_title);

            //   各々のデータを取得して表示処理
            HashMap<String, String> hashMap = mDataList.get(position);
            title.setText(hashMap.get("name"));

            //  スポットのアドレス・管轄
            TextView message = view.findViewById(R.id.cell_message);
            message.setText((hashMap.get("address_pref")));

            //  スポットのステージアイコン設定
            String stage = hashMap.get("stage");
            int stageNumber = 0;
            if (stage != null) {
                // A non-null stage must be numeric text, because parseInt is called on it without
                // a catch. A null stage counts as 0.
                stageNumber = Integer.parseInt(stage);
            }

            ImageView stageImage = view.findViewById(R.id.cell_ic_image);

            // Stage 0 uses icon 5 and stages 1 to 4 use the matching icon. Any other value leaves
            // the image unchanged, which on a recycled row is the previous row's icon.
            switch (stageNumber) {
                case 0:
                    stageImage.setImageResource(R.drawable.ic_spot_my_5);
                    break;
                case 1:
                    stageImage.setImageResource(R.drawable.ic_spot_my_1);
                    break;
                case 2:
                    stageImage.setImageResource(R.drawable.ic_spot_my_2);
                    break;
                case 3:
                    stageImage.setImageResource(R.drawable.ic_spot_my_3);
                    break;
                case 4:
                    stageImage.setImageResource(R.drawable.ic_spot_my_4);
                    break;
            }

            TextView deleteButton = view.findViewById(R.id.cell_delete_btn);
            // Visibility follows isEdit on every bind, so onClickEdit only has to call
            // notifyDataSetChanged to show or hide every button.
            if (isEdit) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            // The id and position are captured for this bind. The name is read from the list when
            // the button is pressed.
            final String pointId = hashMap.get("point_id");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String message = String.format(getString(R.string.alert_message_myspot_delete), ((SpotAdapter) mListAdapter).mDataList.get(position).get("name"));
                    showDialog(null, message, pointId,
                            CustomDialogFragment.DialogType.kDialogRemoveMySpot, position, MySpotActivity.this);
                }
            });

            return view;
        }
    }

    /**
     * Puts the tabs into one of two states. In each state the active tab's button is disabled and
     * colored active, and the other tab's views are hidden.
     */
    void changeView(int type) {
        switch (type) {
            case TYPE_CALENDAR:
                // The active tab's button is disabled so pressing it again does nothing.
                mCalendarButton.setEnabled(false);
                mCalendarButton.setBackgroundColor(getResources().getColor(R.color.tab_active));
                /*  WebView の　背景画像を表示  */
                View webNav = findViewById(R.id.webview_back_btn);
                webNav.setVisibility(View.VISIBLE);

                /*  WebView を表示  */
                mCalendarWebView.setVisibility(View.VISIBLE);

                /*  左TABを表示  */
                findViewById(R.id.left_tab_top).setVisibility(View.VISIBLE);
                findViewById(R.id.left_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_active));


                /*  マイスポットのボタンを押した状態で表示  */
                mSpotButton.setEnabled(true);
                mSpotButton.setBackgroundColor(getResources().getColor(R.color.tab_nonactive));

                /*  マイスポットのリストを非表示  */
                mSpotListView.setVisibility(View.GONE);

                //  マイスポットタブを非表示
                findViewById(R.id.navigation_bar).setVisibility(View.GONE);
                //  右TABを非表示
                findViewById(R.id.right_tab_top).setVisibility(View.INVISIBLE);
                findViewById(R.id.right_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_nonactive));
                break;

            case TYPE_SPOT:
                /*  マイスポットを表示  */
                mSpotButton.setEnabled(false);
                mSpotButton.setBackgroundColor(getResources().getColor(R.color.tab_active));

                /*  マイスポットのリストを表示  */
                mSpotListView.setVisibility(View.VISIBLE);

                //  マイスポットタブを表示
                findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
                //  右TABを表示
                findViewById(R.id.right_tab_top).setVisibility(View.VISIBLE);
                findViewById(R.id.right_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_active));

                /*  カレンダーボタンを押した状態で表示  */
                mCalendarButton.setEnabled(true);
                mCalendarButton.setBackgroundColor(getResources().getColor(R.color.tab_nonactive));

                /*  WebView の　背景画像を非表示  */
                findViewById(R.id.webview_back_btn).setVisibility(View.GONE);

                /*  WebView を非表示  */
                mCalendarWebView.setVisibility(View.GONE);

                findViewById(R.id.left_tab_top).setVisibility(View.INVISIBLE);
                findViewById(R.id.left_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_nonactive));
                break;
        }
    }

    public void onClickCalendar(View v) {
        // Leaving the spot tab hides the edit control and turns edit mode off, so the delete
        // buttons are hidden on return.
        changeView(TYPE_CALENDAR);
        mEditView.setVisibility(View.INVISIBLE);
        initEdit();
    }

    public void onClickMYSpotButton(View v) {
        // Only the spot tab shows the edit control. Edit mode itself is left as it was.
        changeView(TYPE_SPOT);
        mEditView.setVisibility(View.VISIBLE);

    }

    public void initEdit() {
        // Turns edit mode off only if it is on, through the same toggle the edit control uses.
        if (isEdit) {
            onClickEdit(mEditView);
        }
    }
    public void onClickEdit(View v) {
        // Flips isEdit and redraws, so getView shows or hides the delete buttons. This needs
        // mListAdapter to have been created.
        if (isEdit) {
            isEdit = false;
            mListAdapter.notifyDataSetChanged();
        } else {
            isEdit = true;
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void outSeason() {
        // Switches to the spot tab, hides the bottom bar that holds the tabs, and shows the edit
        // control.
        changeView(TYPE_SPOT);
        findViewById(R.id.btm_bar).setVisibility(View.GONE);
        mEditView.setVisibility(View.VISIBLE);
    }

}
