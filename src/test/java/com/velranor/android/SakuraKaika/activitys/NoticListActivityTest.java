/*
 * Tests NoticListActivity, which fetches notices and lists them with unread marks that depend on
 * the ids stored in NewsLookSaveDB. The first test records notice 202 as read beforehand, checks
 * the row contents, and taps rows of view types 1, 2 and 3, each opening its page in a different
 * way. The second test pauses the screen before any answer arrives and checks that service
 * bindings are released. The third test removes the network. Each test starts from a fresh
 * AppHost.start().
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.NewsLookSaveDB;
import com.velranor.android.SakuraKaika.receivers.GcmReceiverTest;
import com.velranor.android.SakuraKaika.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoticListActivityTest {

    /**
     * Builds a new row view from the adapter on each call, so the row reflects the adapter's state
     * after a click rather than a stale child view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsNoticesWithUnreadMarksAndOpensThemByViewType() {
        AppApplication app = AppHost.start();
        // Notice 202 is stored as read before the screen opens, so its row, position 2, opens
        // info_id=202 below and shows no unread mark.
        new NewsLookSaveDB(app, NewsLookSaveDB.WRITE).insertNewLookSave("202");
        NoticListActivity activity = Robolectric.buildActivity(NoticListActivity.class, new Intent(app, NoticListActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.notic_list);
        // The adapter is set only after the asynchronous fetch answers.
        AppHost.waitUntil(() -> list.getAdapter() != null);

        assertEquals("お知らせ", ((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("東京で満開", ((TextView) newest.findViewById(R.id.cell_info_title)).getText().toString());
        assertEquals("都内の名所が見頃です", ((TextView) newest.findViewById(R.id.cell_info_message)).getText().toString());
        // The date appears in dotted form, year.month.day.
        assertEquals("2026.03.28", ((TextView) newest.findViewById(R.id.cell_date)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.cell_unread).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.cell_unread).getVisibility());

        // view_type 1: the info page built from the notice's texts.
        list.performItemClick(newest, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // infoPageParameters from GcmReceiverTest splits the request URL into title, message,
        // date, body, notice id 204 and language, in that order.
        assertEquals(List.of("東京で満開", "都内の名所が見頃です", "2026.03.28", "上野恩賜公園&千鳥ケ淵が見頃を迎えています。", "204", "ja"),
                GcmReceiverTest.infoPageParameters(page.getStringExtra("request_url")));
        // Opening the notice hides its unread mark and stores 204 as read.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.cell_unread).getVisibility());
        assertTrue(new NewsLookSaveDB(app, NewsLookSaveDB.READ).readedInfoNews("204"));

        // view_type 2: its detail_url in the app.
        list.performItemClick(row(list, 2), 2, 2);
        // Row 2, notice 202, opens its detail_url inside the app as the request_url.
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/info.php?info_id=202",
                shadowOf(activity).getNextStartedActivity().getStringExtra("request_url"));

        // view_type 3: its output_url in the browser, after confirmation.
        list.performItemClick(row(list, 1), 1, 1);
        // The looper is idled so the dialog fragment is committed; no activity is started before
        // the user confirms.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dialog fragment is tagged with its own message text, so it is looked up by that
        // text.
        AppBaseActivity.CustomDialogFragment dialog = (AppBaseActivity.CustomDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("外部ブラウザを起動します。よろしいですか？");
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/festival/festival.php", dialog.requestUrl);
        // Row 1 is marked read on the tap itself, before the browser is confirmed.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.cell_unread).getVisibility());
    }

    @Test
    public void leavingBeforeTheAnswerReleasesTheBindingAndReturningFetchesAgain() {
        AppApplication app = AppHost.start();
        ActivityController<NoticListActivity> screen = Robolectric.buildActivity(NoticListActivity.class,
                new Intent(app, NoticListActivity.class)).create().start().resume().pause();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Resuming starts the fetch again.
        ListView list = screen.resume().get().findViewById(R.id.notic_list);
        // Both answers arrive, each releasing its own binding, and the list is shown.
        AppHost.waitUntil(() -> shadowOf(app).getUnboundServiceConnections().size() == 3);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNotNull(list.getAdapter());
    }

    @Test
    public void offlineClosesWithNotice() {
        AppApplication app = AppHost.start();
        // Setting a null active network makes the device appear offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NoticListActivity activity = Robolectric.buildActivity(NoticListActivity.class, new Intent(app, NoticListActivity.class)).setup().get();
        // The activity finishes during setup and shows the no-network text as a toast.
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.is_not_network_alert_text), ShadowToast.getTextOfLatestToast());
    }
}
