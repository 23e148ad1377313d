/*
 * Robolectric tests for the in-app review request shown after repeated launches. launch opens
 * SplashActivity from the launcher intent the given number of times with both start-up preferences
 * set. It passes three seconds of main-looper time and then builds Main from the last splash's
 * next started activity. launchCount reads the stored counter, and click clears the record of
 * shown dialogs before pressing a button, so the dialog it returns can only be one the click
 * produced. The tests follow both answers to the first question and check that only the fifth
 * counted launch asks.
 */
package com.velranor.android.SakuraKaika.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;
import com.velranor.android.SakuraKaika.R;
import com.velranor.android.SakuraKaika.activitys.MainActivity;
import com.velranor.android.SakuraKaika.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;

/** The request is enabled after 2026-01-09 (LocalDate.now(), which a run cannot move); these runs are later. */
@RunWith(RobolectricTestRunner.class)
public class ReviewRequestManagerTest {

    /** Launches the app from its launcher `times` times; returns Main opened by the last splash. */
    private static ActivityController<MainActivity> launch(AppApplication app, int times) {
        // Both preferences are set to 1 before any splash is built.
        app.setPrefInteger("policy_agree", 1);
        app.setPrefInteger("firstStartUp", 1);
        SplashActivity splash = null;
        for (int i = 0; i < times; i++) {
            splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)).setup().get();
        }
        // Three seconds of main-looper time pass before the last splash's next started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only the last splash becomes a Main, yet every splash built in the loop is counted as a
        // launch.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    private static int launchCount(AppApplication app) {
        // Reads review_request_launch_counter from the app's named preferences file; it returns 0
        // if unset.
        return app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE).getInt("review_request_launch_counter", 0);
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        // Reset first, so a null result means the click opened no new dialog instead of handing
        // back the old one.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void fifthLaunchAsksForAReviewAndLaunchesTheInAppReview() {
        // The request is enabled only after a fixed date read from LocalDate.now(), which the run
        // cannot move, so the test asserts that date has passed.
        assertTrue(LocalDate.now().isAfter(LocalDate.of(2026, 1, 9)));
        AppApplication app = AppHost.start();
        launch(app, 5);
        AlertDialog like = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.feedback_do_you_like_app), message(like));
        // The negative answer to the first question leads to the review dialog; the positive
        // answer leads to feedback, as the next test shows.
        AlertDialog review = click(like, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.review_request_dialog_title), shadowOf(review).getTitle().toString());
        click(review, DialogInterface.BUTTON_NEGATIVE);
        // The in-app review's completion is observed only through the message it logs under this
        // tag.
        assertEquals("投稿成功", ShadowLog.getLogsForTag("レビュー投稿").get(0).msg);
    }

    @Test
    public void notLikingOffersTheFeedbackFormInTheBrowser() {
        AppApplication app = AppHost.start();
        MainActivity main = launch(app, 5).get();
        AlertDialog feedback = click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.feedback_can_you_give_us_feedback), message(feedback));
        click(feedback, DialogInterface.BUTTON_NEGATIVE);
        // The form opens from Main, so the browser intent is read from Main's shadow.
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals(app.getString(R.string.feedback_form_url), form.getDataString());
        // This path writes no review log.
        assertTrue(ShadowLog.getLogsForTag("レビュー投稿").isEmpty());
    }

    @Test
    public void onlyTheFifthCountedLaunchAsksAndOnlyOnce() {
        AppApplication app = AppHost.start();
        launch(app, 4);
        // Four launches are counted and none of them asks.
        assertEquals(4, launchCount(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityController<MainActivity> main = launch(app, 1);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.reset();
        // Pausing and resuming Main must not ask again after the first question.
        main.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch(app, 1);
        // The sixth launch is counted but asks nothing.
        assertEquals(6, launchCount(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
