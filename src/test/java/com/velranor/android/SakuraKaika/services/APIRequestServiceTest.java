/*
 * Robolectric tests for APIRequestService against LocalApiServer. Each case adjusts the server's
 * start-up response, fires a request, and checks which APICallBack method answered with what code,
 * list, object and message, and what was cached in preferences. Answer records the callback that
 * fired, await holds until one has fired, and service binds the service through the application
 * the way the app does. The @After hook resets the server so that adjustments do not leak into the
 * next test. The second test removes the network to check answers served from the cached spot list
 * and the dialogs MainActivity shows.
 */
package com.velranor.android.SakuraKaika.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity.CustomDialogFragment;
import com.velranor.android.SakuraKaika.activitys.MainActivity;

import example.forecastservice.LocalApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIRequestServiceTest {

    /** Records which callback answered, with what. */
    static class Answer implements APIRequestService.APICallBack {
        /**
         * kind stays null until a callback fires, and await watches for that change. Each request
         * gets a new Answer, so an earlier answer cannot satisfy the wait.
         */
        String kind;
        int code;
        JSONArray list;
        JSONObject object;
        String message;

        private void set(String kind, int code, JSONArray list, String message) {
            this.kind = kind;
            this.code = code;
            this.list = list;
            this.message = message;
        }

        public void requestSuccsess(int c, JSONArray l, String m) { set("success", c, l, m); }
        public void requestFaild(int c, JSONArray l, String m) { set("fail", c, l, m); }
        public void requestMaintenance(int c, JSONArray l, String m) { set("maintenance", c, l, m); }
        /**
         * The out-of-service callback is the only one that carries a JSONObject; its list is
         * recorded as null.
         */
        public void requestOutOfService(int c, JSONObject o, String m) { object = o; set("out", c, null, m); }
        public void requestAbnormalTermination(int c, JSONArray l, String m) { set("abnormal", c, l, m); }
    }

    private AppApplication app;

    /** Binds APIRequestService the way the app does. */
    private APIRequestService service() {
        app = AppHost.start();
        // The one-element array lets the lambda store the bound service. It is filled only while
        // the main looper idles below, so the method returns null if binding has not completed by
        // then.
        APIRequestService[] bound = new APIRequestService[1];
        app.getApiRequestService(s -> bound[0] = (APIRequestService) s);
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private static Answer await(Answer answer) {
        // Hands AppHost.waitUntil the condition that some callback has set kind.
        AppHost.waitUntil(() -> answer.kind != null);
        return answer;
    }

    @After
    public void resetServer() {
        // Runs after every test, because setStartUp changes stay on the shared server until it is
        // reset.
        LocalApiServer.start().reset();
    }

    @Test
    public void resultCodesReachTheirCallbacks() throws Exception {
        APIRequestService api = service();
        Answer a = new Answer();
        api.requestSetup(a);
        assertEquals("success", await(a).kind);
        // Code 1 means success. The share URL comes from the start-up response, and no start_up
        // preference is written.
        assertEquals(1, a.code);
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/", app.getPrefString("share_url", null));
        assertNull(app.getPrefString("start_up", null));

        // A latest_version above the app's own still succeeds, but with code 11 and a message
        // asking for an update.
        LocalApiServer.start().setStartUp("latest_version", "99.0");
        api.requestSetup(a = new Answer());
        assertEquals(11, await(a).code);
        assertEquals("success", a.kind);
        assertTrue(a.message.startsWith("新しいバージョン"));

        LocalApiServer.start().setStartUp("maintenance", true);
        api.requestSetup(a = new Answer());
        assertEquals("maintenance", await(a).kind);
        assertEquals(3, a.code);

        // Needed here because maintenance would otherwise still be set when the season year is
        // changed.
        LocalApiServer.start().reset();
        // A past season_year yields code 4 through the out-of-service callback, whose object
        // carries the alert button's link.
        LocalApiServer.start().setStartUp("season_year", "2000");
        api.requestSetup(a = new Answer());
        assertEquals("out", await(a).kind);
        assertEquals(4, a.code);
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/info.php", a.object.getString("alert_button_link"));

        // This overload also takes a count. The non-numeric count "many" is answered through
        // requestFaild with code 2 and the server's message.
        api.requestSpotList(null, false, "many", a = new Answer());
        assertEquals("fail", await(a).kind);
        assertEquals(2, a.code);
        assertEquals("件数が正しくありません。", a.message);

        // only a request made with isSave is cached
        api.requestSpotList("105,106", true, a = new Answer());
        // Asking for ids 105,106 with isSave true caches a two-spot list. The later full request
        // without isSave returns 16 spots but leaves the cache at 2.
        assertEquals(2, await(a).list.length());
        assertEquals(2, new JSONObject(app.getPrefString("spot_list", null)).getJSONArray("result_list").length());
        api.requestSpotList(null, false, a = new Answer());
        assertEquals(16, await(a).list.length());
        assertEquals(2, new JSONObject(app.getPrefString("spot_list", null)).getJSONArray("result_list").length());
    }

    @Test
    public void offlineAnswersFromTheCacheAndDialogsSayNoNetwork() throws Exception {
        APIRequestService api = service();
        Answer a = new Answer();
        // The full list is cached with isSave true before the network is removed.
        api.requestSpotList(null, true, a);
        await(a);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // answered at once from the cache, whatever was asked
        api.requestSpotList("105", false, a = new Answer());
        // Offline, the callback runs before the call returns, so no await is used. The ids asked
        // for are ignored and all 16 cached spots come back.
        assertEquals("success", a.kind);
        assertEquals(1, a.code);
        assertEquals(16, a.list.length());
        api.requestInfoList("1", a = new Answer());
        // The info list has no cache, so offline it fails with code 2 and an empty list.
        assertEquals("fail", a.kind);
        assertEquals(2, a.code);
        assertEquals(0, a.list.length());

        // Main with the cached list opens; its failed start-up shows nothing offline. Without the list it can only close
        app.setPrefInteger("firstStartUp", 1);
        // Set up as a first start with notifications allowed. Started services are cleared, so
        // runStartedService runs the one Main starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).clearStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("isFirst", true)).setup().get();
        AppHost.runStartedService(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The service stops and no fragment is shown, which confirms that the failed start-up
        // stayed silent while the cache exists.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
        // With the cache removed, Main has nothing to show offline, so it raises a finish-type
        // dialog under tag "any" carrying the no-network text.
        app.setPrefString("spot_list", null);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        CustomDialogFragment f = (CustomDialogFragment) main.getSupportFragmentManager().findFragmentByTag("any");
        assertEquals(CustomDialogFragment.DialogType.kDialogFinish, f.dialogType);
        assertEquals(app.getString(R.string.is_not_network_alert_text), f.message);
    }
}
