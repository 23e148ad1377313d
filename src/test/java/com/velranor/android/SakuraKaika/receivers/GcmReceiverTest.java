/*
 * Robolectric tests that drive the app's push path from start to finish and check that overlapping
 * requests release their bindings. The first test broadcasts a receive intent to the app's own
 * package and reads the notification it posts. It then replays that notification's tap intent
 * through SplashActivity and MainActivity, and checks that the web page MainActivity opens carries
 * the newest notice's fields and that the notice is recorded as read. infoPageParameters turns
 * that page's request URL into its six query values in a fixed order, so one list comparison
 * covers them all. The second test fires two requests together and checks that no service
 * connection stays bound afterwards.
 */
package com.velranor.android.SakuraKaika.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.activitys.MainActivity;
import com.velranor.android.SakuraKaika.activitys.SplashActivity;
import com.velranor.android.SakuraKaika.activitys.WebViewActivity;
import com.velranor.android.SakuraKaika.db.NewsLookSaveDB;
import com.velranor.android.SakuraKaika.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GcmReceiverTest {

    /** What the info page receives: its texts, id and language, from a URL on the info page. */
    public static List<String> infoPageParameters(String url) {
        // Fails the test when the URL is not on the info page: with the query stripped, the URL
        // must equal AppConfig.URL_WEB_INFO_PAGE exactly. A URL pointing at any other page
        // therefore fails before a parameter is read.
        Uri uri = Uri.parse(url);
        assertEquals(AppConfig.URL_WEB_INFO_PAGE, uri.buildUpon().clearQuery().build().toString());
        List<String> values = new ArrayList<>();
        // The key order matches the order of the caller's expected list. A missing key adds null
        // in its slot instead of shortening the list, so a lost parameter shows up as a mismatch
        // at its own position.
        for (String key : List.of("title", "sub_title", "date_string", "detail_text", "info_id", "language")) {
            values.add(uri.getQueryParameter(key));
        }
        return values;
    }

    /** A push posts notification 0; its tap goes Splash (type 2) -> Main, which opens the newest notice and marks it read. */
    @Test
    public void pushPostsNotificationWhoseTapOpensTheNewestNotice() {
        AppApplication app = AppHost.start();
        // The firstStartUp preference is written before the broadcast, so the activities launched
        // later read it.
        app.setPrefInteger("firstStartUp", 1);
        // Granted up front because, on API levels that require POST_NOTIFICATIONS, no notification
        // would be posted and the lookup below would return null.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // Both the category and the package are the app's own package name, so only a receiver
        // inside the app can match this broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra("title", "お知らせ").putExtra("message", "東京で満開"));
        // Idling the main looper delivers the broadcast and runs the main-thread work it posts
        // before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag "Notification" and id 0.
        Notification n = shadowOf(nm).getNotification("Notification", 0);
        assertEquals("お知らせ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("東京で満開", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the Intent wrapped in the PendingIntent, so its target and extras
        // can be checked without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, tap.getIntExtra("notification_type", 0));

        // The saved tap intent is handed to SplashActivity as the launching intent. setup() runs
        // create, start and resume.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The next started activity is checked first with peek, which leaves it queued, and is
        // then taken with getNextStartedActivity.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        AppHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra("modal_notification_flag", false));
        // The expected values are the newest notice the test server returns, id 204, in language
        // "ja", listed in the order infoPageParameters reads them.
        assertEquals(List.of("東京で満開", "都内の名所が見頃です", "2026.03.28", "上野恩賜公園&千鳥ケ淵が見頃を迎えています。", "204", "ja"),
                infoPageParameters(page.getStringExtra("request_url")));
        // Checked after the page has opened: id 204 must now be recorded in the READ database.
        assertTrue(new NewsLookSaveDB(app, NewsLookSaveDB.READ).readedInfoNews("204"));
    }

    /** The newest notice and the spot list, asked for side by side, each release their own binding. */
    @Test
    public void requestsSideBySideEachReleaseTheirBinding() {
        AppApplication app = AppHost.start();
        // Both requests are issued back to back without waiting between them, so their service
        // bindings overlap.
        app.firstSaveGetSpotList();
        app.getLatestInfoData();
        // The condition covers both results, the cached spot_list and a started activity, so
        // neither request is still in flight when bindings are checked.
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null && shadowOf(app).peekNextStartedActivity() != null);
        // Once both answers are in, an empty set of bound connections shows that each request
        // unbound the connection it bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
