/*
 * Tests the proximity notification screen, whose rows choose a notification radius. Each choice is
 * stored under RADIUS_KEY and reflected in the geofences registered with the location client and
 * in WorkManager work tagged GeofenceLocationWorker. The first test sets a location, seeds two
 * spots, and follows a radius change and then turning notifications off. The second test follows
 * the background-location dialog to the app's settings and to a permission request. Geofences are
 * read through the static GeofencingClient.getRegisteredGeofences call, and the first test clears
 * any that are registered before it begins.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ProximityNotificationSettingActivityTest {

    /**
     * Returns the drawable resource id the row's check image was created from, so rows can be
     * compared with btn_check_active or btn_check_normal.
     */
    private static int checkMark(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.cell_image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Removes every registered geofence by its request id, and makes the call only when at least
     * one is registered.
     */
    private static void clearGeofences(AppApplication app) {
        List<String> ids = GeofencingClient.getRegisteredGeofences().stream().map(Geofence::getRequestId).collect(Collectors.toList());
        if (!ids.isEmpty()) LocationServices.getGeofencingClient(app).removeGeofences(ids);
    }

    /**
     * Collects the states of all work tagged GeofenceLocationWorker; get() blocks until the
     * query's future completes.
     */
    private static Set<WorkInfo.State> work(AppApplication app) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag("GeofenceLocationWorker").get().stream()
                .map(WorkInfo::getState).collect(Collectors.toSet());
    }

    @Test
    public void radiusRowsUpdateGeofencesAndOffStopsThem() throws Exception {
        AppApplication app = AppHost.start();
        AppHost.workManager(app);
        clearGeofences(app);
        AppHost.location(app, 35.6812, 139.7671, "JP");
        app.setPrefString("spot_list", "{\"result_list\":["
                + "{\"spot_id\":\"110\",\"name\":\"上野恩賜公園\",\"latitude\":35.7141,\"longitude\":139.7741,\"stage\":3},"
                + "{\"spot_id\":\"111\",\"name\":\"千鳥ヶ淵\",\"latitude\":35.6896,\"longitude\":139.7449,\"stage\":3}]}");
        ProximityNotificationSettingActivity activity = Robolectric.buildActivity(ProximityNotificationSettingActivity.class,
                new Intent(app, ProximityNotificationSettingActivity.class)).setup().get();
        // Idles the main looper so the work posted during setup runs before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.proximity_list);
        // Four rows: three radii, the first shown as 約500m, and a last row, 通知しない, that turns
        // notifications off.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("約500m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_text)).getText().toString());
        assertEquals("通知しない", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.cell_text)).getText().toString());
        // Row 1 is checked before any choice is made.
        assertEquals(R.drawable.btn_check_active, checkMark(list, 1));
        assertEquals(R.drawable.btn_check_normal, checkMark(list, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_information_message).getVisibility());

        // Resuming with permission requests a geofence update: the worker reloads the spots' fences.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Two spots give three fences: the stored string holds 0 and both spot ids, each followed
        // by a comma.
        AppHost.waitUntil(() -> GeofencingClient.getRegisteredGeofences().size() == 3);
        assertEquals("0,111,110,", app.getPrefString("MARKER_AND_GEOFENCE_STRING", null));
        assertTrue(work(app).contains(WorkInfo.State.ENQUEUED));

        // Choosing row 2 stores 3000 and moves the check mark from row 1 to row 2.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("3000", app.getPrefString("RADIUS_KEY", null));
        assertEquals(R.drawable.btn_check_active, checkMark(list, 2));
        assertEquals(R.drawable.btn_check_normal, checkMark(list, 1));

        // "Don't notify" removes the fences and cancels the work.
        list.performItemClick(list.getChildAt(3), 3, 3);
        // The looper is idled so the removal of the fences and the cancelling of the work are
        // carried out before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The off row stores -1, and the geofence string is removed from preferences.
        assertEquals("-1", app.getPrefString("RADIUS_KEY", null));
        assertEquals(R.drawable.btn_check_active, checkMark(list, 3));
        assertTrue(GeofencingClient.getRegisteredGeofences().isEmpty());
        assertNull(app.getPrefString("MARKER_AND_GEOFENCE_STRING", null));
        // After cancelling, CANCELLED is the only state left among the tagged work.
        assertEquals(Collections.singleton(WorkInfo.State.CANCELLED), work(app));
    }

    @Test
    public void withoutAlwaysLocationAsksAndLeadsToSettingsOrRequest() {
        // Without the location setup of the first test, opening shows the always-location dialog
        // and the denied message instead of the information message.
        AppApplication app = AppHost.start();
        ActivityController<ProximityNotificationSettingActivity> controller = Robolectric.buildActivity(
                ProximityNotificationSettingActivity.class, new Intent(app, ProximityNotificationSettingActivity.class)).setup();
        ProximityNotificationSettingActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_message_location_always), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.location_information_message).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_permission_denied_message).getVisibility());
        // The positive button opens the application details settings for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // With fine location granted and a rationale allowed, "next" asks for background location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Background location is marked as one whose rationale may be shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        // Pausing and resuming runs the permission check again and shows a new dialog, whose
        // positive button requests background location alone.
        controller.pause().resume();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
