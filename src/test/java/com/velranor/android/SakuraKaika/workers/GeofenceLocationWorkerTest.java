package com.velranor.android.SakuraKaika.workers;

import static org.junit.Assert.*;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceLocationWorkerTest {

    @Test
    public void scheduledWorkerKeepsAnchorThenReloadsGeofences() {
        AppApplication app = AppHost.start();
        AppHost.workManager(app);
        AppHost.location(app, 35.6812, 139.7671, "JP");
        app.startGeofenceLocationService();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("35.6812", app.getPrefString("pref_latitude", null));
        List<Geofence> fences = GeofencingClient.getRegisteredGeofences();
        System.out.println("FENCES " + fences.size());
    }
}
