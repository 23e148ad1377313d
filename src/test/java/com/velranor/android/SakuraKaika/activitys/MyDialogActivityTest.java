/*
 * Drives one geofence detection from start to finish under Robolectric. The app is started and its
 * spot list fetched, MessageReceivingService is run for spot 105, and the test checks the
 * notification it posts and the dialog activity it starts. The intent from the dialog's positive
 * button is then handed along by hand through SplashActivity, MainActivity and WebViewActivity,
 * each built from the intent the previous one started. Preferences, the shadow notification
 * manager and the application's started-activity queue are shared by all steps, so the queue has
 * to be consumed in this order.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity.CustomDialogFragment;
import com.velranor.android.SakuraKaika.services.MessageReceivingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDialogActivityTest {

    @Test
    public void showDetailOpensTheSpotPageAndClearsItsNotification() {
        AppApplication app = AppHost.start();
        app.setPrefInteger("firstStartUp", 1);
        // POST_NOTIFICATIONS is a runtime permission on newer Android versions, so it is granted
        // before the service posts its notification.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        app.firstSaveGetSpotList();
        // The spot list is fetched asynchronously and stored under spot_list, so the test waits
        // for it to be stored before the detection below is handled.
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);
        // a detection at spot 105, as the geofence receiver starts it
        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, MessageReceivingService.class).putExtra("geofence_spot_ids", "105"));
        AppHost.runStartedService(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test waits for the service to start the dialog activity; only then is the
        // notification for spot 105 expected, under tag "Notification" with the spot id as its id.
        AppHost.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertNotNull(shadowOf(nm).getNotification("Notification", 105));

        // getNextStartedActivity removes the intent from the queue, so the queue is empty again
        // when the second detection is checked below.
        MyDialogActivity dialog = Robolectric.buildActivity(MyDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        CustomDialogFragment f = (CustomDialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("any");
        assertEquals(CustomDialogFragment.DialogType.kDialogGeofence, f.dialogType);
        // The message combines the name of spot 105, as found in the fetched list, with its bloom
        // text.
        assertEquals("上野恩賜公園の近くに来ました！\n桜が見頃を迎えています。", f.message);
        // while it is up, another detection opens no second one
        app.show("x", null, "106", null);
        // Because the first intent was consumed above, null here shows that show() started nothing
        // while the dialog is up.
        assertNull(shadowOf(app).getNextStartedActivity());
        ((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler posts work to the main looper, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(dialog).getNextStartedActivity();
        assertEquals(1, detail.getIntExtra("notification_type", 0));
        assertEquals("105", detail.getStringExtra("spot_id"));
        // Leaving the dialog finishes the activity and clears the static reference that
        // getMyDialogActivity returns.
        assertTrue(dialog.isFinishing());
        assertNull(MyDialogActivity.getMyDialogActivity());

        // Splash (type 1) -> Main -> the spot's growth page
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, detail).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The notification for spot 105 is gone once MainActivity is created from this intent.
        assertNull(shadowOf(nm).getNotification("Notification", 105));
        Intent page = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.main_webview)).getLastLoadedUrl();
        // Only the page prefix, the spot id and the stage parameter are checked, and the URL is
        // passed as the failure message so that a mismatch shows the address that was loaded.
        assertTrue(url, url.startsWith("http://a.forecast-service.example/apwv/sakura_v3/growth.php?language=ja&spot_id=105&"));
        assertTrue(url, url.contains("&stage=3&"));
    }
}
