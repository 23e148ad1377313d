/*
 * Checks the settings screen under Robolectric, opened as MainActivity starts it. It first sets
 * the share preferences, then clicks each of the three list rows and the share button, reading
 * every launched intent from the shadow activity. The share text must be the app template with
 * [share_url] and [share_hash_tag] filled in from those preferences, and the analytics event is
 * matched by its exact log line.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void rowsOpenProximityHelpAndTutorialAndShareSendsTheAppText() {
        AppApplication app = AppHost.start();
        // The two placeholders are filled from the prefs set next, so the expected text is the
        // template with the URL and the tag substituted, separated by the template's own spaces.
        app.setPrefString("share_format_app", "桜の開花情報アプリ [share_url] [share_hash_tag]");
        app.setPrefString("share_url", "http://a.forecast-service.example/apwv/sakura_v3/");
        app.setPrefString("share_hash_tag", "#桜開花");
        Intent fromMain = new Intent(app, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, fromMain).setup().get();
        assertEquals("設定", setting.<TextView>findViewById(R.id.navigation_title).getText().toString());

        ListView rows = setting.findViewById(R.id.setting_listview);
        assertEquals(3, rows.getAdapter().getCount());
        Class<?>[] screens = {ProximityNotificationSettingActivity.class, HelpActivity.class, TutorialActivity.class};
        // getNextStartedActivity removes one intent per call, so each pass sees only the launch
        // caused by row i. None of the rows may carry first_tutorial=true, the flag MainActivity
        // gives the tutorial on a first start.
        for (int i = 0; i < 3; i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            Intent next = shadowOf(setting).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertFalse(next.getBooleanExtra("first_tutorial", false));
        }

        setting.findViewById(R.id.navigation_share).performClick();
        Intent chooser = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real ACTION_SEND intent, which travels in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("桜の開花情報アプリ http://a.forecast-service.example/apwv/sakura_v3/ #桜開花", send.getStringExtra(Intent.EXTRA_TEXT));
        // The analytics call is checked through log output under the FirebaseAnalytics tag;
        // spot_name carries the screen title 設定.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("share {spot_name=設定}")));
    }
}
