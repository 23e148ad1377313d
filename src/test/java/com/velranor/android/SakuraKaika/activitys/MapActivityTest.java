/*
 * Tests the sakura map screen against the 16 spots the local API server returns: marker icons by
 * stage, My Spot and visited state, the info window, the filter dialog, the route button, the spot
 * page opened from the info window, the my-location button, the guide and share buttons, and the
 * offline case. open builds MapActivity and polls the main looper until the map, all markers and
 * the sort button are there, since the server's answers arrive on that looper later. Spot state
 * comes from PointSaveDB rows written by saveSpot before the map opens or while it is paused.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.utils.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static ActivityController<MapActivity> open(AppApplication app) {
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup();
        MapActivity map = c.get();
        // All three must hold: the map is ready, all 16 markers are placed and the sort button is
        // shown after loading.
        AppHost.waitUntil(() -> map.mGoogleMap != null && map.mGoogleMap.getMarkers().size() == 16
                && map.findViewById(R.id.sort_btn).getVisibility() == View.VISIBLE);
        return c;
    }

    private static Marker marker(MapActivity map, String title) {
        for (Marker m : map.mGoogleMap.getMarkers()) if (m.getTitle().equals(title)) return m;
        // Fails with the missing title, so a wrong name is plain in the test report.
        throw new AssertionError(title);
    }

    private static int icon(MapActivity map, String title) {
        // Returns -1 instead of failing, so a waitUntil condition can poll before the marker
        // exists.
        for (Marker m : map.mGoogleMap.getMarkers()) if (m.getTitle().equals(title)) return m.getIcon().getResourceId();
        return -1;
    }

    private static List<String> visible(MapActivity map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.mGoogleMap.getMarkers()) if (m.isVisible()) titles.add(m.getTitle());
        return titles;
    }

    private static String title(MapActivity map) {
        return ((TextView) map.findViewById(R.id.navigation_title)).getText().toString();
    }

    /** A spot saved as the spot page and the stamp rally would save it. */
    static void saveSpot(AppApplication app, String id, String name, String my, String clear, String clearDate) {
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.WRITE);
        // The row is inserted, then updated with the My Spot flag, the visited flag and the visit
        // date as the 4th, 5th and 7th update arguments.
        db.insertPointSave(id, name, "県", "5", "1", "{}");
        db.updatePointSave(id, null, null, my, clear, null, clearDate, null, null, null, null);
    }

    @Test
    public void showsSpotsWithStageIconsInfoWindowAndFilters() {
        AppApplication app = AppHost.start();
        saveSpot(app, "102", "弘前公園", "1", null, null);
        // Spot 102 is a My Spot, spot 104 was visited on 2026-04-01, and every other spot is
        // unsaved.
        saveSpot(app, "104", "三春滝桜", null, "1", "20260401");
        ActivityController<MapActivity> c = open(app);
        MapActivity map = c.get();

        assertEquals("さくらマップ", title(map));
        // Unsaved spots get ic_spot_<n>, My Spots ic_spot_my_<n> and visited spots
        // ic_spot_clear_<n>, the number differing from spot to spot.
        assertEquals(R.drawable.ic_spot_5, icon(map, "松前公園"));
        assertEquals(R.drawable.ic_spot_4, icon(map, "新宿御苑"));
        assertEquals(R.drawable.ic_spot_my_1, icon(map, "弘前公園"));
        Marker visited = marker(map, "三春滝桜");
        assertEquals(R.drawable.ic_spot_clear_2, visited.getIcon().getResourceId());
        assertEquals(View.VISIBLE, map.findViewById(R.id.sort_btn).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.mylocation_btn).getVisibility());

        GoogleMap.InfoWindowAdapter adapter = map.mGoogleMap.getInfoWindowAdapter();
        View window = adapter.getInfoWindow(visited);
        assertEquals("三春滝桜", ((TextView) window.findViewById(R.id.title)).getText().toString());
        TextView snippet = window.findViewById(R.id.snippet);
        // The stored date 20260401 is shown as 2026年04月01日 followed by 訪問.
        assertEquals("2026年04月01日 訪問", snippet.getText().toString());
        assertEquals(View.VISIBLE, snippet.getVisibility());
        adapter.getInfoWindow(marker(map, "松前公園"));
        // snippet came from the first call's window, yet it turns GONE after the call for an
        // unvisited spot, so the adapter hands back the same view each time.
        assertEquals(View.GONE, snippet.getVisibility());

        map.findViewById(R.id.sort_btn).performClick();
        // Item 1 shows only My Spots, item 2 only visited spots and item 0 all 16 again; the title
        // follows the choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("弘前公園"), visible(map));
        assertEquals("マイスポット", title(map));
        map.findViewById(R.id.sort_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(List.of("三春滝桜"), visible(map));
        assertEquals("訪問済みスポット", title(map));
        map.findViewById(R.id.sort_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(16, visible(map).size());
        // Back on all spots, the My Spot keeps its my icon.
        assertEquals(R.drawable.ic_spot_my_1, icon(map, "弘前公園"));

        // Back from the background (the transition timer has fired): every spot is loaded again.
        saveSpot(app, "116", "熊本城", "1", null, null);
        c.pause();
        app.wasInBackground = true;
        c.resume();
        // Spot 116, saved while paused, shows its my icon once the reload has finished, and the
        // count is still 16, so reloading replaces markers instead of adding to them.
        AppHost.waitUntil(() -> icon(map, "熊本城") == R.drawable.ic_spot_my_4
                && map.asyncRequest.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(16, map.mGoogleMap.getMarkers().size());
    }

    @Test
    public void markerTapShowsRouteAndInfoWindowOpensSpotPage() throws Exception {
        AppApplication app = AppHost.start();
        ActivityController<MapActivity> c = open(app);
        MapActivity map = c.get();
        // Without location permission: the camera stays at the default place, the permission is asked.
        CameraPosition camera = map.mGoogleMap.getCameraPosition();
        // No location was granted in this test, so the camera stays at the default point at zoom
        // 11.4 and the dialog asking for location at all times is shown.
        assertEquals(35.670446, camera.target.latitude, 1e-9);
        assertEquals(139.748177, camera.target.longitude, 1e-9);
        assertEquals(11.4f, camera.zoom, 1e-6);
        assertEquals(app.getString(R.string.dialog_message_location_always),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Marker spot = marker(map, "松前公園");
        View route = map.findViewById(R.id.go_root_btn);
        // Returning false leaves the map's own marker handling in place; the click shows the route
        // button.
        assertFalse(map.mGoogleMap.getOnMarkerClickListener().onMarkerClick(spot));
        assertEquals(View.VISIBLE, route.getVisibility());
        route.performClick();
        Intent maps = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
        // The route opens Google Maps with the spot's coordinates as destination, 41.4295,140.1089
        // for spot 101, and hides the button again.
        assertEquals("http://maps.google.com/maps?daddr=41.4295,140.1089", maps.getDataString());
        assertEquals(View.GONE, route.getVisibility());
        map.mGoogleMap.getOnMarkerClickListener().onMarkerClick(spot);
        // A tap on the map also hides the route button shown by a marker click.
        map.mGoogleMap.getOnMapClickListener().onMapClick(new LatLng(35, 135));
        assertEquals(View.GONE, route.getVisibility());

        GoogleMap.OnInfoWindowClickListener tap = map.mGoogleMap.getOnInfoWindowClickListener();
        tap.onInfoWindowClick(spot);
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("101", page.getStringExtra("spot_id"));
        assertTrue(page.getBooleanExtra("growth_state_flag", false));
        // The spot page gets the spot id, the growth flag, the growth page URL and the spot's JSON
        // as text.
        assertEquals(AppConfig.URL_WEB_GROWTH_PAGE, page.getStringExtra("request_url"));
        assertEquals("松前公園", new JSONObject(page.getStringExtra("intent_json_object")).getString("name"));
        tap.onInfoWindowClick(spot);
        // A second tap straight away is dropped; after 2 s of looper time a tap opens the page
        // again.
        assertNull(shadowOf(map).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap.onInfoWindowClick(spot);
        assertNotNull(shadowOf(map).getNextStartedActivity());

        // The spot page adds the spot to My Spots; back on the map the marker shows it.
        c.pause();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The spot page loads the growth URL with language, spot id and zeroed visit, My Spot and
        // count values in its query.
        assertTrue(shadowOf(web.mMainWebView).getLastLoadedUrl().startsWith(
                AppConfig.URL_WEB_GROWTH_PAGE + "?language=ja&spot_id=101&visit=0&myspot=0&mycount=0&name="));
        WebViewActivityTest.follow(web, "myspot://add?message=ok");
        c.resume();
        AppHost.waitUntil(() -> icon(map, "松前公園") == R.drawable.ic_spot_my_5);
    }

    @Test
    public void myLocationUsageGuideAndShare() {
        AppApplication app = AppHost.start();
        // WorkManager here runs its work at once on the calling thread.
        AppHost.workManager(app);
        // Grants location and gives a fix placed in Japan; the map opens centred on it.
        AppHost.location(app, 35.6812, 139.7671, "JP");
        MapActivity map = open(app).get();
        assertEquals(35.6812, map.mGoogleMap.getCameraPosition().target.latitude, 1e-9);

        // The camera is moved away at zoom 8; the button brings it back to the fix and keeps the
        // zoom.
        map.mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34, 135), 8f));
        map.findViewById(R.id.mylocation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPosition camera = map.mGoogleMap.getCameraPosition();
        assertEquals(35.6812, camera.target.latitude, 1e-9);
        assertEquals(139.7671, camera.target.longitude, 1e-9);
        assertEquals(8f, camera.zoom, 1e-6);
        // No dialog tagged any is shown for a fix within Japan.
        assertNull(map.getSupportFragmentManager().findFragmentByTag("any"));

        // A fix outside Japan leaves the camera where it was and shows the only-in-Japan dialog
        // instead.
        AppHost.location(app, 37.7749, -122.4194, "US");
        map.findViewById(R.id.mylocation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.6812, map.mGoogleMap.getCameraPosition().target.latitude, 1e-9);
        AppBaseActivity.CustomDialogFragment dialog =
                (AppBaseActivity.CustomDialogFragment) map.getSupportFragmentManager().findFragmentByTag("any");
        assertEquals(app.getString(R.string.only_be_used_within_Japan), dialog.message);

        map.onClickInfo(null);
        Intent guide = shadowOf(map).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("使い方", guide.getStringExtra("title"));
        // The usage guide opens at its graph anchor, placed after the language query:
        // ?language=ja#graph.
        assertEquals(AppConfig.URL_WEB_USE_GUIDE_PAGE + "?language=ja#graph", guide.getStringExtra("request_url"));

        // The share text is share_format_app with [share_url] and [share_hash_tag] replaced by
        // those prefs' values.
        app.setPrefString("share_format_app", "見頃をチェック！ [share_url] [share_hash_tag]");
        app.setPrefString("share_url", "http://s.example/");
        app.setPrefString("share_hash_tag", "#桜");
        map.findViewById(R.id.navigation_share).performClick();
        Intent chooser = shadowOf(map).getNextStartedActivity();
        // Sharing starts a chooser, and the send intent inside it carries the text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("見頃をチェック！ http://s.example/ #桜", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineShowsGoBackDialogAndLoadsNoMap() {
        AppApplication app = AppHost.start();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, no map is loaded and the sort and my-location buttons stay INVISIBLE.
        assertNull(map.mGoogleMap);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.sort_btn).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.mylocation_btn).getVisibility());
        DialogFragment dialog = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("any");
        assertEquals(app.getString(R.string.is_not_network_alert_text), ((AppBaseActivity.CustomDialogFragment) dialog).message);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the offline dialog finishes the activity.
        assertTrue(map.isFinishing());
    }
}
