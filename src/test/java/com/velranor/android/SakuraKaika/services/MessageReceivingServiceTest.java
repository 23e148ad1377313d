/*
 * Robolectric tests for the start-up handshake that MainActivity triggers through
 * MessageReceivingService on a first start. startUp clears the cached spot list and the started
 * services, opens Main with isFirst, checks that the service was asked for a token, runs it and
 * waits for it to stop, so each call covers one full start-up. The tests then check the share
 * texts and the spot list stored on success. For start-up codes 11, 3 and 4 they check which
 * dialog appears and when the spot list is cached. The server is reset after each test.
 */
package com.velranor.android.SakuraKaika.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.activitys.AppBaseActivity.CustomDialogFragment;
import com.velranor.android.SakuraKaika.activitys.MainActivity;

import example.forecastservice.LocalApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageReceivingServiceTest {

    @After
    public void resetServer() {
        LocalApiServer.start().reset();
    }

    /** Main (first start, tutorial done) starts the service, which runs start_up; returns Main. */
    private static MainActivity startUp(AppApplication app) {
        app.setPrefInteger("firstStartUp", 1);
        // Clearing spot_list lets each caller wait for it to reappear as proof that this start-up
        // fetched the list.
        app.setPrefString("spot_list", null);
        shadowOf(app).clearStartedServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("isFirst", true)).setup().get();
        Intent service = shadowOf(app).peekNextStartedService();
        // Main's started service must carry requestTokenFlag true.
        assertTrue(service.getBooleanExtra("requestTokenFlag", false));
        AppHost.runStartedService(app);
        // getNextStoppedService consumes the record of a stopped service, so each startUp call
        // needs a new stop to return.
        AppHost.waitUntil(() -> shadowOf(app).getNextStoppedService() != null);
        return main;
    }

    @Test
    public void firstStartHandshakeStoresShareTextsAndCachesSpotList() throws Exception {
        AppApplication app = AppHost.start();
        MainActivity main = startUp(app);
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);
        assertEquals("http://a.forecast-service.example/apwv/sakura_v3/", app.getPrefString("share_url", null));
        assertEquals("#桜開花", app.getPrefString("share_hash_tag", null));
        // Only checked for its [share_url] placeholder.
        assertTrue(app.getPrefString("share_format_app", "").contains("[share_url]"));
        assertEquals(16, new JSONObject(app.getPrefString("spot_list", null)).getJSONArray("result_list").length());
        // A successful start-up shows no dialog under tag "dialog".
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void startUpCodesShowTheirDialogs() {
        AppApplication app = AppHost.start();
        // 11: an older app version; the store dialog, and the spot list only once it is closed
        LocalApiServer.start().setStartUp("latest_version", "99.0");
        MainActivity main = startUp(app);
        CustomDialogFragment f = (CustomDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(CustomDialogFragment.DialogType.kDialogPlayStoreFromStartup, f.dialogType);
        assertEquals("新しいバージョンが公開されています。ストアからアップデートしてください。", f.message);
        // The dialog's link is the URL returned by getPlayStoreUrl.
        assertEquals(app.getPlayStoreUrl(), f.requestUrl);
        // The list is not cached while the dialog is open; it is fetched only after the negative
        // button is clicked.
        assertNull(app.getPrefString("spot_list", null));
        ((AlertDialog) f.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);

        // 3: maintenance; a plain dialog, then the spot list
        LocalApiServer.start().reset();
        // Reset first, so the version change does not carry into the maintenance case.
        LocalApiServer.start().setStartUp("maintenance", true);
        main = startUp(app);
        f = (CustomDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(CustomDialogFragment.DialogType.kDialogNomal, f.dialogType);
        assertEquals("ただいまメンテナンス中です。しばらくしてから再度お試しください。", f.message);
        // Unlike code 11, here the list arrives without closing the dialog.
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);

        // 4: out of season; the alert that only leaves the app, with the link button
        LocalApiServer.start().reset();
        LocalApiServer.start().setStartUp("season_year", "2000");
        startUp(app);
        // This alert is a plain AlertDialog rather than a CustomDialogFragment, so it is read
        // through ShadowAlertDialog. It cannot be cancelled.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今シーズンのサービスは終了しました。ご利用ありがとうございました。", shadowOf(alert).getMessage().toString());
        assertEquals("お知らせを見る", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(alert).isCancelable());
        AppHost.waitUntil(() -> app.getPrefString("spot_list", null) != null);
    }
}
