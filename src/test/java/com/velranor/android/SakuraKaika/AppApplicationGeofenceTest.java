/*
 * Tests, under Robolectric, when a spot's geofence entry is to notify again and how large the
 * fence around the reference location is made. The first test feeds setGeofenceDetection spots
 * given as JSON or stored through PointSaveDB, then reads the DetectionType returned and the
 * nextCatchDate left on the app. The second sets preferences, then reads the Geofence that
 * GeofenceUtil builds and the preferences it writes. Each test begins with AppHost.start.
 */
package com.velranor.android.SakuraKaika;

import static org.junit.Assert.*;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.utils.AppConfig.DetectionType;
import com.velranor.android.SakuraKaika.utils.GeofenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationGeofenceTest {

    /**
     * Today moved by offset days, formatted with the pattern in the default locale; day(3, ...) is
     * the date three days ahead.
     */
    private static String day(int offset, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    @Test
    public void renotifyRule() throws Exception {
        AppApplication app = AppHost.start();
        JSONObject ueno = new JSONObject().put("spot_id", "105").put("name", "上野恩賜公園")
                .put("address_pref", "東京都").put("stage", 3).put("geo_catch_day", 3);
        assertEquals(DetectionType.kDetectionFirst, app.setGeofenceDetection("105", "3", ueno));
        // Asking again at once is held back, and nextCatchDate becomes today plus the spot's
        // geo_catch_day of 3.
        assertEquals(DetectionType.kDetectionInnerDate, app.setGeofenceDetection("105", "3", ueno));
        assertEquals(day(3, "yyyy年MM月dd日"), app.nextCatchDate);
        // a new stage notifies at once; stage 0 (out of season) never does
        assertEquals(DetectionType.kDetectionLater, app.setGeofenceDetection("105", "4", ueno.put("stage", 4)));
        // put returns the same JSONObject, so ueno itself now carries stage 0, after carrying
        // stage 4 on the line above.
        assertEquals(DetectionType.kDetectionStageZero, app.setGeofenceDetection("105", "0", ueno.put("stage", 0)));
        JSONObject matsumae = new JSONObject().put("spot_id", "101").put("name", "松前公園")
                .put("address_pref", "北海道").put("stage", 0).put("geo_catch_day", 7);
        // A stage-0 spot seen for the first time is StageZero as well, not First.
        assertEquals(DetectionType.kDetectionStageZero, app.setGeofenceDetection("101", "0", matsumae));

        // seen 3 days ago with 3 waiting days: again; seen 2 days ago: not yet
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.WRITE);
        db.insertPointSave("106", "千鳥ケ淵", "東京都", "3", "3", null, day(-3, "yyyyMMdd"));
        db.insertPointSave("107", "新宿御苑", "東京都", "3", "4", null, day(-2, "yyyyMMdd"));
        // The stored date three days back meets the three-day wait, so this detection notifies;
        // the call straight after is held back, so the notifying call counts as the new last
        // detection.
        assertEquals(DetectionType.kDetectionLater, app.setGeofenceDetection("106", "3", null));
        assertEquals(DetectionType.kDetectionInnerDate, app.setGeofenceDetection("106", "3", null));
        assertEquals(DetectionType.kDetectionInnerDate, app.setGeofenceDetection("107", "4", null));
        // Spot 107 was stored two days ago, and tomorrow is three days after that stored date.
        assertEquals(day(1, "yyyy年MM月dd日"), app.nextCatchDate);
        // a spot without data is a first detection each time, and nothing is stored
        assertEquals(DetectionType.kDetectionFirst, app.setGeofenceDetection("108", "2", null));
        // getSpotList for 108 is empty, so the unknown spot left no row behind.
        assertTrue(new PointSaveDB(app, PointSaveDB.READ).getSpotList("108", null, null).isEmpty());
    }

    @Test
    public void referenceFenceRadius() {
        AppApplication app = AppHost.start();
        // no anchor: no fence, and an update is asked for unless notifications are off
        app.setPrefString("RADIUS_KEY", "0");
        // With neither pref_latitude nor pref_longitude set there is no fence; with RADIUS_KEY "0"
        // the request flag stays 0, with "500" it becomes 1.
        assertNull(GeofenceUtil.createMyLocationGeofence(new LatLng(35.05, 135.0), app));
        assertEquals(0, (int) app.getPrefInteger("geofence_request_flag", 0));
        app.setPrefString("RADIUS_KEY", "500");
        assertNull(GeofenceUtil.createMyLocationGeofence(new LatLng(35.05, 135.0), app));
        assertEquals(1, (int) app.getPrefInteger("geofence_request_flag", 0));

        // around the anchor, out to the spot less the setting radius, at least 1000 m
        app.setPrefString("pref_latitude", "35.0");
        app.setPrefString("pref_longitude", "135.0");
        Geofence far = GeofenceUtil.createMyLocationGeofence(new LatLng(35.05, 135.0), app);
        assertEquals("0", far.getRequestId());
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, far.getTransitionTypes());
        assertEquals(35.0, far.getLatitude(), 0);
        // (35.05, 135.0) lies about 5547 m north of the anchor (35.0, 135.0), so the radius is
        // 5547 - 500 = 5047 m, checked to within 1 m.
        assertEquals(5547 - 500, far.getRadius(), 1);
        Geofence near = GeofenceUtil.createMyLocationGeofence(new LatLng(35.01, 135.0), app);
        // 0.01 degrees north is about 1109 m, and 1109 - 500 = 609 m falls under the 1000 m floor,
        // so 1000 m is used and stored in setradius as the float's text "1000.0".
        assertEquals(1000f, near.getRadius(), 0);
        assertEquals("1000.0", app.getPrefString("setradius", null));
    }
}
