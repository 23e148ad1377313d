/*
 * Main menu screen. onCreate runs init, which stops with a finishing dialog when there is no
 * network and no cached spot_list. On first startup init launches the tutorial; otherwise it may
 * start the message service and ask once for notification permission. The tutorial and location
 * results come back through onActivityResult and startupLocationCheckAfter, which run init again.
 * onCreate then handles a launch from a notification: a geofence notice opens that spot's growth
 * page, and a push notice refreshes the latest info. onResume refreshes the stamp count and the
 * review prompt, and the buttons open the other screens.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.DLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppBaseActivity {
    /*
        メイン
     */

    // チュートリアル
    private static final int TUTORIAL_REQUEST = 500;

    /**
     * Toggles the debug overlay. Hiding it affects only the background and the clear button.
     * Showing it fills debug_text with the setradius and DEBUG_TEXT prefs, and fills debug_text2
     * with DEBUG_LOG. Unset prefs show as empty strings.
     */
    public void showDebugText(View v) {
        View bg = findViewById(R.id.debug_bg);
        Button btnClear = findViewById(R.id.debug_clear_btn);
        TextView debugTx = findViewById(R.id.debug_text);
        TextView debugTx2 = findViewById(R.id.debug_text2);

        if (bg.getVisibility() == View.VISIBLE) {
            bg.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
        } else {
            bg.setVisibility(View.VISIBLE);
            btnClear.setVisibility(View.VISIBLE);


            String text = ((AppApplication)getApplication()).getPrefString("DEBUG_TEXT","");
            debugTx.setText(((AppApplication)getApplication()).getPrefString("setradius","")+"の範囲で設定\n" + text);
            debugTx2.setText(((AppApplication)getApplication()).getPrefString("DEBUG_LOG",""));
        }
    }

    /**
     * Empties the shown log and writes null to the DEBUG_LOG pref. The next showDebugText then
     * reads the default, which is an empty string.
     */
    public void showDebugTextClear(View v) {
        TextView debugTx2 = findViewById(R.id.debug_text2);
        debugTx2.setText("");
        ((AppApplication) getApplication()).setPrefString("DEBUG_LOG", null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Tutorial result 1 marks first startup as done. If the location prompt was put off at
        // startup, that prompt is shown first; otherwise init runs again. Result 2 closes this
        // screen. GPS_REQUEST comes back through startupLocationCheckAfter.
        switch (requestCode) {
            case TUTORIAL_REQUEST:
                switch (resultCode) {
                    case OK: {
                        ((AppApplication) getApplication()).mFirstStartupFlag = true;
                        DLog.e("aaaaa","aaaaaaaa");
                        // The deferred flag is reset before the dialog opens, so the put-off
                        // location prompt is shown only once.
                        if (((AppApplication) getApplication()).mStartupNoLocationFlag == true){
                            DLog.e("ng","ng");
                            ((AppApplication) getApplication()).mStartupNoLocationFlag = false;
                            locationRequestDialog(true);
                        }else{
                            DLog.e("ok","ok");
                            // init reads firstStartUp again. If that pref is still 0, the tutorial
                            // is launched again.
                            init();
                        }
                    }
                    break;
                    case NG: {
                        finish();
                    }
                    break;
                }
                break;
            case GPS_REQUEST:
            {
                startupLocationCheckAfter();
            }
            break;
        }
    }

    @Override
    public void startupLocationCheckAfter(){
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.debug_btn).setVisibility(View.GONE);
        findViewById(R.id.debug_mode_text).setVisibility(View.GONE);
        // Stores this activity in the inherited instance field.
        instance = this;
        // init runs before notification handling. On first startup, the tutorial and a
        // notification's web view can therefore both be started.
        init();
        AppApplication app = (AppApplication) getApplication();

        // An ordinary launch carries no extra, gets NOTIFICATION_NONE, and matches no case.
        int notificationType = getIntent().getIntExtra("notification_type", AppConfig.NOTIFICATION_NONE);
        switch (notificationType) {
            case AppConfig.NOTIFICATION_GEOFENCE: {
                String geofence_key = getIntent().getStringExtra("spot_id");
                // spot_id also serves as the notification id under the tag "Notification". It must
                // be an integer string, because parseInt throws on anything else.
                if (geofence_key != null && geofence_key.isEmpty() == false) {
                    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel("Notification", Integer.parseInt(geofence_key));
                }
                Intent intent = new Intent();
                intent.setClass(getApplication(), WebViewActivity.class);
                intent.putExtra("spot_id", geofence_key);
                JSONObject json = null;
                try {
                    // Cached spot data for this key. Any exception is swallowed, so the web view
                    // still opens, just without intent_json_object.
                    json = getPrefSpotData(geofence_key, null, null);
                    if (json != null) {
                        intent.putExtra("intent_json_object", json.toString());
                    }
                }catch(Exception e) {}
                intent.putExtra("growth_state_flag", true);
                intent.putExtra("request_url", AppConfig.URL_WEB_GROWTH_PAGE);

                // Tracking is sent only when spot data was found. received_spot is always sent
                // first. received_my_spot follows only when checkMySpot returns 1, and a null key
                // throws so the my-spot lookup is skipped.
                if (json != null) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("spot_name", json.getString("name"));
                        AppApplication.instance.sendTracking("received_spot", bundle);

                        PointSaveDB db = new PointSaveDB(getApplication(), PointSaveDB.READ);
                        if (geofence_key == null) {
                            throw new Exception();
                        }
                        int mySpotFlag = db.checkMySpot(geofence_key);
                        if (mySpotFlag == 1) {
                            AppApplication.instance.sendTracking("received_my_spot", bundle);
                        }
                    }catch (Exception e) {}
                }
                // Started whatever the lookup and tracking outcome.
                startActivity(intent);
            }
            break;
            case AppConfig.NOTIFICATION_PUSH: {
                // A push notice starts no screen here; it only asks the application to fetch the
                // latest info.
                app.getLatestInfoData();
            }
            break;

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the count reflects spots cleared on other screens.
        setStampNum();

        // Re-asks only after returning from settings, on Android 13 or later, and only while
        // hasCheckedNotificationPermission is false. Setting both flags first stops repeat
        // requests.
        if (openedSettings
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasCheckedNotificationPermission) {
            openedSettings = false;
            hasCheckedNotificationPermission = true;
            checkNotificationPermission();
        }
        // The review request manager is asked on every resume and decides for itself whether to
        // show the prompt.
        AppApplication.instance.reviewRequestManager.showRequestReviewIfNeeded(this);
    }

    @Override
    protected void checkNotificationPermission() {
        // POST_NOTIFICATIONS exists only from Android 13, so each caller guards on TIRAMISU.
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The user's answer arrives through the permission result handling, keyed by
        // REQUEST_NOTIFICATION_CODE.
        ActivityCompat.requestPermissions(
                this,
                new String[]{permission},
                REQUEST_NOTIFICATION_CODE);
    }

    private void setStampNum(){
        TextView v = findViewById(R.id.staml_num_text);
        // The count is the number of rows getClearSpotList returns from a fresh read-only
        // PointSaveDB. Zero cleared spots shows "0".
        ArrayList<HashMap<String, String>> array = new  PointSaveDB(getApplication(),PointSaveDB.READ).getClearSpotList();
        v.setText(array.size() + "");
    }

    void init() {
        AppApplication application = (AppApplication) getApplication();
        // ネットワークチェック
        if (application.isNetworkConnectionNow() == false
            && application.getPrefString("spot_list",null) == null)
        {
            showDialog(getString(R.string.is_not_network_alert_text), AppBaseActivity.CustomDialogFragment.DialogType.kDialogFinish, this); // インターネットに繋がりません
            return;
        }

        // 初回起動時はチュートリアルを表示
        int status = application.getPrefInteger("firstStartUp",0);
        // A missing firstStartUp pref reads as 0, so a fresh install always reaches the tutorial.
        if (status == 0)
        {
            Intent intent = new Intent();
            intent.setClass(getApplication(), TutorialActivity.class);
            intent.putExtra("first_tutorial",true);
            startActivityForResult(intent, TUTORIAL_REQUEST);
            // The rest of init waits for the tutorial result, which calls init again.
            return;
        }

        // The message service starts only when the launching intent has isFirst set to true.
        boolean isStart = getIntent().getBooleanExtra("isFirst", false);
        if (isStart) {
            application.startMessageReceivingService(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !hasCheckedNotificationPermission){
            // The flag is set before the request, so onResume and permissionOK will not ask a
            // second time.
            hasCheckedNotificationPermission = true;
            checkNotificationPermission();
        }
    }

    @Override
    protected void permissionOK(int requestCode, boolean showSetting)
    {
        switch (requestCode)
        {
            // Repeats the tail of init once REQUEST_CHECK_LOCATION is granted.
            case REQUEST_CHECK_LOCATION:
            {
                // The same isFirst check as in init, so the service starts only for that kind of
                // launch.
                boolean isStart = getIntent().getBooleanExtra("isFirst", false);
                if (isStart) {
                    ((AppApplication)getApplication()).startMessageReceivingService(this);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !hasCheckedNotificationPermission){
                    hasCheckedNotificationPermission = true;
                    checkNotificationPermission();
                }
            }
            break;
        }
    }

    public void goGlobalMap(View v){
        // oneClickEvent returns false for taps it rejects, and these are dropped before any check
        // or navigation.
        if (oneClickEvent() == false){
            return;
        }
        // 日本全体マップ
        if (((AppApplication) getApplication()).isNetworkConnectionNow() == false){
            // This dialog only informs; unlike the one in init, it does not finish the screen.
            showDialogNormal(getString(R.string.is_not_network_alert_text));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getApplication(), MapActivity.class);
        startActivity(intent);
    }

    public void goMySpot(View v){
        if (oneClickEvent() == false){
            return;
        }
        if (((AppApplication) getApplication()).isNetworkConnectionNow() == false){
            showDialogNormal(getString(R.string.is_not_network_alert_text));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getApplication(), MySpotActivity.class);
        // SINGLE_TOP reuses an existing MySpotActivity that is already on top instead of stacking
        // a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void goOmatsuri(View v){
        // The festival page gets a language query parameter taken from the string resource. Unlike
        // the other buttons, this one has no tap guard or network check.
        Uri uri = Uri.parse(AppConfig.URL_WEB_FESTIVAL_BASE)
                .buildUpon()
                .appendQueryParameter("language", getString(R.string.language))
                .build();
        Intent intent = new Intent();
        intent.setClass(getApplication(), WebViewActivity.class);
        intent.putExtra("request_url", uri.toString());
        // link_open_external_flag is passed to WebViewActivity along with the page address.
        intent.putExtra("link_open_external_flag", true);
        startActivity(intent);
    }

    public void goStampRally(View v){
        if (oneClickEvent() == false){
            return;
        }
        if (((AppApplication) getApplication()).isNetworkConnectionNow() == false){
            showDialogNormal(getString(R.string.is_not_network_alert_text));
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getApplication(), StampRallyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void goSetting(View v){
        if (oneClickEvent() == false){
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getApplication(), SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

}
