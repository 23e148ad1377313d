/*
 * Drives the app's geofence reload under Robolectric and reads the result from the
 * GeofencingClient stub's process-wide registry. host() clears fences left by earlier tests, sets
 * up WorkManager and a position with its country, and then a test triggers a reload. reloaded()
 * waits for the stored fence-id string and drains the main looper so the registrations land. Fence
 * 0 is an exit fence at the current fix, with a radius reaching the first spot left unfenced (or
 * the farthest spot when all are fenced), less the RADIUS_KEY setting. The enter fences for the
 * nearest spots follow in distance order.
 */
package com.velranor.android.SakuraKaika.workers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceLocationWorkerTest {

    /**
     * The registry is static and outlives a test, so every fence registered so far is removed
     * before the new setup.
     */
    static AppApplication host(double lat, double lng, String country) {
        AppApplication app = AppHost.start();
        List<String> ids = new ArrayList<>();
        for (Geofence g : GeofencingClient.getRegisteredGeofences()) ids.add(g.getRequestId());
        LocationServices.getGeofencingClient(app).removeGeofences(ids);
        AppHost.workManager(app);
        AppHost.location(app, lat, lng, country);
        return app;
    }

    /** Waits until the reload has stored its fence ids, then lets the registrations it posted run. */
    static void reloaded(AppApplication app) {
        // The stored id string is the sign that the reload is done. Until idle() runs the queued
        // registrations, the registry may still be empty.
        AppHost.waitUntil(() -> app.getPrefString("MARKER_AND_GEOFENCE_STRING", null) != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app caches the spot list and asks for an update; the scheduled worker reloads the fences. */
    @Test
    public void scheduledWorkerKeepsAnchorThenReloadsGeofences() {
        AppApplication app = host(35.6812, 139.7671, "JP");
        app.firstSaveGetSpotList();
        reloaded(app);

        // Both pref_lat and pref_latitude hold the anchor latitude.
        assertEquals("35.6812", app.getPrefString("pref_lat", null));
        assertEquals("35.6812", app.getPrefString("pref_latitude", null));
        assertEquals("139.7671", app.getPrefString("pref_longitude", null));
        // The default of 1 makes the 0 prove that the flag was written back.
        assertEquals(0, (int) app.getPrefInteger("geofence_request_flag", 1));
        List<Geofence> fences = GeofencingClient.getRegisteredGeofences();
        // 17 fences are the reference fence plus one enter fence for each of the 16 cached spots.
        assertEquals(17, fences.size());
        Geofence ref = fences.get(0);
        assertEquals("0", ref.getRequestId());
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, ref.getTransitionTypes());
        assertEquals(35.6812, ref.getLatitude(), 1e-9);
        assertEquals(139.7671, ref.getLongitude(), 1e-9);
        // out to the farthest of the 16 spots (Kumamoto, 893.6 km) less the 1000 m setting
        assertEquals(892571, ref.getRadius(), 1);
        Geofence nearest = fences.get(1);
        // The nearest spot, 106, lies about 0.0095 degrees (about 1 km) north of the fix and gets
        // the RADIUS_KEY radius of 1000 m.
        assertEquals("106", nearest.getRequestId());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, nearest.getTransitionTypes());
        assertEquals(35.6907, nearest.getLatitude(), 1e-9);
        assertEquals(1000f, nearest.getRadius(), 0);
        assertEquals("116", fences.get(16).getRequestId());
        // The ids are stored in registration order, with the reference "0" first and then the
        // spots nearest first.
        assertTrue(app.getPrefString("MARKER_AND_GEOFENCE_STRING", "").startsWith("0,106,105,107,"));
    }

    /** With more than 99 spots only the nearest 99 get fences; the 100th nearest sets the reference radius. */
    @Test
    public void manySpotsKeepNearest99AndReferenceAtThe100th() throws Exception {
        AppApplication app = host(35.0, 135.0, "JP");
        JSONArray list = new JSONArray();
        // Spot i lies i*0.01 degrees north, so spot 1 is about 1110 m away and spot 100 is 110950
        // m away. The list is built in descending order, so the fences can only come out ascending
        // if the app sorts by distance.
        for (int i = 120; i >= 1; i--) {
            list.put(new JSONObject().put("spot_id", "" + i).put("name", "s" + i)
                    .put("latitude", 35.0 + i * 0.01).put("longitude", 135.0));
        }
        app.setPrefString("spot_list", new JSONObject().put("code", 1).put("message", "").put("result_list", list).toString());
        app.setPrefString("RADIUS_KEY", "3000");
        app.requestGeofenceUpdate();
        reloaded(app);
        List<Geofence> fences = GeofencingClient.getRegisteredGeofences();
        // 100 fences are the reference plus spots 1 to 99. Spot 100 only sets the reference
        // radius.
        assertEquals(100, fences.size());
        // spot 100 lies 1 degree (110950 m) north
        assertEquals(110950 - 3000, fences.get(0).getRadius(), 1);
        assertEquals("1", fences.get(1).getRequestId());
        assertEquals("99", fences.get(99).getRequestId());
        assertEquals(3000f, fences.get(99).getRadius(), 0);
    }

    private static int scheduled(AppApplication app) throws Exception {
        int n = 0;
        // Counts the work tagged GeofenceLocationWorker that is still enqueued or running, so
        // finished runs do not count.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("GeofenceLocationWorker").get()) {
            if (!info.getState().isFinished()) n++;
        }
        return n;
    }

    /** Scheduled only in Japan with notifications on, and only once however often it is asked. */
    @Test
    public void schedulingRules() throws Exception {
        // A position outside Japan (country "KR") schedules nothing.
        AppApplication app = host(37.5665, 126.9780, "KR");
        app.startGeofenceLocationService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scheduled(app));
        AppHost.location(app, 35.6812, 139.7671, "JP");
        // A RADIUS_KEY of "0" counts as notifications off, so nothing is scheduled even in Japan.
        app.setPrefString("RADIUS_KEY", "0");
        app.startGeofenceLocationService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scheduled(app));
        app.setPrefString("RADIUS_KEY", "1000");
        app.startGeofenceLocationService();
        // A second request while one job is pending does not add another.
        app.startGeofenceLocationService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scheduled(app));
        // Scheduling also stores the current latitude as the anchor.
        assertEquals("35.6812", app.getPrefString("pref_lat", null));
    }
}
