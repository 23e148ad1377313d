/*
 * Tests what the app records of foreground use: the Analytics events sent when a session starts
 * and the running total kept in preferences. Each session opens SplashActivity as the launcher
 * would, gathers the lines logged under the FirebaseAnalytics tag at its start, runs the main
 * looper for the session length and then stops the activity. Starts and stops reach the app only
 * after AppHost.processLifecycle, and freshApp must come first in each test so the prefs begin
 * empty.
 */
package com.velranor.android.SakuraKaika;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velranor.android.SakuraKaika.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationUsageTest {

    /** One foreground session of `millis` from the launcher; returns the Analytics events it sent. */
    private static List<String> session(AppApplication app, long millis) {
        // Cleared first, so only this session's lines are gathered.
        ShadowLog.clear();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class)).setup();
        List<String> events = new ArrayList<>();
        // Read right after setup, before the clock runs, so only events sent as the session starts
        // are returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        splash.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the process stop comes 700 ms later
        return events;
    }

    /**
     * The process lifecycle is one per JVM and keeps the observers of earlier tests' applications:
     * one warm-up session gives them their first start of today, then this app starts afresh.
     */
    private static AppApplication freshApp() {
        AppApplication app = AppHost.start();
        AppHost.processLifecycle(app);
        session(app, 0);
        // commit writes synchronously, so the clear has landed before the test's own session
        // begins.
        prefs(app).edit().clear().commit();
        return app;
    }

    private static SharedPreferences prefs(AppApplication app) {
        return app.getSharedPreferences(app.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /** The stored total, allowing for the few milliseconds of frames Robolectric runs. */
    private static void assertTotal(AppApplication app, long millis) {
        long total = prefs(app).getLong("pref_launch_duration", -1);
        // Accepts the expected total up to 99 ms over.
        assertTrue("total " + total, total >= millis && total < millis + 100);
    }

    private static String daysFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
    }

    @Test
    public void firstLaunchOfTheDayIsSentAndForegroundTimeAddsUp() {
        AppApplication app = freshApp();
        // A 150000 ms session is stored as 150700 ms because the 700 ms until the process stop
        // also counts; the total was empty before, so last week's usage is 0 minutes.
        assertEquals(List.of("launch_day {launch_day=1}", "usage_last_week {minutes=0}"), session(app, 150000));
        assertEquals(daysFromToday(0), prefs(app).getString("pref_launch_date", null));
        assertTotal(app, 150700);

        // A second session on the same day sends no events and adds 60000 + 700 ms.
        assertEquals(List.of(), session(app, 60000));
        assertTotal(app, 150700 + 60700);
    }

    @Test
    public void lastWeeksWholeMinutesAreSentOnceANewWeekStarts() {
        AppApplication app = freshApp();
        Calendar today = Calendar.getInstance();
        boolean firstDayOfWeek = today.get(Calendar.DAY_OF_WEEK) == today.getFirstDayOfWeek();
        // The stored date is tomorrow on the week's first day and yesterday otherwise, so it
        // always falls within the current week; 179999 ms is just under three minutes.
        prefs(app).edit().putString("pref_launch_date", daysFromToday(firstDayOfWeek ? 1 : -1)).putLong("pref_launch_duration", 179999).commit();
        assertEquals(List.of("launch_day {launch_day=1}"), session(app, 1000));
        assertTotal(app, 179999 + 1700);

        prefs(app).edit().putString("pref_launch_date", daysFromToday(-7)).putLong("pref_launch_duration", 179999).commit();
        // Seven days back always lies in an earlier week: 179999 ms is sent as minutes=2, whole
        // minutes only, and the total restarts at this session's 1000 + 700 ms.
        assertEquals(List.of("launch_day {launch_day=1}", "usage_last_week {minutes=2}"), session(app, 1000));
        assertTotal(app, 1700);
    }
}
