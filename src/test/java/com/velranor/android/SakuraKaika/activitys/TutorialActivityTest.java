/*
 * Checks the first-start tutorial and how MainActivity handles its result. firstStart builds
 * MainActivity as the policy screen launches it, captures the tutorial it starts for result, and
 * runs TutorialActivity with that same intent. returnToMain passes the tutorial's result code back
 * to MainActivity. Tests must call firstStart before returnToMain, because both share the main and
 * request fields. The tests cover the four-page pager and its Start button, closing while offline
 * (a warning, then result 2 closes main), and closing with location off (main asks about location
 * before starting the message service).
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.services.MessageReceivingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * Set by firstStart and read by returnToMain, which therefore depends on firstStart having run
     * in the same test.
     */
    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    /** Main after the policy (first start): it asks for the tutorial; the tutorial runs with that intent. */
    private TutorialActivity firstStart(AppApplication app) {
        // policy_agree = 1 is the state in which SplashActivity routes to MainActivity, as if the
        // user had already agreed.
        app.setPrefInteger("policy_agree", 1);
        Intent fromPolicy = new Intent(app, MainActivity.class).putExtra("isFirst", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main = Robolectric.buildActivity(MainActivity.class, fromPolicy).setup().get();
        // MainActivity starts the tutorial for result, which is why the result code can later be
        // handed back to it.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("first_tutorial", false));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, request.intent).setup().get();
        // Runs the work the tutorial posted during setup, so the pager's pages exist before they
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return tutorial;
    }

    /**
     * Does what the framework does after a for-result activity finishes: it passes the code and
     * the intent to main, then idles so that main's handling and any dialog it posts have run. The
     * tutorial must already be finishing.
     */
    private void returnToMain(TutorialActivity tutorial) {
        assertTrue(tutorial.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start button of the pages the pager holds; only the last page (img_tutorial4) shows it. */
    private static View startButton(TutorialActivity tutorial) {
        // Stays null if the pager does not currently hold the last page as a child.
        View found = null;
        for (int i = 0; i < tutorial.mTutorialPager.getChildCount(); i++) {
            View page = tutorial.mTutorialPager.getChildAt(i);
            View start = page.findViewById(R.id.start_btn);
            // A page is recognised by the drawable resource its image was created from; on every
            // held page the button must be visible exactly when that page is the last one.
            boolean last = shadowOf(((ImageView) page.findViewById(R.id.pager_img)).getDrawable()).getCreatedFromResId() == R.drawable.img_tutorial4;
            assertEquals(last, start.getVisibility() == View.VISIBLE);
            if (last) found = start;
        }
        return found;
    }

    @Test
    public void firstStartShowsFourPagesAndStartOnTheLastReturnsToMain() {
        AppApplication app = AppHost.start();
        TutorialActivity tutorial = firstStart(app);
        // Four pages, each with its own indicator dot from ic_page1 to ic_page4.
        assertEquals(4, tutorial.mTutorialPager.getAdapter().getCount());
        ImageView indicator = tutorial.findViewById(R.id.bottom_page_ctrl_img);
        int[] dots = {R.drawable.ic_page1, R.drawable.ic_page2, R.drawable.ic_page3, R.drawable.ic_page4};
        for (int page = 0; page < 4; page++) {
            // The indicator updates from the page-change handling, so the looper is idled before
            // the dot is checked.
            tutorial.mTutorialPager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(dots[page], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            // Checks the visibility rule again for whichever pages the pager holds after each
            // move; the return value is not needed here.
            startButton(tutorial);
        }
        startButton(tutorial).performClick();
        // Start ends the tutorial with result 1 and stores firstStartUp = 1.
        assertEquals(1, shadowOf(tutorial).getResultCode());
        assertEquals(1, (int) app.getPrefInteger("firstStartUp", 0));

        returnToMain(tutorial);
        // On result 1, MainActivity sets the first-startup flag, starts MessageReceivingService
        // and stays open.
        assertTrue(app.mFirstStartupFlag);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MessageReceivingService.class.getName(), service.getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    @Test
    public void offlineFinishWarnsThenClosesMain() throws Exception {
        AppApplication app = AppHost.start();
        TutorialActivity tutorial = firstStart(app);
        // No cached spots and no active network set up the offline case for closing.
        app.setPrefString("spot_list", "[]");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivityTest.tap(tutorial, R.string.alert_button_title_close, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Close does not end the tutorial straight away: it first shows the network warning.
        assertFalse(tutorial.isFinishing());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.is_not_network_alert_text), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the warning finishes the tutorial with result 2, and main closes on that
        // result.
        assertEquals(2, shadowOf(tutorial).getResultCode());
        returnToMain(tutorial);
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationOffAtStartupAsksForLocationBeforeMainGoesOn() throws Exception {
        AppApplication app = AppHost.start();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // All three providers are turned off before start-up, so the app records at start that
        // location is unavailable.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        TutorialActivity tutorial = firstStart(app);
        assertTrue(app.mStartupNoLocationFlag);
        // Closing the tutorial here only returns to main; the location prompt appears after the
        // result.
        MainActivityTest.tap(tutorial, R.string.alert_button_title_close, false);
        returnToMain(tutorial);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.is_not_gps_enabled_message), shadowOf(ask).getMessage().toString());
        // Showing the prompt clears the flag, and the message service is held back until the user
        // answers.
        assertFalse(app.mStartupNoLocationFlag);
        assertNull(shadowOf(app).getNextStartedService());
        // The negative answer is enough to let main go on and start MessageReceivingService.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MessageReceivingService.class.getName(), service.getComponent().getClassName());
    }
}
