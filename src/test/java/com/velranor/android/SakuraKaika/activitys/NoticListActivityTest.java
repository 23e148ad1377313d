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
import com.velranor.android.SakuraKaika.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticListActivityTest {

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsNoticesWithUnreadMarksAndOpensThemByViewType() {
        AppApplication app = AppHost.start();
        new NewsLookSaveDB(app, NewsLookSaveDB.WRITE).insertNewLookSave("202");
        NoticListActivity activity = Robolectric.buildActivity(NoticListActivity.class, new Intent(app, NoticListActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.notic_list);
        AppHost.waitUntil(() -> list.getAdapter() != null);

        assertEquals("お知らせ", ((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(4, list.getAdapter().getCount());
        View newest = row(list, 0);
        assertEquals("東京で満開", ((TextView) newest.findViewById(R.id.cell_info_title)).getText().toString());
        assertEquals("都内の名所が見頃です", ((TextView) newest.findViewById(R.id.cell_info_message)).getText().toString());
        assertEquals("2026.03.28", ((TextView) newest.findViewById(R.id.cell_date)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.cell_unread).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.cell_unread).getVisibility());

        // view_type 1: the info page built from the notice's texts.
        list.performItemClick(newest, 0, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppConfig.URL_WEB_INFO_PAGE + "?title=東京で満開&sub_title=都内の名所が見頃です&date_string=2026.03.28"
                + "&detail_text=上野恩賜公園や千鳥ケ淵が見頃を迎えています。&info_id=204&language=ja", page.getStringExtra("request_url"));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.cell_unread).getVisibility());
        assertTrue(new NewsLookSaveDB(app, NewsLookSaveDB.READ).readedInfoNews("204"));

        // view_type 2: its detail_url in the app.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/info.php?info_id=202",
                shadowOf(activity).getNextStartedActivity().getStringExtra("request_url"));

        // view_type 3: its output_url in the browser, after confirmation.
        list.performItemClick(row(list, 1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppBaseActivity.CustomDialogFragment dialog = (AppBaseActivity.CustomDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("外部ブラウザを起動します。よろしいですか？");
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/festival/festival.php", dialog.requestUrl);
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.cell_unread).getVisibility());
    }

    @Test
    public void offlineClosesWithNotice() {
        AppApplication app = AppHost.start();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NoticListActivity activity = Robolectric.buildActivity(NoticListActivity.class, new Intent(app, NoticListActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.is_not_network_alert_text), ShadowToast.getTextOfLatestToast());
    }
}
