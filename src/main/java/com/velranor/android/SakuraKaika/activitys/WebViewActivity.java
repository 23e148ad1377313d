/*
 * Loads a server page for a spot or other content in a WebView and updates local spot records and
 * sharing state through callbacks from the base activity. init() chooses which navigation controls
 * show from boolean intent extras, then configures the WebView. It builds the request URL with a
 * language parameter and, when a spot_id extra is present, adds the spot's visit, my-spot and
 * count state from PointSaveDB plus the stored spot name, and loads it through urlRequest(). The
 * overridden add and clear callbacks write PointSaveDB rows from the stored spot JSON. The share
 * callbacks collect a name and text that enable and fill the share message.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.URLUtils;
import com.velranor.android.SakuraKaika.utils.WebViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppBaseActivity {

    WebView mMainWebView;

    String mRequestUrl = null;
    /**
     * Read from the link_open_external_flag extra and passed to CustomWebViewClient when the
     * WebView is set up.
     */
    boolean openLinkExternal = false;


    // 画面起動時に一回だけ呼ばれる

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        init();
    }

    private void init() {

        // A modal screen shows either a navigation bar with only a left close control, for
        // notification pages, or a bare close button; a non-modal screen shows the navigation bar.
        if (getIntent().getBooleanExtra("modal_flag", false)) {

            if (getIntent().getBooleanExtra("modal_notification_flag", false)){
                findViewById(R.id.close_button).setVisibility(View.GONE);
                findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.navigation_back).setVisibility(View.GONE);
                findViewById(R.id.navigation_close_button).setVisibility(View.GONE);
                findViewById(R.id.navigation_left_close).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.navigation_bar).setVisibility(View.GONE);
                findViewById(R.id.close_button).setVisibility(View.VISIBLE);
                findViewById(R.id.navigation_left_close).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.close_button).setVisibility(View.GONE);
        }

        openLinkExternal = getIntent().getBooleanExtra("link_open_external_flag", false);

        // Runs after the modal branch, so growth_state_flag overrides its navigation bar and close
        // button choice and shows the share button at once; otherwise the share button stays
        // hidden until both share fields arrive.
        if (getIntent().getBooleanExtra("growth_state_flag", false)) {
            findViewById(R.id.navigation_bar).setVisibility(View.GONE);
            findViewById(R.id.close_button).setVisibility(View.VISIBLE);
            findViewById(R.id.share_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.share_button).setVisibility(View.GONE);
            setTitleText("");
        }

        mMainWebView = this.findViewById(R.id.main_webview);
        mMainWebView.getSettings().setJavaScriptEnabled(true);
        mMainWebView.getSettings().setAllowFileAccess(false);
        mMainWebView.setWebViewClient(new CustomWebViewClient(openLinkExternal));
        // Exposes the base activity's javaScriptInterface to page scripts under the name HTMLOUT,
        // which only works because JavaScript is enabled above.
        mMainWebView.addJavascriptInterface(javaScriptInterface, "HTMLOUT");

        // Turning the cache off and clearing it makes each load fetch the page from the server
        // again.
        mMainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mMainWebView.clearCache(true);
        mMainWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the WebView's default
                // long-press handling still runs.
                return false;
            }
        });

        String requestUrl = getIntent().getStringExtra("request_url");
        // A null or empty request_url loads nothing and leaves mRequestUrl null.
        if (requestUrl != null && requestUrl.length() > 0) {

            requestUrl = URLUtils.setQueryParameter(requestUrl, "language", getString(R.string.language));

            String pointID = getIntent().getStringExtra("spot_id");
            if (pointID != null) {
                // Opened for reading to fill the visit, myspot and mycount parameters; mycount is
                // the size of the saved my-spot list, so two saved spots give mycount=2.
                PointSaveDB db = new PointSaveDB(getApplication(), PointSaveDB.READ);

                requestUrl = ((AppApplication) getApplication()).setQueryParameter(requestUrl, "spot_id", pointID);
                requestUrl = ((AppApplication) getApplication()).setQueryParameter(requestUrl, "visit", "" + db.checkVisit(pointID));
                requestUrl = ((AppApplication) getApplication()).setQueryParameter(requestUrl, "myspot", "" + db.checkMySpot(pointID));
                requestUrl = ((AppApplication) getApplication()).setQueryParameter(requestUrl, "mycount", "" + db.getMySpotList().size());
                // If the stored spot data or its name can't be read, the exception is caught and
                // the URL is still requested without the name parameter.
                try {
                    requestUrl = ((AppApplication) getApplication()).setQueryParameter(requestUrl, "name", getPrefSpotData(pointID, null).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String intentJsonParam = getIntent().getStringExtra("intent_json_object");
                if (intentJsonParam != null) {
                    try {
                        JSONObject intentDataObject = new JSONObject(intentJsonParam);
                        // The dataToTheURL result is appended as is after the existing query; if
                        // the JSON has no name, the view_spot_page tracking is skipped but the
                        // appended data stays in the URL.
                        requestUrl = requestUrl + dataToTheURL(intentDataObject);
                        String spotName = intentDataObject.getString("name");
                        Bundle bundle = new Bundle();
                        bundle.putString("spot_name", spotName);
                        AppApplication.instance.sendTracking("view_spot_page", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            mRequestUrl = requestUrl;
            DLog.e("requestUrl", requestUrl);
            urlRequest(requestUrl);
        }
    }

    private void urlRequest(String requestUrl) {
        if (mMainWebView == null) {
            return;
        }

        // Without a connection the screen shows a short toast and closes instead of loading
        // anything.
        if (!((AppApplication) getApplication()).isNetworkConnectionNow()) {
            Toast.makeText(this.getApplication(), getString(R.string.is_not_network_alert_text), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mMainWebView.setVisibility(View.VISIBLE);
        WebViewUtils.loadUrlWithSecret(mMainWebView, requestUrl);
    }


    @Override
    public void failedLoad() {
        if (mMainWebView == null) {
            return;
        }
        // Hidden so a failed page is not shown; doReloadWebview makes the WebView visible again
        // before it reloads.
        mMainWebView.setVisibility(View.INVISIBLE);
        super.failedLoad();
    }


    @Override
    public void doReloadWebview() {
        if (mMainWebView == null) {
            return;
        }
        mMainWebView.setVisibility(View.VISIBLE);
        mMainWebView.reload();
    }

    // クローズボタンでFinish
    public void onClickCloseButton(View view) {
        finish();
    }

    // マイスポットに追加ボタンが押された時
    @Override
    public void onClickMySpotAddButton(String alertMessage) {

        DLog.e("クリック", "onClickMySpotAddButton");
        PointSaveDB pointDB = new PointSaveDB(getApplication(), PointSaveDB.WRITE);
        String pointID = getIntent().getStringExtra("spot_id");
        // Eight-digit year, month and day string, stored as the my-spot update date in either
        // branch.
        String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());

        JSONObject searchObject = getPrefSpotData(pointID, null);

        DLog.e("pointId", pointID);
        // Works as a toggle: a spot already among my-spots gets my_spot set to 0 with the date,
        // and otherwise its row is inserted from the stored spot JSON and my_spot is set to 1.
        if (pointDB.isMySpotSearchPointID(pointID)) {

            pointDB.updatePointSave(
                    pointID,      // point_id
                    null,         // name
                    null,         // address_pref
                    "0",          // my_spot
                    null,         // visit
                    dateString,   // my_spot_update_date
                    null,         // visit_update_date
                    null,         // geo_catch_day
                    null,         // stage
                    null,         // data_obtain_flag
                    null);        // data

        } else {
            // INSERT
            try {
                pointDB.insertPointSave(searchObject.getString("spot_id"), searchObject.getString("name"),
                        searchObject.getString("address_pref"), searchObject.getString("geo_catch_day"), searchObject.getString("stage"), searchObject.toString());
                pointDB.updatePointSave(
                        pointID,      // point_id
                        null,         // name
                        null,         // address_pref
                        "1",          // my_spot
                        null,         // visit
                        dateString,   // my_spot_update_date
                        null,         // visit_update_date
                        null,         // geo_catch_day
                        null,         // stage
                        null,         // data_obtain_flag
                        null);        // data


                Bundle bundle = new Bundle();
                bundle.putString("spot_name", searchObject.getString("name"));
                AppApplication.instance.sendTracking("add_my_spot", bundle);

            } catch (JSONException e) {
                // A missing field in the stored spot JSON returns before the dialog, so the user
                // gets no confirmation and no add_my_spot tracking is sent.
                e.printStackTrace();
                return;
            } catch (Exception e) {
                return;
            }
        }
        showDialogNormal(null, alertMessage);
    }

    @Override
    public void onClickClearAddButton(String alertMessage) {
        DLog.e("クリック", "onClickClearAddButton");
        PointSaveDB pointDB = new PointSaveDB(getApplication(), PointSaveDB.WRITE);
        String pointID = getIntent().getStringExtra("spot_id");

        // Goes on only when checkVisit reports a non-zero value and isClearSpot does not already
        // mark the spot cleared; either early return shows no dialog.
        if (pointDB.checkVisit(pointID) == 0) {
            return;
        }
        if (pointDB.isClearSpot(pointID)) {
            return;
        }
        String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
        try {

            JSONObject searchObject = getPrefSpotData(pointID, null);

            // The row is inserted from the stored spot JSON first, then updatePointSave sets visit
            // to 1 with today's date on it.
            pointDB.insertPointSave(searchObject.getString("spot_id"), searchObject.getString("name"),
                    searchObject.getString("address_pref"), searchObject.getString("geo_catch_day"), searchObject.getString("stage"), searchObject.toString());

            pointDB.updatePointSave(
                    pointID,      // point_id
                    null,         // name
                    null,         // address_pref
                    null,         // my_spot
                    "1",          // visit
                    null,         // my_spot_update_date
                    dateString,   // visit_update_date
                    null,         // geo_catch_day
                    null,         // stage
                    null,         // data_obtain_flag
                    null);        // data

            // Reached only when every field read succeeds, so any failure above shows no dialog.
            showDialogNormal(null, alertMessage);
        } catch (JSONException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String mShareName = null;
    String mShareText = null;

    @Override
    public void setShareName(String name) {
        mShareName = name;

        // Name and text can arrive in either order; whichever arrives second reveals the share
        // button.
        if (mShareName != null && mShareText != null) {
            findViewById(R.id.share_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setTextCallback(String text) {
        mShareText = text;

        if (mShareName != null && mShareText != null) {
            findViewById(R.id.share_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClickShare(View view) {
        DLog.e("WEBVIEWACTIVITY", "onClickShere");

        AppApplication app = (AppApplication) getApplication();

        String format = app.getPrefString("share_format_spot", "");
        String shareURL = app.getPrefString("share_url", "");
        String shareTag = app.getPrefString("share_hash_tag", "");

        // Nothing is shared until the page has sent the spot's name and text.
        if (format != null && shareURL != null && shareTag != null && mShareName != null && mShareText != null) {
            // Placeholders are replaced in sequence, so a format "[name] [share_url]" with name A
            // and URL u yields "A u"; a value inserted earlier that itself contains a later
            // placeholder is replaced too.
            shareIntent(format
                    .replace("[share_url]", shareURL)
                    .replace("[share_hash_tag]", shareTag)
                    .replace("[name]", mShareName)
                    .replace("[stage_comment]", mShareText));
        }

        // The share tracking event is sent even when nothing was shared, with a null spot_name if
        // the name never arrived.
        Bundle bundle = new Bundle();
        bundle.putString("spot_name", mShareName);
        AppApplication.instance.sendTracking("share", bundle);
    }
}
