/*
 * Checks that NewsLookSaveDB stores a read notice id once, skips null and empty ids, matches ids
 * exactly, and keeps them after close so a new READ instance still finds them.
 */
package com.velranor.android.SakuraKaika.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsLookSaveDBTest {

    @Test
    public void storesEachNoticeOnceIgnoresEmptyIdsAndReadsBack() {
        Context app = RuntimeEnvironment.getApplication();
        NewsLookSaveDB db = new NewsLookSaveDB(app, NewsLookSaveDB.WRITE);
        assertFalse(db.readedInfoNews("201"));
        db.insertNewLookSave("201");
        db.insertNewLookSave("201");
        db.insertNewLookSave(null);
        db.insertNewLookSave("");
        // Counted through the static shared connection: two inserts of "201" plus null and ""
        // leave exactly one row.
        assertEquals(1, DatabaseUtils.queryNumEntries(NewsLookSaveDB.mydb, NewsLookSaveDB.TABLE_NEWS_LOOK_SAVE));
        assertTrue(db.readedInfoNews("201"));
        // The match is exact, so the prefix "20" is not read, and a null id is never read.
        assertFalse(db.readedInfoNews("20"));
        assertFalse(db.readedInfoNews(null));
        db.close();
        // A new READ instance sees the row after close, so the stored data outlives the
        // connection.
        assertTrue(new NewsLookSaveDB(app, NewsLookSaveDB.READ).readedInfoNews("201"));
    }
}
