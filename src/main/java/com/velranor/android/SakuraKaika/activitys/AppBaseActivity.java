/*
 * Shared activity behavior: navigation bar helpers, a WebView client that turns custom URL schemes
 * into actions on the activity, a reusable dialog fragment, and location and permission checks.
 * Each resume stops the application's transition timer and runs a Play Services check that starts
 * the geofence location service on success; each pause starts the timer again. Page navigations go
 * through CustomWebViewClient, whose scheme handlers call the navigation methods and the empty
 * hook methods (outSeason, getCalendarDate, deleteFunction and others) that derived activities
 * override. Dialogs come from CustomDialogFragment, configured through public fields by the
 * showDialog overloads, and their buttons call back into the activity passed in. Location
 * readiness is checked in two layers: runtime permissions through LocationPermissionUtil, and
 * device location settings through the Play Services settings client.
 */
package com.velranor.android.SakuraKaika.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.utils.AppConfig;
import com.velranor.android.SakuraKaika.utils.CheckUtil;
import com.velranor.android.SakuraKaika.utils.DLog;
import com.velranor.android.SakuraKaika.utils.LocationPermissionUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBaseActivity extends FragmentActivity {

    public static final int OK = 1;
    public static final int NG = 2;
    /**
     * Request code used when locationRequestDialog opens the location-source settings;
     * onActivityResult here only defers to super, so handling that return belongs to an override.
     */
    public static final int GPS_REQUEST = 555;
    protected static final int GPS_SETTING_REQUEST = 10001;
    /**
     * Static reference read by the finish dialog's positive button; onDestroy sets it to null, and
     * while it is null that button falls back to the activity passed into the dialog.
     */
    static AppBaseActivity instance;
    /**
     * Time in milliseconds of the last accepted click for oneClickEvent; being static, the
     * one-second window is shared by every instance of this class and its subclasses, and starting
     * at 0 lets the first click through.
     */
    private static long ClickTime = 0;
    private static final long standTime = 1000;

    final int REQUEST_CHECK_LOCATION = 1230;

    // 色
    protected static final int COLOR_NORMAL = 0;
    /**
     * Values read by setNaviBackButtonColor; any other value leaves the back image unchanged.
     */
    protected static final int COLOR_BLACK = 1;

    /**
     * Holds the most recent permission dialog built by checkAndRequestLocationPermission; each
     * call that shows a dialog replaces the reference.
     */
    protected AlertDialog alertDialog;
    /**
     * For results with this request code, onRequestPermissionsResult shows a toast for each denied
     * entry.
     */
    protected static final int REQUEST_NOTIFICATION_CODE = 1234;
    /**
     * Set to true by showAppSettings when the user is sent to this app's system settings page;
     * nothing here resets it.
     */
    protected Boolean openedSettings = false;
    /**
     * Guards checkNotificationPermission so that declining the location dialogs on API 33 and
     * above triggers it at most once per activity instance.
     */
    protected Boolean hasCheckedNotificationPermission = false;
    /**
     * When true, onPageFinished keeps the current navigation title instead of replacing it with
     * the page's own title.
     */
    protected boolean isMySpotPage = false;
    protected Location mLocation; //位置情報サービスから渡された現在地

    /*
    ========================================================================
    ライフサイクル
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the layout has no navigation_bar view at this point, setNavigationColor finds nothing
        // and returns without effect.
        super.onCreate(savedInstanceState);
        setNavigationColor(R.color.base_pink);
    }

    @Override
    protected void onResume() {
        // Stopping the application's transition timer here pairs with starting it in onPause, so
        // the timer runs across the gap between one activity pausing and the next resuming. The
        // Play Services check then runs again on every resume, not only on first start.
        super.onResume();
        ((AppApplication) getApplication()).stopActivityTransitionTimer();
        priChecks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppApplication) getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference makes the finish dialog fall back to its passed activity
        // once this one is gone.
        instance = null;
        super.onDestroy();
    }

    /**
     * 位置情報サービスから現在地を受け取る
     */
    public void setLocation(Location location) {
        // Only stored here; mLocation stays null until the first call.
        mLocation = location;
    }

    /*
    ========================================================================
    ナビゲーション関連
     */

    protected void setTitleText(String title) {
        // Does nothing when the layout has no navigation_title view; any exception from the lookup
        // or the TextView cast is swallowed.
        try {
            TextView textView = findViewById(R.id.navigation_title);
            if (textView != null) {
                textView.setText(title);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the title view is missing or the lookup fails; onClickShare passes that
     * value on as the tracked spot name.
     */
    protected String getTitleText() {
        try {
            TextView textView = findViewById(R.id.navigation_title);
            if (textView != null) {
                return textView.getText().toString();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * colorId is a color resource id, not a color value. R.color.clear makes the inner bar
     * non-clickable and hides the border line; any other id shows the line. A missing inner view
     * or border line raises an exception that the outer catch swallows, so a call on a layout
     * without a navigation bar does nothing.
     */
    protected void setNavigationColor(int colorId) {
        try {
            View navView = findViewById(R.id.navigation_bar);
            if (navView != null) {
                DLog.e("navigaton", "ある");
                View innerView = navView.findViewById(R.id.navigation_view);
                if (colorId == R.color.clear) {
                    innerView.setClickable(false);
                    View border = findViewById(R.id.navigation_line);
                    border.setVisibility(View.INVISIBLE);
                    try {
                        innerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),colorId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    View border = findViewById(R.id.navigation_line);
                    border.setVisibility(View.VISIBLE);
                    innerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),colorId));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * GONE removes the back button from the layout rather than leaving its space; isHide is
     * unboxed, so it must not be null.
     */
    protected void setHideNaviBackButton(Boolean isHide) {
        View nav = findViewById(R.id.navigation_back);
        if (nav != null) {
            if (isHide) {
                nav.setVisibility(View.GONE);
            } else {
                nav.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requires navigation_back to exist as an ImageView in the current layout.
     */
    protected void setNaviBackButtonColor(int type) {
        ImageView view = findViewById(R.id.navigation_back);
        if (type == COLOR_NORMAL) {
            view.setImageResource(R.drawable.btn_back);
        } else if (type == COLOR_BLACK) {
            view.setImageResource(R.drawable.btn_back_black);
        }

    }
    /*
    ========================================================================
    ユーティリティ
     */


    protected final MyJavaScriptInterface javaScriptInterface = new MyJavaScriptInterface();

    public class MyJavaScriptInterface {
        @JavascriptInterface
        public void shareNameCallback(String n) {
            setShareName(n);
        }

        @JavascriptInterface
        public void shareTextCallback(String text) {
            setTextCallback(text);
        }
    }

    /**
     * Empty here; an override receives the value of the page's share_name input.
     */
    public void setShareName(String name) {
    }

    /**
     * Empty here; an override receives the value of the page's share_text input.
     */
    public void setTextCallback(String text) {
    }


    /**
     * Moves the whole task to the background instead of finishing activities, so the back stack is
     * kept.
     */
    public void finishApplication() {
        this.moveTaskToBack(true);
    }

    /**
     * Empty hook run when the Play Services check in priChecks reports failure.
     */
    public void stopApp() {

    }

    /**
     * Reached from priChecks on success, so starting the geofence location service is requested on
     * every resume where Play Services is available.
     */
    public void startApp() {
        AppApplication.instance.startGeofenceLocationService();
    }

    /**
     * The callbacks are driven by CheckUtil.isGooglePlayServiceAvailable: success starts the
     * services, failure calls the stopApp hook, and a warning is only logged with no further
     * action.
     */
    public void priChecks() {
        DLog.e("priChecks", "priChecks");
        CheckUtil chUtil = new CheckUtil();
        chUtil.setCallbacks(new CheckUtil.CheckUtilCallbacks() {
            @Override
            public void sucsess() {
                DLog.e("sucsess", "sucsess");
                startApp();
            }

            @Override
            public void failed() {
                DLog.e("failed", "failed");
                stopApp();
            }

            @Override
            public void warning() {
                DLog.e("warning", "warning");
            }
        });
        chUtil.isGooglePlayServiceAvailable(AppBaseActivity.this, getApplicationContext());
    }


    /**
     * Reads a JSON array of strings stored under key in the app's private preferences. Returns
     * null when the key is absent, an empty list for "[]", and the list [a, b] for
     * "[\"a\",\"b\"]". On a parse error or a non-string element the exception is printed and the
     * list built so far is returned, so a partly filled list can come back.
     */
    public ArrayList<String> getPrefArrayString(String key) {
        SharedPreferences pref = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        ArrayList<String> array = null;
        String str = pref.getString(key, null);
        if (str != null) {
            array = new ArrayList<>();
            try {
                JSONArray json = new JSONArray(str);
                int length = json.length();
                for (int i = 0; i < length; i++) {
                    array.add((String) json.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }


    /*
    ========================================================================
    アクション
     */

    public void goWebView(String url) {
        goWebView(url, null);
    }

    /**
     * Opens WebViewActivity; a null or empty url or title is left out of the intent rather than
     * sent as an empty extra.
     */
    public void goWebView(String url, String title) {
        Intent intent = new Intent();
        intent.setClass(getApplication(), WebViewActivity.class);
        if (url != null && url.length() > 0) {
            intent.putExtra("request_url", url);
        }
        if (title != null && title.length() > 0) {
            intent.putExtra("title", title);
        }
        startActivity(intent);
    }

    /**
     * A non-empty message asks for confirmation first, and that dialog clears the whole task; with
     * no message MainActivity starts at once with only CLEAR_TOP, which removes activities above
     * an existing MainActivity.
     */
    public void goTop(String message) {
        if (message != null && message.length() > 0) {
            showDialog(message, CustomDialogFragment.DialogType.kDialogGoTop);
        } else {
            Intent intent = new Intent();
            intent.setClass(AppBaseActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * This activity is handed to the dialog so its button can finish it; with no message the
     * activity finishes at once.
     */
    public void goBack(String message) {
        if (message != null && message.length() > 0) {
            showDialog(message, CustomDialogFragment.DialogType.kDialogGoBack, this);
        } else {
            finish();
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Click handler that ignores view and routes the homepage URL through the external-browser
     * confirmation dialog.
     */
    public void goWeatherNavigator(View view) {
        String url = getString(R.string.web_homepage_url);
        goExternalWeb(url);
    }

    /**
     * Tests whether a location provider is enabled, not whether permission is granted; when none
     * is, it shows a plain alert and returns false.
     */
    public Boolean checkGpsEnabled() {
        if (!isProviderEnabled()) {
            showDialog(getString(R.string.is_not_gps_enabled_message), CustomDialogFragment.DialogType.kDialogNomal);
            return false;
        }
        return true;
    }

    /**
     * The dialog's Yes button opens url only when it is non-empty. commitAllowingStateLoss lets
     * the dialog be added even after the activity's state has been saved, without an exception.
     */
    public void goGooglePlay(String url) {
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.requestUrl = url;
        newFragment.dialogType = CustomDialogFragment.DialogType.kDialogPlayStore;
        newFragment.message = getString(R.string.alert_message_open_playstore);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, "");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Confirmation before leaving the app: Yes opens url with ACTION_VIEW and No dismisses. The
     * text passed to add is only the fragment tag, not what the user sees.
     */
    public void goExternalWeb(String url) {
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.requestUrl = url;
        newFragment.message = getString(R.string.alert_message_open_other_browser);
        newFragment.dialogType = CustomDialogFragment.DialogType.kDialogExternal;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, "外部ブラウザを起動します。よろしいですか？");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Opens url with no confirmation; if no installed app can handle the intent, startActivity
     * throws and nothing here catches it.
     */
    public void goExternalWebNotDialog(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Builds the share text by filling placeholders in a stored format: format "See [share_url]
     * [share_hash_tag]" with url "u" and tag "#t" gives "See u #t". The share sheet is skipped if
     * any of the three values is null, but the tracking event is sent either way, with the
     * navigation title, possibly null, as spot_name.
     */
    public void onClickShare(View view) {
        AppApplication application = (AppApplication) getApplication();
        String shareFormat = application.getPrefString("share_format_app", "");
        String shareUrl = application.getPrefString("share_url", "");
        String shareHashTag = application.getPrefString("share_hash_tag", "");
        if (shareFormat != null && shareUrl != null && shareHashTag != null) {
            String url = shareFormat.replace("[share_url]", shareUrl);
            url = url.replace("[share_hash_tag]", shareHashTag);
            shareIntent(url);
        }

        Bundle bundle = new Bundle();
        bundle.putString("spot_name", getTitleText());
        AppApplication.instance.sendTracking("share", bundle);
    }

    /**
     * The chooser makes the user pick a target each time; any failure to start it is only logged.
     */
    public void shareIntent(String message) {
        try {
            // 送信内容指定
            Intent intent_http = new Intent();
            intent_http.setAction(Intent.ACTION_SEND);
            intent_http.putExtra(Intent.EXTRA_TEXT, message);
            intent_http.setType("text/plain");
            startActivity(Intent.createChooser(intent_http, getString(R.string.intent_title_share)));
        } catch (Exception e) {
            DLog.e("shareIntent", "Error");
        }
    }


    /*
    ========================================================================
    トースト or ダイアログ・アラート
     */

    public static class CustomDialogFragment extends DialogFragment {

        /**
         * All fields are set by the caller after construction and before the transaction commits;
         * onCreateDialog reads them when the dialog is built. requestUrl is what the external and
         * store variants open.
         */
        public String requestUrl = "";
        public String message = "";
        public String title = "";
        /**
         * Spot id for the geofence and remove-my-spot variants; num is the index handed to
         * deleteFunction, and object becomes the intent_json_object extra of the geofence variant.
         */
        public String pointId = "";
        /**
         * Activity the buttons finish or call back into; the finish, remove and reload variants
         * cast it to AppBaseActivity, so another Activity type throws a ClassCastException there.
         */
        public Activity activity = null;
        public Integer num = 0;
        public String object = "";

        public DialogType dialogType = DialogType.kDialogNomal;

        /**
         * Chooses the buttons and their actions in onCreateDialog.
         */
        public enum DialogType {
            kDialogNomal, // アラートのみ
            kDialogExternal, // 外部ブラウザなど
            kDialogFinish, // 終了したい場合
            kDialogGoTop, // トップ画面に遷移したい場合
            kDialogGoBack, // 終了したい場合
            kDialogGeofence, // 指定エリア
            kDialogRemoveMySpot, // マイスポット削除
            kDialogPlayStore,
            kDialogPlayStoreFromStartup,
            kDialogWebViewRoadFaild, // web view ロードエラー
            kDialogOutOfService   // サービス外画面アラート
        }

        /**
         * Builds one AlertDialog from the fields. A blank title becomes the confirmation title,
         * then four known messages clear it again; the title is applied only after the switch, so
         * a case can still set its own, as the geofence variant does. message must not be null,
         * since equals is called on it. The dialog is non-cancelable, so only its buttons close
         * it.
         */
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            if (TextUtils.isEmpty(title)) {
                this.title = getString(R.string.alert_title_confirmation);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Local copies of the fields, captured by the button listeners below.
            Activity activity = this.activity;
            String pointId = this.pointId;
            Integer num = this.num;
            String object = this.object;
            // titleいらないやつ
            if (message.equals(getString(R.string.is_not_network_alert_text)) || message.equals(getString(R.string.connection_error_message))
                    || message.equals(getString(R.string.myspot_none_text))|| message.equals(getString(R.string.location_loading_text))) {
                title = null;
            }

            this.setCancelable(false);
            switch (dialogType) {
                case kDialogNomal:
                    String okString = getString(R.string.alert_button_title_yes);
                    // The loading and Japan-only messages get an OK label instead of Yes; either
                    // way the single button only dismisses.
                    if (getString(R.string.location_loading_text).equals(message) || getString(R.string.only_be_used_within_Japan).equals(message)) {
                        okString = getString(R.string.alert_button_title_ok);
                    }
                    builder.setMessage(message)
                            .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    break;

                case kDialogExternal:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // AlertDialog buttons close the dialog after their listener
                                    // runs, so Yes needs no explicit dismiss here.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_button_title_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogFinish:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Prefers the static instance; when that is null the passed
                                    // activity is finished and then its task is moved to the back.
                                    // With neither set, the button only dismisses.
                                    if (instance != null) {
                                        instance.finishApplication();
                                    } else {
                                        if (activity != null) {
                                            activity.finish();
                                            ((AppBaseActivity) activity).finishApplication();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogGoTop:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), MainActivity.class);
                                    // Unlike goTop without a message, this also clears the task,
                                    // so MainActivity is left as the only activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_button_title_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogGoBack:
                    // The no-my-spot message shows OK instead of Yes. There is no negative button,
                    // so confirming always finishes the passed activity when one is set.
                    String buttonText = getString(R.string.alert_button_title_yes);
                    if (getString(R.string.myspot_none_text).equals(message)) {
                        buttonText = getString(R.string.alert_button_title_ok);
                    }
                    builder.setMessage(message)
                            .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogGeofence:
                    // This title survives because titles are applied after the switch, so the
                    // geofence dialog shows the app name with an icon even when a title was
                    // passed.
                    this.title = getString(R.string.app_name);
                    builder.setMessage(message)
                            .setIcon(R.drawable.ic_dialog)
                            .setPositiveButton(getString(R.string.alert_button_title_show_detail), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Detail restarts the app from SplashActivity in a cleared
                                    // task, carrying the geofence notification type, the spot id
                                    // and the object JSON string, then finishes the passed
                                    // activity.
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), SplashActivity.class);
                                    intent.putExtra("notification_type", AppConfig.NOTIFICATION_GEOFENCE);
                                    intent.putExtra("spot_id", pointId);
                                    intent.putExtra("intent_json_object", object);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton(getString(R.string.alert_button_title_close), new DialogInterface.OnClickListener() {
                                // Close also finishes the passed activity, so either button ends
                                // it.
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogRemoveMySpot:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // num is unboxed for deleteFunction(int, String), so it must
                                    // not be null; the override of deleteFunction in the passed
                                    // activity does the removal.
                                    if (activity != null) {
                                        ((AppBaseActivity) activity).deleteFunction(num, pointId);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_button_title_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogPlayStore:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (requestUrl != null && requestUrl.length() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                                        startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_button_title_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogPlayStoreFromStartup:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_playstore), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both buttons of this startup variant run
                                    // firstSaveGetSpotList on the application, printing and
                                    // ignoring any exception; only the store button then opens
                                    // requestUrl.
                                    try {
                                        ((AppApplication) getActivity().getApplication()).firstSaveGetSpotList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (requestUrl != null && requestUrl.length() > 0) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                                        startActivity(intent);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.alert_button_title_close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        ((AppApplication) getActivity().getApplication()).firstSaveGetSpotList();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    break;

                case kDialogWebViewRoadFaild:
                    builder.setMessage(message)
                            .setPositiveButton(getString(R.string.alert_button_title_reload), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reload calls the passed activity's doReloadWebview hook,
                                    // while close finishes that activity. This case has no break
                                    // and continues into default, which only breaks.
                                    if (activity != null) {
                                        ((AppBaseActivity) activity).doReloadWebview();
                                    }
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(getString(R.string.alert_button_title_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (activity != null) {
                                activity.finish();
                            }
                            dialog.dismiss();
                        }
                    });

                default:
                    break;
            }

            // A null or empty title gives a dialog with no title area.
            if (title != null && title.length() > 0) {
                builder.setTitle(this.title);
            }
            return builder.create();

        }
    }

    /**
     * Empty hook called by the load-error dialog's reload button.
     */
    public void doReloadWebview() {
    }

    /**
     * A null message becomes empty because onCreateDialog calls equals on it.
     */
    public void showDialogNormal(String msg) {
        if (msg == null) {
            msg = "";
        }
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.dialogType = CustomDialogFragment.DialogType.kDialogNomal;
        newFragment.message = msg;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, "normal");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Like the one-argument form, but title replaces the default; a null or empty title still ends
     * up as the confirmation title in onCreateDialog.
     */
    public void showDialogNormal(String title, String msg) {
        if (msg == null) {
            msg = "";
        }
        CustomDialogFragment newFragment = new CustomDialogFragment();
        newFragment.dialogType = CustomDialogFragment.DialogType.kDialogNomal;
        newFragment.message = msg;
        newFragment.title = title;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, "normal");
        transaction.commitAllowingStateLoss();
    }

    /**
     * The convenience overloads below all end in the seven-argument form, passing null for values
     * they lack and 0 for num.
     */
    public void showDialog(String msg, CustomDialogFragment.DialogType type) {
        showDialog(msg, type, null);
    }

    /**
     * Takes the title first, unlike the two-argument form, where the first string is the message.
     */
    public void showDialog(String title, String msg, CustomDialogFragment.DialogType type) {
        showDialog(title, msg, null, null, type, 0, null);
    }

    public void showDialog(String msg, CustomDialogFragment.DialogType type, Activity activity) {
        showDialog(null, msg, null, type, activity);
    }

    public void showDialog(String title, String msg, String pointId, CustomDialogFragment.DialogType type, Activity activity) {
        showDialog(title, msg, pointId, type, 0, activity);
    }

    public void showDialog(String title, String msg, String pointId, CustomDialogFragment.DialogType type, Integer num, Activity activity) {
        showDialog(title, msg, pointId, null, type, num, activity);
    }

    /**
     * Copies only the values given onto the fragment, so a null title, type, message or object, or
     * an empty pointId, keeps the fragment's default; num is copied as is. The commit is skipped
     * once the activity is destroyed or finishing, and commit exceptions are printed, so a request
     * can be dropped without any visible effect.
     */
    public void showDialog(String title, String msg, String pointId, String object, CustomDialogFragment.DialogType type, Integer num, Activity activity) {
        CustomDialogFragment newFragment = new CustomDialogFragment();
        if (title != null) {
            newFragment.title = title;
        }
        if (type != null) {
            newFragment.dialogType = type;
        }
        if (msg != null) {
            newFragment.message = msg;
        }
        if (pointId != null && pointId.length() > 0) {
            newFragment.pointId = pointId;
        }
        if (activity != null) {
            newFragment.activity = activity;
        }
        if (object != null) {
            newFragment.object = object;
        }
        newFragment.num = num;
        if (getSupportFragmentManager() != null && !isDestroyed() && !isFinishing()) {
            FragmentTransaction transaction;
            try {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(newFragment, "any");
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /*
    ========================================================================
    webView ロード関連
    */

    public void failedLoad() {
        // Binds the load-error dialog to this activity so its buttons can reload or finish it.
        showDialog(getString(R.string.connection_error_message), CustomDialogFragment.DialogType.kDialogWebViewRoadFaild, this);
    }

    /**
     * Empty hook; the location dialogs call it at most once, on API 33 and above, when the user
     * declines.
     */
    protected void checkNotificationPermission() {

    }
    /**
     * Returns true only when every location permission needed on this API level is granted. On API
     * 30 and above a missing background permission comes first and always shows an explanation
     * dialog; with background granted but foreground missing, or below API 30 with foreground
     * missing, a settings dialog appears only when isDeniedLocation reports a denial. Each false
     * result returns at once; the dialogs act later through their buttons.
     */
    public boolean checkAndRequestLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (!LocationPermissionUtil.isPermittedBackLocation(getApplicationContext())) {
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.dialog_message_location_always))
                        .setCancelable(true)
                        .setPositiveButton(R.string.dialog_location_permission_next, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With foreground location held, the system background request is
                                // tried when isShowRequestBackLocation allows it; otherwise, and
                                // when even foreground location is missing, the user is sent to
                                // this app's settings page.
                                if(LocationPermissionUtil.isPermittedLocation(getApplicationContext())){
                                    if(LocationPermissionUtil.isShowRequestBackLocation(activity)){
                                        LocationPermissionUtil.requestBackLocationPermissionFromSetting(activity);
                                    } else {
                                        showAppSettings();
                                    }

                                } else {
                                    showAppSettings();
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_location_permission_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                                    if(!hasCheckedNotificationPermission){
                                        hasCheckedNotificationPermission = true;
                                        checkNotificationPermission();
                                    }
                                }
                            }
                        })
                        .create();
                alertDialog.show();
                return false;
            } else if (!LocationPermissionUtil.isPermittedLocation(getApplicationContext())) {
                if (LocationPermissionUtil.isDeniedLocation(getApplicationContext())) {
                    // This dialog is built on the passed activity, while the background dialog
                    // above is built on this activity.
                    alertDialog = new AlertDialog.Builder(activity)
                            .setTitle("")
                            .setMessage(R.string.dialog_location_permission)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_button_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LocationPermissionUtil.requestLocationPermissionFromSetting(activity);
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        if (!hasCheckedNotificationPermission) {
                                            hasCheckedNotificationPermission = true;
                                            checkNotificationPermission();
                                        }
                                    }
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                return false;
            }
            return true;
        } else {
            // Below API 30 background location is not checked at all.
            if (!LocationPermissionUtil.isPermittedLocation(getApplicationContext())) {
                if (LocationPermissionUtil.isDeniedLocation(getApplicationContext())) {
                    alertDialog = new AlertDialog.Builder(activity)
                            .setTitle("")
                            .setMessage(R.string.dialog_location_permission)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_button_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LocationPermissionUtil.requestLocationPermissionFromSetting(activity);
                                }
                            })
                            .setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        if (!hasCheckedNotificationPermission) {
                                            hasCheckedNotificationPermission = true;
                                            checkNotificationPermission();
                                        }
                                    }
                                }
                            })
                            .create();
                    alertDialog.show();
                }
                return false;
            }
            return true;
        }
    }
    /**
     * Same test as checkAndRequestLocationPermission with no dialogs: on API 30 and above both
     * background and foreground location are required, below it only foreground.
     */
    public boolean checkLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!LocationPermissionUtil.isPermittedBackLocation(getApplicationContext())) {
                return false;
            } else {
                return LocationPermissionUtil.isPermittedLocation(getApplicationContext());
            }
        } else {
            return LocationPermissionUtil.isPermittedLocation(getApplicationContext());
        }
    }
    /**
     * Opens this app's details screen through a package URI built from getPackageName, marking
     * openedSettings first.
     */
    private void showAppSettings() {
        openedSettings = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
    /**
     * Tracks the main page URL, shows and hides the progress overlay, and turns custom URL schemes
     * into calls on the enclosing activity.
     */
    protected class CustomWebViewClient extends WebViewClient {

        /**
         * When true, http and https links the user taps open in an outside app instead of the
         * WebView.
         */
        boolean openLinkInExternalBrowser = false;
        /**
         * URL of the page now loading, set in onPageStarted; onReceivedError compares against it
         * to tell main-page failures from sub-resource failures.
         */
        String currentPageUrl = "";

        CustomWebViewClient() {
        }

        CustomWebViewClient(boolean openLinkInExternalBrowserFlag) {
            this.openLinkInExternalBrowser = openLinkInExternalBrowserFlag;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only an error for the main page URL opens the load-error dialog; a failed image or
            // script on that page has a different URL and only hides the progress overlay. The
            // comparison ignores case.
            if (currentPageUrl.equalsIgnoreCase(request.getUrl().toString())) {
                failedLoad();
            }
            hideProgress(true);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // After logging, the default WebViewClient handling applies, which cancels the load.
            DLog.e("onReceivedSslError", "onReceivedSslError");
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded before anything else so errors during this load can be matched; the
            // progress overlay is then shown.
            currentPageUrl = url;
            hideProgress(false);

            super.onPageStarted(view, url, favicon);
        }

        /**
         * Checks schemes in order and returns true for each one it handles, so the WebView does
         * not load it. A URL with no scheme stays in the WebView. The external-browser rule comes
         * first and needs a user gesture, so redirects and script navigation to http or https
         * still load inside. Unlisted schemes go to the default handler, which lets the WebView
         * load them.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Uri parsedUri = Uri.parse(url);
            String scheme = parsedUri.getScheme();
            if (scheme == null) {
                return false;
            } else if (openLinkInExternalBrowser && request.hasGesture() && (scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("http"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                startActivity(intent);
                return true;
            } else if (scheme.equalsIgnoreCase("top")) {
                String message = parsedUri.getQueryParameter("message");
                goTop(message);
                return true;
            } else if (scheme.equalsIgnoreCase("back")) {
                String message = parsedUri.getQueryParameter("message");
                goBack(message);
                return true;

            } else if (scheme.equalsIgnoreCase("next")) {
                // Opens the url parameter in a new WebViewActivity; without it the new activity
                // gets no request_url extra.
                String request_url = parsedUri.getQueryParameter("url");
                goWebView(request_url);
                return true;
            } else if (scheme.equalsIgnoreCase("web")) {
                url = url.replace("web://", "http://");
                goExternalWeb(url);
                return true;
            } else if (scheme.equalsIgnoreCase("webs")) {
                url = url.replace("webs://", "https://");
                goExternalWeb(url);
                return true;
            } else if (scheme.equalsIgnoreCase("myspot")) {
                String message = parsedUri.getQueryParameter("message");
                onClickMySpotAddButton(message);
                return true;
            } else if (scheme.equalsIgnoreCase("visit")) {
                String message = parsedUri.getQueryParameter("message");
                onClickClearAddButton(message);
                return true;
            } else if (scheme.equalsIgnoreCase("outseason")) {
                outSeason();
                return true;
            } else if (scheme.equalsIgnoreCase("alert")) {
                String message = parsedUri.getQueryParameter("message");
                showDialog(message, CustomDialogFragment.DialogType.kDialogNomal);
                return true;
            } else if (scheme.equalsIgnoreCase("month")) {
                // m and today are passed through unparsed to the getCalendarDate hook.
                String message = parsedUri.getQueryParameter("m");
                String today = parsedUri.getQueryParameter("today");
                getCalendarDate(message, today);
                return true;
            } else if (scheme.equalsIgnoreCase("growth")) {
                // Opens the growth page from AppConfig in WebViewActivity with the spot id and
                // growth_state_flag set, ignoring the rest of the URL.
                String spotId = parsedUri.getQueryParameter("spot_id");
                Intent intent = new Intent();
                intent.setClass(getApplication(), WebViewActivity.class);
                intent.putExtra("spot_id", spotId);
                intent.putExtra("growth_state_flag", true);
                intent.putExtra("request_url", AppConfig.URL_WEB_GROWTH_PAGE);
                startActivity(intent);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * Unless isMySpotPage is set, the page's own title replaces the navigation title. The two
         * injected scripts read the share_name and share_text inputs and pass their values to the
         * HTMLOUT bridge; when an element is missing, its script throws before the callback, so
         * that hook is not called for this page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                if (!isMySpotPage) {
                    String title = view.getTitle();
                    if (title != null) {
                        setTitleText(title);
                    }
                }
            } catch (Exception e) {
            }

            view.loadUrl("javascript:(function(){ var resultSrc = (document.getElementById('share_name').value); window.HTMLOUT.shareNameCallback(resultSrc);})()");
            view.loadUrl("javascript:(function(){ var resultSrc = (document.getElementById('share_text').value); window.HTMLOUT.shareTextCallback(resultSrc);})()");
            hideProgress(true);
        }
    }

    /**
     * Empty hook run when the startup form of locationRequestDialog is closed without opening
     * settings.
     */
    public void startupLocationCheckAfter() {

    }

    /**
     * Empty hook for the outseason scheme.
     */
    public void outSeason() {

    }

    /**
     * Empty hook for the month scheme; either string may be null when its query parameter is
     * absent.
     */
    public void getCalendarDate(String m, String today) {
    }

    /**
     * Empty hook for the myspot scheme, receiving its message parameter.
     */
    public void onClickMySpotAddButton(String message) {
    }

    /**
     * Empty hook for the visit scheme; the value passed in is that URL's message query parameter.
     */
    public void onClickClearAddButton(String clearId) {
    }

    /**
     * Empty hook called by the remove-my-spot dialog with its num and pointId.
     */
    public void deleteFunction(int num, String id) {

    }

    public void catchClick(View view) {

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * true hides the progress_back overlay and false shows it; when the layout has no such view,
     * or isHide is null, the resulting exception is printed and ignored.
     */
    public void hideProgress(Boolean isHide) {
        try {
            if (isHide) {
                DLog.e("ローディング", "けす");
                View progress = findViewById(R.id.progress_back);
                progress.setVisibility(View.GONE);
            } else {
                DLog.e("ローディング", "表示");
                View progress = findViewById(R.id.progress_back);
                progress.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks LocationManager for the best currently enabled provider, with bearing, speed and
     * altitude not required. Returns false when the location service is unavailable or no enabled
     * provider matches.
     */
    private Boolean isProviderEnabled() {
        Boolean enabled = false;
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mLocationManager == null) {
            return enabled;
        }
        Criteria criteria = new Criteria();
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        String provider = mLocationManager.getBestProvider(criteria, true);
        DLog.e("provider", provider);
        if (provider == null) {
            return enabled;
        }
        enabled = true;
        return enabled;
    }

    /**
     * Turns each key of params into an "&key=value" pair, with the value URL-encoded as UTF-8 and
     * the key left as is, in keys() order. For {"a":"x y","b":"1"} it gives "&a=x+y&b=1", leading
     * & included; null or an empty object gives "". A pair whose value fails to read or encode is
     * skipped.
     */
    public static String dataToTheURL(JSONObject params) {
        String value = "";
        String key = "";
        String baseURL = "";
        if (params != null) {
            for (Iterator i = params.keys(); i.hasNext(); ) {
                key = "" + i.next();
                try {
                    value = params.getString(key);
                    baseURL += "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return baseURL;
    }

    /**
     * Debounce: returns true and records the time when at least 1000 ms have passed since the last
     * accepted click, else false without recording. Clicks at 5000, 5400 and 6000 ms give true,
     * false, true, because the rejected click does not restart the window.
     */
    public static boolean oneClickEvent() {
        boolean flag = false;
        long now = System.currentTimeMillis();
        if (now - ClickTime < standTime) {
            flag = false;
        } else {
            flag = true;
            ClickTime = now;
        }
        return flag;
    }

    /**
     * Empty hook receiving the request code and whether every result was granted.
     */
    protected void permissionOK(int requestCode, boolean isOK) {
    }

    /**
     * permissionGranted stays true only if every entry is granted; an empty grantResults array,
     * which the system can deliver when a request is interrupted, counts as granted. For the
     * notification request the toast appears once per denied entry.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean permissionGranted = true;
        for (int permissionResult : grantResults) {
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_NOTIFICATION_CODE) {
                    Toast.makeText(this, "通知を受け取るには許可が必要です", Toast.LENGTH_SHORT).show();
                }
                permissionGranted = false;
            }
        }
        permissionOK(requestCode, permissionGranted);
    }

    /*
    ====================================================================
     GPS関連
     */



    public void locationRequestDialog() {
        locationRequestDialog(false);
    }
    /**
     * Non-cancelable prompt to turn on device location. The settings button opens the
     * location-source settings for a result with GPS_REQUEST and ignores any failure to start
     * them; close calls startupLocationCheckAfter only when startupFlag is true. startupFlag is
     * unboxed, so it must not be null.
     */
    public void locationRequestDialog(Boolean startupFlag) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.alert_title_confirmation))
                .setMessage(getString(R.string.is_not_gps_enabled_message))
                .setPositiveButton(getString(R.string.alert_button_title_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, GPS_REQUEST);
                        } catch (Exception e) {

                        }

                    }
                }).setNegativeButton(getString(R.string.alert_button_title_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (startupFlag) {
                            startupLocationCheckAfter();
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * The short forms pass no startup flag and no loading dialog; checkProviderDialogFromMap asks
     * for the loading dialog instead.
     */
    protected void checkProviderDialog() {
        checkProviderDialog(false);
    }

    protected void checkProviderDialog(Boolean startupFlag) {
        checkProviderDialog(startupFlag, false);
    }

    protected void checkProviderDialogFromMap() {
        checkProviderDialog(false, true);
    }

    /**
     * Asks the Play Services settings client whether the device settings satisfy a high-accuracy
     * request with a 5000 ms interval and 1000 ms minimum. Success shows the loading alert only
     * when showLoading is set. A failure, resolvable or not, is logged and not resolved here;
     * CheckUtil.isLocationEnabled then decides what follows.
     */
    protected void checkProviderDialog(Boolean startupFlag, Boolean showLoading) {
        LocationRequest locationRequest = new LocationRequest.Builder(5000)
                .setMinUpdateIntervalMillis(1000)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .build();

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(this);

        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        DLog.e("", "checkLocationPreference ----------------------- 2");
        task.addOnSuccessListener(response -> {
            DLog.e("status.getStatusCode()", "LocationSettingsStatusCodes.SUCCESS");
            if (showLoading) {
                showDialog(getString(R.string.location_loading_text), CustomDialogFragment.DialogType.kDialogNomal);
            }
        });

        task.addOnFailureListener(e -> {
            if (e instanceof ResolvableApiException) {
                DLog.e("status.getStatusCode()", "RESOLUTION_REQUIRED");
            } else if (e instanceof ApiException) {
                DLog.e("status.getStatusCode()", "" + ((ApiException) e).getStatusCode());
            }

            CheckUtil.isLocationEnabled(getApplication(), isEnabled -> {
                // With location off, startup only sets the application's mStartupNoLocationFlag,
                // while other callers get locationRequestDialog at once. With location on despite
                // the failed check, the result is treated like success.
                if (!isEnabled) {
                    if (startupFlag) {
                        ((AppApplication) getApplication()).mStartupNoLocationFlag = true;
                    } else {
                        locationRequestDialog();
                    }
                } else {
                    if (showLoading) {
                        showDialog(getString(R.string.location_loading_text), CustomDialogFragment.DialogType.kDialogNomal);
                    }
                }
            });

        });
    }

    // dataからspotIdに該当するspot検索
    public JSONObject getPrefSpotData(String spotId, String spotName) {
        return ((AppApplication) getApplication()).getPrefSpotData(spotId, spotName);
    }

    /**
     * Same lookup as the two-argument form, but searching the given jsonArray.
     */
    public JSONObject getPrefSpotData(String spotId, String spotName, JSONArray jsonArray) {
        return ((AppApplication) getApplication()).getPrefSpotData(spotId, spotName, jsonArray);
    }

    /**
     * Only defers to super, so GPS_REQUEST and other request codes get no handling here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
