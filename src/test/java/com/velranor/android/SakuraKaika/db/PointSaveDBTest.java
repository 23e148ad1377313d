/*
 * Checks PointSaveDB's spot rows: insert as create-or-update, the required name, positional
 * updates of the my-spot and visited flags with their dates, and the queries built on them. Dates
 * are stored as epoch-millisecond strings, which day() reproduces. The second test checks the
 * static connection that all instances share: it is closed by other instances and by
 * app.getMySpotIds, and is reopened on later use, so writes through an older instance still
 * succeed.
 */
package com.velranor.android.SakuraKaika.db;

import static org.junit.Assert.*;

import com.velranor.android.SakuraKaika.AppApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PointSaveDBTest {

    /**
     * Parses yyyyMMdd in the default time zone to the epoch-millisecond string the date columns
     * hold, e.g. "20260401" becomes that day's midnight in millis.
     */
    private static String day(String yyyyMMdd) throws Exception {
        return "" + new SimpleDateFormat("yyyyMMdd").parse(yyyyMMdd).getTime();
    }

    @Test
    public void insertUpdateFlagsAndDates() throws Exception {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.WRITE);
        db.insertPointSave("101", "old", "北海道", "7", "0", "{}");
        // A fresh row with no detection date has visit level 0; a detection date makes it 1 and
        // the clear flag makes it 2.
        assertEquals(0, db.checkVisit("101"));
        // The same point_id again updates the row (name, stage, geo date, geo next days).
        db.insertPointSave("101", "松前公園", "北海道", "3", "2", "{}", "20260401");
        List<HashMap<String, String>> rows = db.getSpotList();
        assertEquals(1, rows.size());
        HashMap<String, String> row = rows.get(0);
        assertEquals("101", row.get("point_id"));
        assertEquals("松前公園", row.get("name"));
        assertEquals("2", row.get("stage"));
        assertEquals("3", row.get("geo_next_datetime"));
        assertEquals(day("20260401"), row.get("geo_save_datetime"));
        assertTrue(db.isGeoDetectionSpotDate("101"));
        assertEquals(1, db.checkVisit("101"));

        // Required fields: a new spot without a name is not stored.
        db.insertPointSave("102", "", "青森県", "5", "1", "{}");
        // The row count stays 1, proving the nameless insert was dropped.
        assertEquals(1, db.getSpotList().size());
        db.insertPointSave("102", "弘前公園", "青森県", "5", "1", "{}");

        // Positional update: the fourth argument "1" sets my-spot and the ninth "4" sets
        // geo_next_datetime. Null arguments leave columns unchanged, so the name stays 松前公園.
        db.updatePointSave("101", null, null, "1", null, "20260402", null, null, "4", null, null);
        // The fifth argument "1" sets the clear flag and the seventh is the clear date, stored as
        // clear_save_datetime.
        db.updatePointSave("102", null, null, null, "1", null, "20260403", null, null, null, null);
        assertEquals("4", db.getSpotList("101", null, null).get(0).get("geo_next_datetime"));
        assertEquals(1, db.getMySpotList().size());
        assertEquals("101", db.getMySpotList().get(0).get("point_id"));
        assertEquals(1, db.checkMySpot("101"));
        assertTrue(db.isMySpotSearchPointID("101"));
        assertTrue(db.isMySpotSearchName("松前公園"));
        assertFalse(db.isMySpotSearchPointID("102"));
        assertEquals(1, db.getClearSpotList().size());
        assertEquals("102", db.getClearSpotList().get(0).get("point_id"));
        assertEquals(day("20260403"), db.getClearSpotList().get(0).get("clear_save_datetime"));
        assertTrue(db.isClearSpot("102"));
        assertEquals(2, db.checkVisit("102"));
        // getClearDate formats the stored millis as yyyy年MM月dd日 and appends the visit_point string
        // after a space.
        assertEquals("2026年04月03日 " + app.getString(com.velranor.android.SakuraKaika.R.string.visit_point), db.getClearDate("102"));

        // My flag off; an update of an unknown id writes nothing.
        db.updatePointSave("101", null, null, "0", null, null, null, null, null, null, null);
        db.updatePointSave("999", "x", "x", "1", "1", null, null, null, null, null, null);
        assertEquals(0, db.getMySpotList().size());
        assertEquals(0, db.checkMySpot("101"));
        // Both known spots remain and no row was created for 999.
        assertEquals(2, db.getSpotList().size());
    }

    @Test
    public void sharedConnectionReopensAfterClose() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        PointSaveDB first = new PointSaveDB(app, PointSaveDB.WRITE);
        first.insertPointSave("104", "三春滝桜", "福島県", "3", "2", "{}");
        // Makes 104 a my-spot so that getMySpotIds has one id to return.
        first.updatePointSave("104", null, null, "1", null, null, null, null, null, null, null);
        // getMySpotIds opens its own instance and closes the shared connection.
        assertEquals("104", app.getMySpotIds());
        // The static connection is null until the next use reopens it.
        assertNull(PointSaveDB.mydb);
        // A read through the older instance still succeeds after the shared connection was closed.
        assertEquals(1, first.getMySpotList().size());
        // Writes through an instance whose connection another one closed still land.
        new PointSaveDB(app, PointSaveDB.READ).close();
        first.insertPointSave("105", "上野恩賜公園", "東京都", "3", "3", "{}");
        new PointSaveDB(app, PointSaveDB.READ).close();
        first.updatePointSave("105", null, null, "1", null, null, null, null, null, null, null);
        assertEquals(2, first.getMySpotList().size());
        first.close();
        // A second close on the same instance is tolerated.
        first.close();
        // The one-argument getSpotList looks a row up by name through a fresh READ instance.
        assertEquals("三春滝桜", new PointSaveDB(app, PointSaveDB.READ).getSpotList("三春滝桜").get(0).get("name"));
    }
}
