/*
 * Shows the stamp rally screen. It has a grid of numbered stamp cells and a list of cleared spots,
 * both read from the local PointSaveDB. On creation it reports the cleared count for tracking and
 * binds APIRequestService to fetch server data for the cleared spot IDs. A successful response is
 * kept in mResult and written to the database on a background task, after which the list is
 * rebuilt. onResume rebuilds both the list and the grid from the database. The two tab buttons
 * switch which view is visible, the share button fills a preference template with the cleared
 * count, and tapping a list row opens the growth page in WebViewActivity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.services.APIRequestService;
import com.velranor.android.SakuraKaika.utils.Alert;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.CheckUtil;
import com.velranor.android.SakuraKaika.utils.DLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampRallyActivity extends AppBaseActivity {

    /**
     * Tab selectors passed to changeTabColor.
     */
    final static int STAMP = 1;
    final static int CLEAR = 2;

    private View mBtnStamp;
    private View mBtnClear;
    private StampRallyAdapter mListAdapter;
    private StampAdapter mStampAdapter;
    private ListView mClearList;
    private GridView mGridStamp;
    /**
     * Number of cleared spots from the last loadListAndGrid. It fills [count] in the share text
     * and stays 0 until the database returns a list.
     */
    private int mClearCount = 0;
    /**
     * Created in getSpotListAndSave and unbound in every API callback and in onDestroy. It stays
     * null when the database returns no list, so no bind happens.
     */
    private ServiceConnection mApiServiceConnection;
    /**
     * Text of the last selected tab button, sent as spot_name when sharing is tracked.
     */
    private String currentTabTitle;

    /**
     * The last successful spot list response, searched by getPrefSpotData when a list row is
     * tapped. It is null until the request succeeds.
     */
    private JSONArray mResult = null;
    @Override
    protected void onDestroy() {
        DLog.e(getClass().getName(),"onDestroy");
        mResult = null;
        // A request still pending no longer holds the service.
        try {
            // The try absorbs the exception thrown when a callback already unbound the connection
            // or no bind ever happened.
            unbindService(mApiServiceConnection);
        }catch (Exception e){

        }
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_rally);

        currentTabTitle = getString(R.string.stamprally_button_stamprally);

        // The title starts with a count of "0" until setAdapter replaces it with the database
        // count.
        String navi_title = String.format(getString(R.string.activity_stamp_rally_title),"0");
        setTitleText(navi_title);
        setNavigationColor(R.color.white);

        init();

        getSpotListAndSave();

        // The location permission is requested only when geofence notifications are possible.
        if(CheckUtil.canGeofenceNotification()) {
            checkAndRequestLocationPermission(StampRallyActivity.this);
        }
    }

    private void sendStampCount(int count) {
        Bundle params = new Bundle();
        params.putString("stamp_count", "" + count);
        AppApplication.instance.sendTracking("view_stamp_rally", params);
    }

    private void getSpotListAndSave() {
        PointSaveDB db = new PointSaveDB(getApplication(), PointSaveDB.READ);
        ArrayList<HashMap<String, String>> list = db.getClearSpotList();
        // A null list is reported as a count of 0 and skips the server request entirely.
        if (list == null) {
            sendStampCount(0);
            return;
        }
        sendStampCount(list.size());
        String[] ids = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            ids[i] = list.get(i).get("point_id");
        }

        // Point IDs are sent as one comma-separated string; for example, IDs "12" and "40" become
        // "12,40".
        final String sendSpotIds = TextUtils.join(",", ids);

        mApiServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                APIRequestService myService = ((APIRequestService.LocalBinder) service).getBindService();
                // Every callback first unbinds, so the service is held only for the duration of
                // this one request.
                myService.requestSpotList(sendSpotIds,  false , new APIRequestService.APICallBack() {
                    @Override
                    public void requestSuccsess(int status,JSONArray result,String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        }catch (Exception e){

                        }
                        mResult = result;
                        // The response is saved on a background task, and the list is refreshed in
                        // its onPostExecute.
                        new AsyncDBSave().execute(result);
                    }

                    @Override
                    public void requestMaintenance(int status,JSONArray result,String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        }catch (Exception e){

                        }
                        showDialog(message, CustomDialogFragment.DialogType.kDialogFinish);
                    }

                    @Override
                    public void requestOutOfService(int status,JSONObject result,String message) {

                        try {
                            unbindService(mApiServiceConnection);
                        }catch (Exception e){

                        }

                        // optString returns an empty string for a missing key, so a response
                        // without a link falls through to just moving the task back.
                        String alertButtonText = result.optString("alert_button_text");
                        String alertButtonLink = result.optString("alert_button_link");

                        Alert.show(getString(R.string.alert_title_confirmation), message, alertButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The first button opens the link when one is given. Both buttons
                                // then send the task to the background instead of closing the
                                // activity.
                                if (!TextUtils.isEmpty(alertButtonLink)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alertButtonLink));
                                    startActivity(intent);
                                }
                                moveTaskToBack(true);
                            }
                        }, getString(R.string.button_app_exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                moveTaskToBack(true);
                            }
                        }, StampRallyActivity.this);


                    }

                    @Override
                    public void requestFaild(int status,JSONArray result,String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        }catch (Exception e){

                        }

                        // An empty message with an empty result array gets the generic connection
                        // error text. Otherwise the server's message is shown.
                        if(("".equals(message)) && result.length() <= 0){
                            showDialog(getString(R.string.connection_error_message), CustomDialogFragment.DialogType.kDialogGoBack,StampRallyActivity.this);
                        }else {
                            showDialog(message, CustomDialogFragment.DialogType.kDialogGoBack,StampRallyActivity.this);
                        }

                    }

                    @Override
                    public void requestAbnormalTermination(int status,JSONArray result,String message) {
                        try {
                            unbindService(mApiServiceConnection);
                        }catch (Exception e){

                        }
                        // Abnormal termination always shows the generic connection error, whatever
                        // message the server returned.
                        showDialog(getString(R.string.connection_error_message), CustomDialogFragment.DialogType.kDialogGoBack,StampRallyActivity.this);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        Intent bindIntent = new Intent(getApplication(), APIRequestService.class);
        bindService(bindIntent, mApiServiceConnection, Context.BIND_AUTO_CREATE);


    }

    @Override
    public void onClickShare(View view) {
        AppApplication app = (AppApplication)getApplication();
        String template = app.getPrefString("share_format_visit","");
        String url = app.getPrefString("share_url","");
        String hash_tag = app.getPrefString("share_hash_tag","");

        if(template != null && url != null && hash_tag != null){
            String shareText = template.replace("[share_url]",url).replace("[share_hash_tag]",hash_tag).replace("[count]","" + mClearCount);
            shareIntent(shareText);
        }
        // The share event is tracked even when the share text was not built.
        Bundle params = new Bundle();
        params.putString("spot_name", currentTabTitle);
        AppApplication.instance.sendTracking("share", params);
    }

    private void init(){
        mBtnStamp = findViewById(R.id.button_tab_stamprally);
        // The stamp tab starts selected. Its button is disabled so it can't be tapped again, while
        // the list tab stays enabled.
        mBtnStamp.setEnabled(false);

        mBtnClear = findViewById(R.id.button_tab_clearlist);
        changeTabColor(STAMP);

        mGridStamp = findViewById(R.id.grid_stamp_rally);
        mClearList = findViewById(R.id.stamp_rally_list);

        View navigation_bar =  findViewById(R.id.navigation_bar);
        View navigation_share =  navigation_bar.findViewById(R.id.navigation_share);
        // The share icon in the navigation bar is hidden by default in the layout and shown only
        // on this screen.
        navigation_share.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list and grid are rebuilt from the database on every resume, so they reflect any
        // clears saved while another screen was in front.
        loadListAndGrid();

    }

    /**
     * Gives the chosen tab the active color and its top marker, and gives the other tab the
     * inactive color with its marker hidden. Any other type value changes nothing.
     */
    private void changeTabColor(int type){
        switch (type){
            case STAMP:
                mBtnClear.setBackgroundColor(getResources().getColor(R.color.tab_nonactive));
                mBtnStamp.setBackgroundColor(getResources().getColor(R.color.tab_active));
                findViewById(R.id.left_tab_top).setVisibility(View.VISIBLE);
                findViewById(R.id.left_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_active));
                findViewById(R.id.right_tab_top).setVisibility(View.INVISIBLE);
                findViewById(R.id.right_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_nonactive));
                break;
            case CLEAR:
                mBtnStamp.setBackgroundColor(getResources().getColor(R.color.tab_nonactive));
                mBtnClear.setBackgroundColor(getResources().getColor(R.color.tab_active));
                findViewById(R.id.right_tab_top).setVisibility(View.VISIBLE);
                findViewById(R.id.right_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_active));
                findViewById(R.id.left_tab_top).setVisibility(View.INVISIBLE);
                findViewById(R.id.left_tab_top_bg).setBackgroundColor(getResources().getColor(R.color.tab_nonactive));

                break;
        }
    }

    public void onClickClearList(View view){
        currentTabTitle = ((Button)view).getText().toString();
        // Each tab disables itself and enables the other, so only the inactive tab can be tapped.
        // Then the grid and list swap visibility.
        view.setEnabled(false);
        mBtnStamp.setEnabled(true);

        changeTabColor(CLEAR);

        mGridStamp.setVisibility(View.GONE);
        mClearList.setVisibility(View.VISIBLE);
    }

    public void onClickStampRally(View view){
        currentTabTitle = ((Button)view).getText().toString();
        view.setEnabled(false);
        mBtnClear.setEnabled(true);

        changeTabColor(STAMP);

        mGridStamp.setVisibility(View.VISIBLE);
        mClearList.setVisibility(View.GONE);
    }

    private void loadListAndGrid(){
        PointSaveDB db = new PointSaveDB(getApplication(),PointSaveDB.READ);
        ArrayList<HashMap<String,String>> list = db.getClearSpotList();
        // A null list leaves the current adapters, title and mClearCount as they were.
        if(list == null) return;
        mClearCount = list.size();
        setAdapter(list);
        setGrid(list.size());

    }
    /**
     * Builds the labels for the stamp grid and hands the cleared count to StampAdapter so the
     * first clear_count cells show a stamp.
     */
    private void setGrid(int clear_count){
        DLog.e(getClass().getName(),"setGrid");
        ArrayList<String> grid_titles =  new ArrayList<>();
        // 25個単位で切り捨てた数に50マスを足した数だけ表示する
        int len = (int)(Math.floor(clear_count / 25.000) * 25 ) + 50;

        // Every fifth cell (indexes 4, 9, 14 and so on) uses the stamp_rally_title format with its
        // number. The other cells show only the number, starting at 1.
        for (int i = 0; i < len; i++){

            if ( i % 5 == 4){
                grid_titles.add(String.format(getString(R.string.stamp_rally_title),(i + 1) + ""));
            }else {
                grid_titles.add((i + 1) + "");
            }
        }

        mStampAdapter = new StampAdapter(getApplication(), R.layout.grid_cell_stamp,grid_titles,clear_count);
        mGridStamp.setAdapter(mStampAdapter);


    }

    /**
     * Replaces the list adapter with a new one for list_Data and updates the navigation title with
     * list_Data's size.
     */
    private void setAdapter(ArrayList<HashMap<String, String>> list_Data){

        if(mClearList != null){
            String navi_title = String.format(getString(R.string.activity_stamp_rally_title),list_Data.size() + "");
            setTitleText(navi_title);
            mListAdapter = new StampRallyAdapter(this,R.layout.cell_stamp_rally,list_Data);

            mClearList.setAdapter(mListAdapter);
            mClearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String clearId = list_Data.get(position).get("point_id");
                    Intent intent = new Intent();
                    intent.setClass(getApplication(), WebViewActivity.class);
                    intent.putExtra("growth_state_flag",true);
                    intent.putExtra("spot_id",clearId);
                    intent.putExtra("request_url",AppConfig.URL_WEB_GROWTH_PAGE);

                    // The spot JSON is attached only when getPrefSpotData returns one, which it
                    // looks up using mResult. The page still opens without it.
                    JSONObject spot = getPrefSpotData(clearId,null,mResult);
                    if(spot != null){
                        intent.putExtra("intent_json_object",spot.toString());
                    }
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Grid adapter: it keeps its own label list, and getCount is overridden to use that list.
     */
    class StampAdapter extends ArrayAdapter<String>{
        ArrayList<String> mCellNames;
        int mResouce;
        LayoutInflater mLayoutInflater;
        int mStampCount;
        public StampAdapter(Context context, int resource,ArrayList<String> cell_names,int stamp_count){
            super(context, resource);
            mStampCount = stamp_count;
            mCellNames = cell_names;
            mResouce = resource;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(mCellNames == null) return 0;
            return mCellNames.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = mLayoutInflater.inflate(mResouce, null);
            }else {
                v = convertView;
            }

                // Stamp visibility and colors are set on every call because recycled cells still
                // carry the state of their previous position.
                if (position < mStampCount) {
                    v.findViewById(R.id.cell_stamp).setVisibility(View.VISIBLE);
                }else{
                    v.findViewById(R.id.cell_stamp).setVisibility(View.INVISIBLE);
                }
            TextView cell_text = v.findViewById(R.id.cell_text);
            cell_text.setText(mCellNames.get(position));
            // Even and odd positions swap text and background colors, giving a checkered look.
            if(position % 2 == 0){
                cell_text.setTextColor(getResources().getColor(R.color.stamp_gray));
                v.setBackgroundColor(getResources().getColor(R.color.white));
            }else {
                cell_text.setTextColor(getResources().getColor(R.color.white));
                v.setBackgroundColor(getResources().getColor(R.color.stamp_gray));
            }
            // Cells that show the formatted title get 16sp text, and plain number cells get 32sp.
            if ( position % 5 == 4){
                cell_text.setTextSize(16);
            }else {
                cell_text.setTextSize(32);
            }
            return v;
        }
    }

    /**
     * List adapter: each row of the cleared spots list is a map read from the database.
     */
    class StampRallyAdapter extends ArrayAdapter<String[]> {
        ArrayList<HashMap<String, String>> mTitles;
        int mResouce;
        LayoutInflater mLayoutInflater;
        public StampRallyAdapter(Context context, int resource,ArrayList<HashMap<String, String>> title){
            super(context, resource);
            mTitles = title;
            mResouce = resource;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(mTitles == null) return 0;
            return mTitles.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = mLayoutInflater.inflate(mResouce, null);
            }else {
                v = convertView;
            }
            TextView text_name = v.findViewById(R.id.text_name);
            text_name.setText(mTitles.get(position).get("name"));
            TextView text_adress = v.findViewById(R.id.text_adress);
            text_adress.setText(mTitles.get(position).get("address_pref"));
            TextView text_date = v.findViewById(R.id.text_date);
            // clear_save_datetime is parsed as epoch milliseconds and formatted with the date
            // pattern from resources. A parse or format failure leaves the date text unchanged.
            String dateString = mTitles.get(position).get("clear_save_datetime");
            if(dateString != null){
                try {
                    Date date = new Date(Long.parseLong(dateString));
                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.stamp_rally_date_format));
                    text_date.setText(sdf.format(date));
                }catch (Exception e){
                    // NOP
                }
            }
            ImageView icon_left = v.findViewById(R.id.icon_left);

            DLog.e("mTitles",mTitles.toString());

            String stageString = mTitles.get(position).get("stage");

            // A null or empty stage counts as 0, which shows the ic_spot_clear_5 icon. Stages 1 to
            // 4 get their matching icon, and any other value leaves the icon unchanged.
            int stage = (stageString != null && stageString.length() > 0)?Integer.parseInt(stageString):0;
            switch (stage){
                case 0:
                    icon_left.setImageResource(R.drawable.ic_spot_clear_5);
                    break;
                case 1:
                    icon_left.setImageResource(R.drawable.ic_spot_clear_1);
                    break;
                case 2:
                    icon_left.setImageResource(R.drawable.ic_spot_clear_2);
                    break;
                case 3:
                    icon_left.setImageResource(R.drawable.ic_spot_clear_3);
                    break;
                case 4:
                    icon_left.setImageResource(R.drawable.ic_spot_clear_4);
                    break;
            }
            return v;
        }


    }
    /**
     * Writes the server's spot objects into PointSaveDB off the main thread, then rebuilds the
     * list from the database.
     */
    class AsyncDBSave extends  AsyncTask<JSONArray, Void, Void> {

        public AsyncDBSave(){

            super();
        }

        @Override
        protected Void doInBackground(JSONArray ... list) {

            if(list == null || list.length <= 0) return null;

            PointSaveDB savedb = new PointSaveDB(getApplication(), PointSaveDB.WRITE);
            JSONArray response = list[0];
            // An object missing any of the five keys throws JSONException and is skipped. The
            // remaining objects are still saved.
            for (int i =0 ;i < response.length();i++) {

                try {
                    JSONObject data = response.getJSONObject(i);
                    savedb.insertPointSave(data.getString("spot_id"), data.getString("name")
                            ,data.getString("address_pref"),data.getString("geo_catch_day")
                            ,data.getString("stage"), data.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void datas) {
            // The database is reread after saving, so the list shows the stored rows rather than
            // the raw response. The grid, title count and mClearCount are not touched here.
            PointSaveDB db = new PointSaveDB(getApplication(), PointSaveDB.READ);
            ArrayList<HashMap<String, String>> results = db.getClearSpotList();

            // A null result leaves the current list in place.
            if(results == null) return;
            setAdapter(results);

        }

    }
}
