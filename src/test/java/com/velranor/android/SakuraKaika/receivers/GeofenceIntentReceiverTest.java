/*
 * Robolectric tests for the geofence receiver. Each test registers a fence with id 105 at the same
 * point as a mocked device fix, then fires the fences' PendingIntent with chosen transitions and
 * request ids. The tests check which service gets started, which preferences change, and which
 * notifications and dialogs follow once the started service runs. host builds this shared state in
 * a fixed order, first removing every fence already registered so that each test starts from a
 * known set. transition, runService and updatedAt are the probes the tests reuse. Fence id "0"
 * acts as a reference fence that only drives update requests, and spot ids reach the service as
 * one comma-joined string.
 */
package com.velranor.android.SakuraKaika.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.activitys.MyDialogActivity;
import com.velranor.android.SakuraKaika.activitys.SplashActivity;
import com.velranor.android.SakuraKaika.services.MessageReceivingService;
import com.velranor.android.SakuraKaika.utils.GeofenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceIntentReceiverTest {

    private AppApplication app;
    private NotificationManager nm;

    /**
     * The order matters: the app is started first, then leftover fences are removed, WorkManager
     * and the location fix are set up, and only then is fence 105 created at the same coordinates
     * as the fix.
     */
    private void host() {
        app = AppHost.start();
        List<String> ids = new ArrayList<>();
        // Fences left registered by an earlier test in the same process are removed by request id,
        // so each test starts with none.
        for (Geofence g : GeofencingClient.getRegisteredGeofences()) ids.add(g.getRequestId());
        LocationServices.getGeofencingClient(app).removeGeofences(ids);
        AppHost.workManager(app);
        AppHost.location(app, 35.7148, 139.7745, "JP");
        GeofenceUtil.setGeofence(app, GeofenceUtil.createGeofence(new LatLng(35.7148, 139.7745), 1000, "105"), r -> { });
        // Runs setGeofence's callback and any pending main-thread work before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The device sends the geofences' PendingIntent; returns the service the receiver started, if any. */
    private Intent transition(int transition, String... ids) throws Exception {
        // Started services are cleared first, so the returned value reflects this transition
        // alone. A null result means the receiver started nothing.
        shadowOf(app).clearStartedServices();
        // The PendingIntent registered for fence 105 is sent with the transition and the ids as
        // extras, in the same shape the location client delivers.
        PendingIntent pi = GeofencingClient.getPendingIntent("105");
        pi.send(app, 0, new Intent().putExtra("geofence_transition", transition).putExtra("geofence_request_ids", ids));
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so a later runStartedService still finds it.
        return shadowOf(app).peekNextStartedService();
    }

    /** Runs the started service until its spot lookup has answered (it then unbinds). */
    private void runService() {
        // The current count of unbound connections is the baseline, and the wait ends once that
        // count grows, that is, once the service's spot lookup has unbound. This wait also ends in
        // cases where no notification is expected, which a wait on notifications would not.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        AppHost.runStartedService(app);
        AppHost.waitUntil(() -> shadowOf(app).getUnboundServiceConnections().size() > unbound);
    }

    private long updatedAt() {
        // Reads last_geofence_update_time from the app's named preferences file. A value of 0
        // means no update has been recorded.
        return app.getSharedPreferences(app.getString(R.string.preferences), 0).getLong("last_geofence_update_time", 0);
    }

    @Test
    public void enterNotifiesTheSpotAndShowsTheDialog() throws Exception {
        host();
        Intent service = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "105");
        assertEquals(MessageReceivingService.class.getName(), service.getComponent().getClassName());
        assertEquals("105", service.getStringExtra("geofence_spot_ids"));
        // Entering a spot fence also sets geofence_request_flag to 1.
        assertEquals(1, (int) app.getPrefInteger("geofence_request_flag", 0));

        AppHost.runStartedService(app);
        // The service answers asynchronously, so the test holds until at least one notification
        // exists.
        AppHost.waitUntil(() -> shadowOf(nm).size() > 0);
        // The spot id 105 doubles as the notification id, so each spot gets its own notification
        // slot.
        Notification n = shadowOf(nm).getNotification("Notification", 105);
        assertEquals("上野恩賜公園の近くに来ました！", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("桜が見頃を迎えています。", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // notification_type 1 marks a spot tap; the push notification in GcmReceiverTest carries
        // 2.
        assertEquals(1, tap.getIntExtra("notification_type", 0));
        assertEquals("105", tap.getStringExtra("spot_id"));
        // Besides the notification, the service starts MyDialogActivity with the same title and
        // spot id.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(MyDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("上野恩賜公園の近くに来ました！", dialog.getStringExtra("dialog_title"));
        assertEquals("105", dialog.getStringExtra("spot_id"));
    }

    @Test
    public void transitionsAndTheRenotifyRule() throws Exception {
        host();
        // leaving the reference fence asks for an update and starts nothing
        assertNull(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "0"));
        assertEquals(1, (int) app.getPrefInteger("geofence_request_flag", 0));
        // A positive timestamp proves the exit recorded an update time. This value becomes the
        // baseline for the 5-minute check that follows.
        long updated = updatedAt();
        assertTrue(updated > 0);
        // entering it alone starts nothing either; a second update inside 5 minutes is dropped
        app.setPrefInteger("geofence_request_flag", 0);
        assertNull(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "0"));
        assertEquals(0, (int) app.getPrefInteger("geofence_request_flag", 0));
        assertEquals(updated, updatedAt());
        // with other ids it is passed on; an error event is ignored
        assertEquals("0,106", transition(Geofence.GEOFENCE_TRANSITION_ENTER, "0", "106").getStringExtra("geofence_spot_ids"));
        // The call above shows that ids are forwarded joined in the order given, reference fence
        // included ("0","106" becomes "0,106"). Here the started services are cleared by hand
        // because the error event is sent directly rather than through transition.
        shadowOf(app).clearStartedServices();
        GeofencingClient.getPendingIntent("105").send(app, 0, new Intent().putExtra("geofence_error_code", 1000)
                .putExtra("geofence_transition", Geofence.GEOFENCE_TRANSITION_ENTER).putExtra("geofence_request_ids", new String[]{"106"}));
        shadowOf(Looper.getMainLooper()).idle();
        // An event carrying geofence_error_code starts no service, even though it has a transition
        // and an id.
        assertNull(shadowOf(app).peekNextStartedService());

        // a spot out of season (101, stage 0) is not notified; 105 is
        assertEquals("101,105", transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101", "105").getStringExtra("geofence_spot_ids"));
        // Both ids reach the service, so the season filtering happens inside the service, and only
        // 105 ends up notified.
        runService();
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification("Notification", 105));

        // the same spot again within its waiting days: nothing new
        nm.cancelAll();
        // Notifications and queued activity starts are cleared, so the repeat below is measured
        // from zero.
        shadowOf(app).clearNextStartedActivities();
        // Spot 105 was notified moments ago, so within its waiting days neither a notification nor
        // a dialog follows.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "105");
        runService();
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // offline: the notification comes from the cached spot list
        app.firstSaveGetSpotList();
        // The spot list is cached while the device is still online; only then is the active
        // network removed, so the 106 notification can only come from spot_list.
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "106");
        AppHost.runStartedService(app);
        // The notification is read straight after the run, with no wait, so the offline answer has
        // to arrive synchronously.
        Notification n = shadowOf(nm).getNotification("Notification", 106);
        assertEquals("千鳥ケ淵の近くに来ました！", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
