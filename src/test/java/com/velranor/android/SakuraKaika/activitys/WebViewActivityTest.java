/*
 * Checks WebViewActivity: the URL it builds for a spot page, sharing, the custom link schemes its
 * WebViewClient handles, external links, page load errors and the X-App-Secret header. Link taps
 * are simulated by calling the activity's own client with a proxied WebResourceRequest that has a
 * user gesture. The helpers cacheSpotList and openSpot prepare the cached spot data that spot
 * pages read, so a spot page may only be opened after caching. Dialogs are found as
 * CustomDialogFragment by tag: "normal" for my-spot and visit messages, "any" for the other
 * messages.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.services.APIRequestService;
import com.velranor.android.SakuraKaika.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** A link the page's user taps: the WebView hands it to the activity's own WebViewClient. */
    static boolean follow(WebViewActivity web, String url) {
        // True means the client handled the URL itself rather than letting the WebView load it.
        // Idling lets any activity start or dialog the client posted take effect.
        boolean handled = shadowOf(web.mMainWebView).getWebViewClient().shouldOverrideUrlLoading(web.mMainWebView, request(url));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The spot list as the app caches it from the server (spot_list saved by APIRequestService). */
    static void cacheSpotList(AppApplication app) {
        // The callback is a dynamic proxy whose methods all return null, so the result is observed
        // only through the saved preference.
        Robolectric.setupService(APIRequestService.class).requestSpotList(null, true, (APIRequestService.APICallBack)
                Proxy.newProxyInstance(APIRequestService.APICallBack.class.getClassLoader(),
                        new Class<?>[]{APIRequestService.APICallBack.class}, (p, m, a) -> null));
        // Polls until the service has stored spot_list, because the request finishes
        // asynchronously.
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);
    }

    /** The spot page as the map's info window, the spot lists and growth:// open it. */
    static WebViewActivity openSpot(AppApplication app, String spotId) {
        // intent_json_object comes from the cached spot data, so cacheSpotList must run first or
        // getPrefSpotData has nothing for this id.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("spot_id", spotId)
                .putExtra("growth_state_flag", true).putExtra("request_url", AppConfig.URL_WEB_GROWTH_PAGE)
                .putExtra("intent_json_object", app.getPrefSpotData(spotId, null).toString());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Reads the message of the CustomDialogFragment shown under the given tag; the cast fails if
     * the fragment under that tag is of another type.
     */
    private static String dialogMessage(WebViewActivity web, String tag) {
        return ((AppBaseActivity.CustomDialogFragment) web.getSupportFragmentManager().findFragmentByTag(tag)).message;
    }

    @Test
    public void loadsSpotPageWithItsParametersAndShares() throws Exception {
        AppApplication app = AppHost.start();
        cacheSpotList(app);
        // The spot is stored locally before opening, so its saved state appears in the loaded
        // URL's query.
        MapActivityTest.saveSpot(app, "104", "三春滝桜", "1", "1", "20260401");
        WebViewActivity web = openSpot(app, "104");

        String url = shadowOf(web.mMainWebView).getLastLoadedUrl();
        // The spot page URL carries language=ja, the spot id, the saved visit and my-spot state,
        // and the UTF-8 URL-encoded name; the prefix ends with spot_id appearing a second time.
        assertTrue(url, url.startsWith(AppConfig.URL_WEB_GROWTH_PAGE + "?language=ja&spot_id=104&visit=2&myspot=1&mycount=1&name="
                + URLEncoder.encode("三春滝桜", "UTF-8") + "&spot_id=104&"));
        assertTrue(url, url.contains("&stage=2&"));
        // A spot page hides the navigation bar and shows only the close button; the use-guide page
        // below is the opposite.
        assertEquals(View.GONE, web.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.close_button).getVisibility());

        app.setPrefString("share_format_spot", "[name]の桜は「[stage_comment]」 [share_url] [share_hash_tag]");
        app.setPrefString("share_url", "http://s.example/");
        app.setPrefString("share_hash_tag", "#桜");
        // A tap before the page has sent the spot's name and text shares nothing.
        web.findViewById(R.id.share_button).performClick();
        assertNull(shadowOf(web).getNextStartedActivity());
        // The page's JavaScript interface delivers the name and the stage text, which fill [name]
        // and [stage_comment]; only after both can a share be sent.
        web.javaScriptInterface.shareNameCallback("三春滝桜");
        web.javaScriptInterface.shareTextCallback("咲き始め");
        web.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("三春滝桜の桜は「咲き始め」 http://s.example/ #桜", send.getStringExtra(Intent.EXTRA_TEXT));
        // Close simply finishes the activity.
        web.findViewById(R.id.close_button).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void mySpotAndVisitLinksWriteTheSpot() throws Exception {
        AppApplication app = AppHost.start();
        cacheSpotList(app);
        WebViewActivity web = openSpot(app, "101");

        assertTrue(follow(web, "myspot://add?message=" + URLEncoder.encode("追加しました", "UTF-8")));
        assertTrue(new PointSaveDB(app, PointSaveDB.READ).isMySpotSearchPointID("101"));
        assertEquals("追加しました", dialogMessage(web, "normal"));
        follow(web, "myspot://remove?message=x");
        assertFalse(new PointSaveDB(app, PointSaveDB.READ).isMySpotSearchPointID("101"));

        // A spot not yet reached (no geofence detection) cannot be marked visited.
        assertTrue(follow(web, "visit://add?message=v"));
        assertFalse(new PointSaveDB(app, PointSaveDB.READ).isClearSpot("101"));
        app.setGeofenceDetection("101", "0", app.getPrefSpotData("101", null));
        follow(web, "visit://add?message=" + URLEncoder.encode("訪問しました", "UTF-8"));
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.READ);
        assertTrue(db.isClearSpot("101"));
        assertNotNull(db.getClearDate("101"));
        assertEquals("訪問しました", dialogMessage(web, "normal"));
    }

    @Test
    public void pageLinksNavigate() {
        AppApplication app = AppHost.start();
        cacheSpotList(app);
        WebViewActivity web = openSpot(app, "101");

        follow(web, "top://");
        Intent top = shadowOf(web).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertTrue((top.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // With a message parameter, the decoded text is shown in the dialog tagged "any".
        follow(web, "top://?message=topmsg");
        assertEquals("topmsg", dialogMessage(web, "any"));

        follow(web, "next://?url=" + Uri.encode("http://a.forecast-service.example/p.php"));
        assertEquals("http://a.forecast-service.example/p.php", shadowOf(web).getNextStartedActivity().getStringExtra("request_url"));

        follow(web, "web://www.example.org/x");
        assertEquals("http://www.example.org/x", ((AppBaseActivity.CustomDialogFragment) web.getSupportFragmentManager()
                .findFragmentByTag("外部ブラウザを起動します。よろしいですか？")).requestUrl);

        follow(web, "alert://?message=hello");
        assertEquals("hello", dialogMessage(web, "any"));

        follow(web, "growth://?spot_id=102");
        Intent growth = shadowOf(web).getNextStartedActivity();
        assertEquals("102", growth.getStringExtra("spot_id"));
        assertTrue(growth.getBooleanExtra("growth_state_flag", false));
        assertEquals(AppConfig.URL_WEB_GROWTH_PAGE, growth.getStringExtra("request_url"));

        // An ordinary http link on the service's domain returns false, so the WebView loads it in
        // place and no activity starts.
        assertFalse(follow(web, "http://a.forecast-service.example/other.php"));
        assertNull(shadowOf(web).getNextStartedActivity());

        follow(web, "back://?message=backmsg");
        assertEquals("backmsg", dialogMessage(web, "any"));
        assertFalse(web.isFinishing());
        follow(web, "back://");
        assertTrue(web.isFinishing());
    }

    @Test
    public void externalLinkFlagAndLoadErrorOfThePage() {
        AppApplication app = AppHost.start();
        // link_open_external_flag makes ordinary links open in an outside browser through
        // ACTION_VIEW.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("request_url", AppConfig.URL_WEB_USE_GUIDE_PAGE)
                .putExtra("link_open_external_flag", true);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(follow(web, "https://www.example.org/a"));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/a", browser.getDataString());

        String page = shadowOf(web.mMainWebView).getLastLoadedUrl();
        // A page that is not a spot page gets only ?language=ja added; it shows the navigation bar
        // and hides share.
        assertEquals(AppConfig.URL_WEB_USE_GUIDE_PAGE + "?language=ja", page);
        assertEquals(View.VISIBLE, web.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.share_button).getVisibility());

        WebViewClient client = shadowOf(web.mMainWebView).getWebViewClient();
        // Errors are reported after onPageStarted for the page, as a real WebView would report
        // them.
        client.onPageStarted(web.mMainWebView, page, null);
        // An error for a sub-resource such as an image shows no dialog.
        client.onReceivedError(web.mMainWebView, request(page + "/img.png"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getSupportFragmentManager().findFragmentByTag("any"));
        // An error for the page itself hides the WebView and shows connection_error_message; the
        // positive button makes the WebView visible again.
        client.onReceivedError(web.mMainWebView, request(page), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, web.mMainWebView.getVisibility());
        AppBaseActivity.CustomDialogFragment dialog = (AppBaseActivity.CustomDialogFragment) web.getSupportFragmentManager().findFragmentByTag("any");
        assertEquals(app.getString(R.string.connection_error_message), dialog.message);
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.mMainWebView.getVisibility());
    }

    @Test
    public void secretHeaderGoesOnlyToTheServicesPages() {
        AppApplication app = AppHost.start();
        for (String url : List.of(AppConfig.URL_WEB_USE_GUIDE_PAGE, "http://www.example.org/news")) {
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                    new Intent(app, WebViewActivity.class).putExtra("request_url", url)).setup().get();
            // The header must be present only when the URL starts with getWebDomain(): the
            // use-guide page gets it and the outside news URL does not. The assertion message
            // names the URL that failed.
            assertEquals(url, url.startsWith(AppConfig.getWebDomain()),
                    shadowOf(web.mMainWebView).getLastAdditionalHttpHeaders().containsKey("X-App-Secret"));
        }
    }

    /** A request of the page's user (with a gesture). */
    private static WebResourceRequest request(String url) {
        // The proxy answers getUrl with the parsed URL and hasGesture with true; every other
        // method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("hasGesture") ? true : null);
    }
}
