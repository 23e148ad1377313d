/*
 * Tests the help list's six rows: the first five open WebViewActivity on a page of the service
 * site, titled with the row's own text, and the sixth asks for confirmation before opening the
 * developer's store page. Taps go through performItemClick with each row's view built by the
 * adapter, and started activities are read from the activity's shadow.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Base of every help page; the page path is appended to it as it stands.
     */
    private static final String SITE = "http://a.forecast-service.example/apwv/sakura_v3/";

    @Test
    public void rowsOpenSitePagesAndOtherAppsAfterConfirmation() {
        AppApplication app = AppHost.start();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get();
        ListView rows = help.findViewById(R.id.help_list);
        assertEquals(6, rows.getAdapter().getCount());
        // Page paths in row order, rows 0 to 4.
        String[] pages = {"basic.php", "use.php", "data_guide.php", "opinion.php", "policy.php?v=3.3"};
        Intent page = null;
        for (int i = 0; i < 5; i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            page = shadowOf(help).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(SITE + pages[i], page.getStringExtra("request_url"));
            assertEquals(rows.getAdapter().getItem(i), page.getStringExtra("title"));
        }
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The policy URL already has a query, so the language is joined with an ampersand:
        // ...?v=3.3&language=ja.
        assertEquals(SITE + "policy.php?v=3.3&language=ja", shadowOf(web.<WebView>findViewById(R.id.main_webview)).getLastLoadedUrl());

        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);
            // Idling lets the posted dialog show before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.alert_message_open_playstore), shadowOf(confirm).getMessage().toString());
            confirm.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(help).getNextStartedActivity();
            // Cancel starts nothing; OK starts an ACTION_VIEW on the store URL.
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertNull(store);
            } else {
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer&hl=us", store.getDataString());
            }
        }
    }
}
