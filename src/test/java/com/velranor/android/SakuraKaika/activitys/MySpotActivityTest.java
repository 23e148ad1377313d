/*
 * Exercises MySpotActivity against rows saved in PointSaveDB. Two My Spots are inserted, the
 * screen is built, and the tests follow the calendar web view, the list, edit mode, deletion by
 * long press and by row button, and the empty state. Helpers read the database, fetch the latest
 * dialog after idling the main looper, and simulate link taps by calling the web view client's
 * shouldOverrideUrlLoading. The database, preferences and the web view's last loaded URL carry
 * state from step to step, so each test depends on the order of its steps.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MySpotActivityTest {

    /**
     * Writes a row under the given id with the name "old name" and then updates other columns of
     * the same row; the test later waits for the server's answer to replace that name.
     */
    private static void addMySpot(AppApplication app, String id) {
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.WRITE);
        db.insertPointSave(id, "old name", "old", "7", "0", "{}");
        db.updatePointSave(id, null, null, "1", null, "20260401", null, null, null, null, null);
    }

    /**
     * Reads the name column of the first row getSpotList returns for the id, so an empty result
     * makes get(0) throw.
     */
    private static String name(AppApplication app, String id) {
        return new PointSaveDB(app, PointSaveDB.READ).getSpotList(id, null, null).get(0).get("name");
    }

    /**
     * Idles the main looper first, so that a dialog posted by a click handler exists before the
     * latest one is fetched.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that whatever the button's handler posts, such as a follow-up
     * dialog or a reload, is in place for the next assertion.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the client's shouldOverrideUrlLoading directly with a request stub for a main-frame
     * GET made by a user gesture, as if the page had followed the link; only getUrl carries test
     * data.
     */
    private static void link(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void calendarAndListRefreshedFromServerOpenSpotPageAndDeleteWithConfirmation() {
        AppApplication app = AppHost.start();
        app.setPrefString("spot_list", "{\"result_list\":[]}");
        addMySpot(app, "101");
        addMySpot(app, "104");
        // setup() runs create, start and resume, so the first calendar load has already happened
        // when the URL is read.
        MySpotActivity activity = Robolectric.buildActivity(MySpotActivity.class, new Intent(app, MySpotActivity.class)).setup().get();

        WebView web = activity.findViewById(R.id.calendar_web);
        ListView list = activity.findViewById(R.id.list_myspot);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // The first load sends both ids joined by an encoded comma (%2C), with empty m and today
        // because no month link has been followed yet.
        assertEquals(AppConfig.URL_WEB_CALENDAR_PAGE + "?spot_ids=101%2C104&m=&today=&language=ja", shadowOf(web).getLastLoadedUrl());

        // The saved rows are refreshed with the server's answer for their ids.
        AppHost.waitUntil(() -> "三春滝桜".equals(name(app, "104")) && list.getAdapter().getCount() == 2
                && "松前公園".equals(text(list.getAdapter().getView(0, null, list), R.id.cell_title)));
        // Switching to the list tab swaps the visibility of the web view and the list.
        activity.findViewById(R.id.button_tab_myspot).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Row 1 is spot 104 (三春滝桜), since row 0 is titled 松前公園 and the confirmation dialog below
        // names 三春滝桜.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("福島県", text(row, R.id.cell_message));
        // Outside edit mode the row's delete button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.cell_delete_btn).getVisibility());

        // Tapping the row opens the growth page for spot 104 and passes the row's JSON, which
        // already holds the refreshed name.
        list.performItemClick(row, 1, 1);
        Intent spotPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), spotPage.getComponent().getClassName());
        assertEquals("104", spotPage.getStringExtra("spot_id"));
        assertTrue(spotPage.getBooleanExtra("growth_state_flag", false));
        assertEquals(AppConfig.URL_WEB_GROWTH_PAGE, spotPage.getStringExtra("request_url"));
        assertTrue(spotPage.getStringExtra("intent_json_object").contains("三春滝桜"));

        // Edit mode shows a delete button on every row; the calendar tab leaves edit mode.
        activity.findViewById(R.id.navigation_edit).performClick();
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.cell_delete_btn).getVisibility());
        activity.findViewById(R.id.button_tab_calendarweb).performClick();
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.cell_delete_btn).getVisibility());
        // Back on the list tab, with edit mode now off, for the deletion steps.
        activity.findViewById(R.id.button_tab_myspot).performClick();

        // A month:// link of the calendar page sets the month and day sent with the next load.
        link(web, "month://calendar?m=202604&today=20260401");

        // Long press asks first; "no" keeps the spot, "yes" removes it from My Spots and the calendar.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        // The long press shows a confirmation dialog naming the spot.
        AlertDialog confirm = latestDialog();
        assertEquals("「三春滝桜」をマイスポットから削除しますか？", shadowOf(confirm).getMessage().toString());
        // "No" leaves both rows in the database.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, new PointSaveDB(app, PointSaveDB.READ).getMySpotList().size());
        // The same row is long-pressed again, this time to confirm.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, new PointSaveDB(app, PointSaveDB.READ).getMySpotList().size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(AppConfig.URL_WEB_CALENDAR_PAGE + "?spot_ids=101&m=202604&today=20260401&language=ja", shadowOf(web).getLastLoadedUrl());

        // Deleting the last spot with its row button leads to the "no spots" dialog, whose OK goes back.
        activity.findViewById(R.id.navigation_edit).performClick();
        // In edit mode, the one remaining row (spot 101) shows its delete button, which opens the
        // same confirmation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cell_delete_btn).performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new PointSaveDB(app, PointSaveDB.READ).getMySpotList().size());
        // Once the last spot is removed, the "no spots" dialog is shown.
        AlertDialog none = latestDialog();
        assertEquals(app.getString(R.string.myspot_none_text), shadowOf(none).getMessage().toString());
        click(none, DialogInterface.BUTTON_POSITIVE);
        // OK on that dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyListShowsDialogAndOutOfSeasonShowsList() {
        // With no My Spots in the database, the screen shows the "no spots" dialog as soon as it
        // opens.
        AppApplication app = AppHost.start();
        MySpotActivity activity = Robolectric.buildActivity(MySpotActivity.class, new Intent(app, MySpotActivity.class)).setup().get();
        AlertDialog none = latestDialog();
        assertEquals(app.getString(R.string.myspot_none_text), shadowOf(none).getMessage().toString());
        assertEquals(app.getString(R.string.alert_button_title_ok), none.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // No service connection is left bound when there are no spots.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Out of season the calendar page switches to the list and hides the tabs.
        link(activity.findViewById(R.id.calendar_web), "outseason://");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_myspot).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btm_bar).getVisibility());
        // The edit button stays visible while the tab bar is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_edit).getVisibility());
        // The dialog shown at opening is still up, and its OK finishes the activity.
        click(none, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
