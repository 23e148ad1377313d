/*
 * Robolectric tests for GeofenceLocationService, a foreground service driven one start command at
 * a time. The first test clears registered fences, caches the spot list and waits for an update
 * request. It then feeds three location fixes: the first only stores the position, a second from
 * another place reloads the fences around it, and one abroad removes them all. An ACTION_STOP
 * command then stops the service and its foreground state. The second test destroys the service
 * before any fix arrives and checks that the static mApiclient ends up null.
 */
package com.velranor.android.SakuraKaika.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceLocationServiceTest {

    @Test
    public void startedServiceTakesFixesReloadsGeofencesAndStops() {
        AppApplication app = AppHost.start();
        List<String> ids = new ArrayList<>();
        for (Geofence g : GeofencingClient.getRegisteredGeofences()) ids.add(g.getRequestId());
        LocationServices.getGeofencingClient(app).removeGeofences(ids);
        AppHost.workManager(app);
        // the spot list is cached and an update requested (no location permission yet)
        app.firstSaveGetSpotList();
        // No location permission is granted in this test, and firstSaveGetSpotList leaves
        // geofence_request_flag at 1. The later reload clears that flag.
        AppHost.waitUntil(() -> app.getPrefInteger("geofence_request_flag", 0) == 1);

        Intent intent = new Intent(app, GeofenceLocationService.class);
        ServiceController<GeofenceLocationService> controller = Robolectric.buildService(GeofenceLocationService.class, intent);
        GeofenceLocationService service = controller.get();
        // first fix: stored, and it becomes the anchor; nothing reloaded yet
        AppHost.location(app, 35.6812, 139.7671, "JP");
        // create() followed by start id 1. A recorded foreground notification shows that the
        // service went to the foreground.
        controller.create().startCommand(0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix is written to both pref_lat and pref_latitude.
        assertEquals("35.6812", app.getPrefString("pref_lat", null));
        assertEquals("35.6812", app.getPrefString("pref_latitude", null));
        // No fence is registered after the first fix.
        assertTrue(GeofencingClient.getRegisteredGeofences().isEmpty());

        // next fix elsewhere: the anchor moves there and the fences are reloaded around it
        AppHost.location(app, 34.6873, 135.5262, "JP");
        // Start id 2 delivers the second fix to the same service instance.
        controller.startCommand(0, 2);
        // Seventeen fences are expected. The assertions below show the first is centred on the new
        // fix and the second is spot 112.
        AppHost.waitUntil(() -> GeofencingClient.getRegisteredGeofences().size() == 17);
        assertEquals("34.6873", app.getPrefString("pref_latitude", null));
        // The getter's default of 1 makes this assertion fail if the key were missing. A value of
        // 0 means the reload consumed the request.
        assertEquals(0, (int) app.getPrefInteger("geofence_request_flag", 1));
        assertEquals(34.6873, GeofencingClient.getRegisteredGeofences().get(0).getLatitude(), 1e-9);
        assertEquals("112", GeofencingClient.getRegisteredGeofences().get(1).getRequestId());

        // a fix abroad removes every fence and reloads nothing
        app.setPrefInteger("geofence_request_flag", 1);
        // The flag was set back to 1 before this fix; a KR country code marks the fix as abroad.
        AppHost.location(app, 37.5665, 126.9780, "KR");
        controller.startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("37.5665", app.getPrefString("pref_latitude", null));
        assertTrue(GeofencingClient.getRegisteredGeofences().isEmpty());
        // MARKER_AND_GEOFENCE_STRING is cleared along with the fences.
        assertNull(app.getPrefString("MARKER_AND_GEOFENCE_STRING", null));

        // The same intent with ACTION_STOP is sent as a fourth start command; withIntent replaces
        // the intent the controller delivers.
        controller.withIntent(new Intent(intent).setAction(GeofenceLocationService.ACTION_STOP)).startCommand(0, 4);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        controller.destroy();
    }

    @Test
    public void destroyedServiceStopsWaitingForThePermission() {
        AppApplication app = AppHost.start();
        // Destroyed right after its first start, with no location permission granted in this test.
        ServiceController<GeofenceLocationService> controller = Robolectric.buildService(GeofenceLocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        AppHost.location(app, 35.6812, 139.7671, "JP");
        // Ten seconds of main-looper time let any delayed work run after the fix, and mApiclient
        // must still be null afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(GeofenceLocationService.mApiclient);
    }
}
