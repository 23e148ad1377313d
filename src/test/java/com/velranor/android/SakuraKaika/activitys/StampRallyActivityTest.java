/*
 * Checks the stamp rally screen against visited spots stored directly in PointSaveDB. The title,
 * the analytics event and the stamp grid come from the local visit count. The list rows are
 * refreshed asynchronously by the server's answer, which the test polls for through
 * AppHost.waitUntil. A list row opens the spot page in WebViewActivity, and share fills [count].
 * The other tests check that closing early releases the service binding, and that the grid size
 * steps up by 25 once 25 stamps are reached.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;
import com.velranor.android.SakuraKaika.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StampRallyActivityTest {

    /**
     * Stores a spot row and marks it visited. The fifth update argument is the clear flag and the
     * seventh the clear date (see PointSaveDBTest), so each spot counts as visited on 20260401.
     * Null arguments leave the other columns alone.
     */
    private static void visit(AppApplication app, String id) {
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.WRITE);
        db.insertPointSave(id, "old name", "old", "7", "0", "{}");
        db.updatePointSave(id, null, null, null, "1", null, "20260401", null, null, null, null);
    }

    /**
     * Reads the text of the TextView with the given id inside any view, such as a grid cell, a
     * list row or the decor view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the latest FirebaseAnalytics log message for this event, or null if there is none.
     * The trailing space keeps "share" from matching other events that begin with the same word,
     * and reduce((a, b) -> b) keeps only the last match.
     */
    private static String logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).filter(m -> m.startsWith(event + " "))
                .reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void titleStampsVisitedListSpotPageAndShare() {
        AppApplication app = AppHost.start();
        // The cached spot list is empty, so the names and addresses the rows end up with can only
        // come from the server's answer.
        app.setPrefString("spot_list", "{\"result_list\":[]}");
        app.setPrefString("share_format_visit", "桜スポットを[count]か所訪問しました！ [share_url] [share_hash_tag]");
        app.setPrefString("share_url", "http://a.forecast-service.example/");
        app.setPrefString("share_hash_tag", "#桜開花");
        visit(app, "101");
        visit(app, "102");
        visit(app, "104");
        StampRallyActivity activity = Robolectric.buildActivity(StampRallyActivity.class, new Intent(app, StampRallyActivity.class)).setup().get();

        // The count in the title equals the three spots visited above.
        assertEquals("スタンプラリー（3箇所）", text(activity.getWindow().getDecorView(), R.id.navigation_title));
        assertEquals("view_stamp_rally {stamp_count=3}", logged("view_stamp_rally"));
        GridView grid = activity.findViewById(R.id.grid_stamp_rally);
        // With 3 stamps the grid holds 50 cells; gridGrowsBy25AfterEach25Stamps shows 25 stamps
        // give 75.
        assertEquals(50, grid.getAdapter().getCount());
        // A cell shows a stamp only when its index is below the visit count: indices 0 to 2 have
        // one, index 3 does not.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.cell_stamp).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.cell_stamp).getVisibility());
        // Cell captions are 1-based, so index 4 reads "5個目".
        assertEquals("5個目", text(grid.getAdapter().getView(4, null, grid), R.id.cell_text));

        // The visited rows are refreshed with the server's answer for their ids.
        ListView list = activity.findViewById(R.id.stamp_rally_list);
        // Row 1 is spot 102 (see the click below). Its stored name was "old name", so seeing 弘前公園
        // proves the server answer has arrived.
        AppHost.waitUntil(() -> "弘前公園".equals(text(list.getAdapter().getView(1, null, list), R.id.text_name)));
        // The list tab shows the list and hides the grid completely (GONE, not INVISIBLE).
        activity.findViewById(R.id.button_tab_clearlist).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("青森県", text(row, R.id.text_adress));
        // The clear date 20260401 stored by visit() is shown as 2026年04月01日.
        assertEquals("2026年04月01日", text(row, R.id.text_date));

        // A row click opens the spot page with the same extras WebViewActivityTest.openSpot uses,
        // including the row's refreshed JSON.
        list.performItemClick(row, 1, 1);
        Intent spotPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), spotPage.getComponent().getClassName());
        assertEquals("102", spotPage.getStringExtra("spot_id"));
        assertTrue(spotPage.getBooleanExtra("growth_state_flag", false));
        assertEquals(AppConfig.URL_WEB_GROWTH_PAGE, spotPage.getStringExtra("request_url"));
        assertTrue(spotPage.getStringExtra("intent_json_object").contains("弘前公園"));

        activity.findViewById(R.id.navigation_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // [count] becomes 3, the number of visited spots.
        assertEquals("桜スポットを3か所訪問しました！ http://a.forecast-service.example/ #桜開花", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("share {spot_name=訪問済みスポット}", logged("share"));
    }

    @Test
    public void closingBeforeTheAnswerReleasesTheBinding() {
        AppApplication app = AppHost.start();
        // setup().destroy() closes the screen right after it is created, before the server's
        // answer can arrive.
        Robolectric.buildActivity(StampRallyActivity.class, new Intent(app, StampRallyActivity.class)).setup().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // The late answer still arrives, and the closed screen takes it quietly.
        AppHost.waitUntil(() -> shadowOf(app).getUnboundServiceConnections().size() == 2);
    }

    @Test
    public void gridGrowsBy25AfterEach25Stamps() {
        AppApplication app = AppHost.start();
        // Exactly 25 visited spots, ids 901 to 925, the boundary at which the grid grows.
        for (int i = 1; i <= 25; i++) visit(app, "" + (900 + i));
        StampRallyActivity activity = Robolectric.buildActivity(StampRallyActivity.class, new Intent(app, StampRallyActivity.class)).setup().get();
        assertEquals("スタンプラリー（25箇所）", text(activity.getWindow().getDecorView(), R.id.navigation_title));
        GridView grid = activity.findViewById(R.id.grid_stamp_rally);
        // 25 stamps give 75 cells, compared with 50 for 3 stamps.
        assertEquals(75, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(24, null, grid).findViewById(R.id.cell_stamp).getVisibility());
        // Indices 0 to 24 are stamped and index 25, the 26th cell, is the first empty one; the
        // last caption is "75個目".
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(25, null, grid).findViewById(R.id.cell_stamp).getVisibility());
        assertEquals("75個目", text(grid.getAdapter().getView(74, null, grid), R.id.cell_text));
    }
}
