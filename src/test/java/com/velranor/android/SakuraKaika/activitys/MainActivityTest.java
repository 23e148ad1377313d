/*
 * Tests the main menu: the stamp count shown, the screen each row opens, the dropping of repeated
 * taps and the dialog shown for network screens while offline. openMain builds MainActivity as
 * after the splash screen, visited stores a spot as visited, and tap finds a view by its exact
 * text and clicks it, first resetting the static ClickTime of AppBaseActivity when asked so the
 * tap is not taken as a repeat. next pops the next started activity and checks its class.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.db.PointSaveDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> openMain(AppApplication app) {
        app.setPrefInteger("policy_agree", 1);
        app.setPrefInteger("firstStartUp", 1);
        // The two prefs are stored as 1 before the activity is built, so it reads them already set
        // when created.
        Intent fromSplash = new Intent(app, MainActivity.class).putExtra("isFirst", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(MainActivity.class, fromSplash).setup();
    }

    private static void visited(AppApplication app, String id) {
        PointSaveDB db = new PointSaveDB(app, PointSaveDB.WRITE);
        db.insertPointSave(id, "spot" + id, "東京都", "20260401", "2", "{}");
        // Inserting alone is not a visit: spot 103 in the first test is inserted but never updated
        // and stays out of the stamp count.
        db.updatePointSave(id, null, null, null, "1", null, "20260401", null, null, null, null);
    }

    /** Taps the view showing the string, as the user would; the debounce window is reopened first. */
    static void tap(Activity activity, int text, boolean reopenDebounce) throws Exception {
        if (reopenDebounce) {
            // ClickTime is static, so setLong takes null for the instance; 0 puts the last click
            // far enough back that the next tap passes.
            Field clickTime = AppBaseActivity.class.getDeclaredField("ClickTime");
            clickTime.setAccessible(true);
            clickTime.setLong(null, 0L);
        }
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so the
        // loop below keeps only an exact match.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (((TextView) v).getText().toString().equals(activity.getString(text))) {
                // performClick returns true only when a click listener ran, so a view without one
                // fails here.
                assertTrue(v.performClick());
                return;
            }
        }
        fail("no view " + activity.getString(text));
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void menuShowsStampCountAndOpensEachScreen() throws Exception {
        AppApplication app = AppHost.start();
        visited(app, "101");
        visited(app, "102");
        new PointSaveDB(app, PointSaveDB.WRITE).insertPointSave("103", "spot103", "東京都", "20260401", "2", "{}");
        ActivityController<MainActivity> controller = openMain(app);
        MainActivity main = controller.get();
        TextView count = main.findViewById(R.id.staml_num_text);
        // 101 and 102 were updated as visited, 103 only inserted, so the count is 2.
        assertEquals("2", count.getText().toString());
        controller.pause();
        visited(app, "104");
        // Resuming refreshes the count: the row for 104 written while paused raises it to 3.
        controller.resume();
        assertEquals("3", count.getText().toString());
        // Drops anything started while the activity was being set up, so each next call sees only
        // the tap before it.
        shadowOf(main).clearNextStartedActivities();

        tap(main, R.string.activity_title_map_all, true);
        next(main, MapActivity.class);
        tap(main, R.string.map_item_sort_2, true);
        // MySpotActivity is started with exactly FLAG_ACTIVITY_SINGLE_TOP as its flags.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, next(main, MySpotActivity.class).getFlags());
        tap(main, R.string.stamprally_button_stamprally, true);
        next(main, StampRallyActivity.class);
        tap(main, R.string.activity_title_setting, true);
        next(main, SettingActivity.class);

        // Tapped without resetting the window, right after the settings tap, and still expected to
        // open.
        tap(main, R.string.menu_festival, false);
        Intent festival = next(main, WebViewActivity.class);
        assertTrue(festival.getBooleanExtra("link_open_external_flag", false));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, festival).setup().get();
        // The festival page gets ?language=ja appended before loading.
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/festival/festival.php?language=ja",
                shadowOf(web.<WebView>findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void repeatedTapsAreDroppedAndOfflineTapsShowTheNetworkDialog() throws Exception {
        AppApplication app = AppHost.start();
        MainActivity main = openMain(app).get();
        shadowOf(main).clearNextStartedActivities();
        tap(main, R.string.activity_title_map_all, true);
        // These two taps come inside the window the first tap opened, so both are dropped and only
        // MapActivity is started.
        tap(main, R.string.activity_title_map_all, false);
        tap(main, R.string.activity_title_setting, false);
        next(main, MapActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());

        // A null active network makes the device offline for the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int text : new int[]{R.string.activity_title_map_all, R.string.map_item_sort_2, R.string.stamprally_button_stamprally}) {
            tap(main, text, true);
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog fragment is tagged normal, and its message field holds the text shown.
            AppBaseActivity.CustomDialogFragment dialog = (AppBaseActivity.CustomDialogFragment) main.getSupportFragmentManager().findFragmentByTag("normal");
            assertEquals(main.getString(R.string.is_not_network_alert_text), dialog.message);
            ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // OK only closes the dialog; no screen opens.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // Settings still open while offline.
        tap(main, R.string.activity_title_setting, true);
        next(main, SettingActivity.class);
    }
}
