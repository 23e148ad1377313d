/*
 * Drives SplashActivity through the main looper's virtual clock to check its delayed hand-off.
 * After three seconds a fresh launch opens PolicyActivity with isFirst=true and finishes the
 * splash. Once policy_agree is 1, the same launch opens MainActivity instead. The second test
 * checks the cases where nothing may open: a splash finished early, a launch brought to the front,
 * and an unknown notification type. It also checks that an existing RADIUS_KEY survives start-up.
 */
package com.velranor.android.SakuraKaika.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.velranor.android.SakuraKaika.AppApplication;
import com.velranor.android.SakuraKaika.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Resolves the launcher entry of the app's own package from the manifest rather than naming
     * the class, so the test also proves SplashActivity is the launcher. get(0) requires at least
     * one match.
     */
    private static Intent launcherIntent(AppApplication app) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        return launch.setClassName(app, info.activityInfo.name);
    }

    private static SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every delayed post that falls due
     * within that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launcherWaitsThreeSecondsThenOpensPolicyOrMain() {
        AppApplication app = AppHost.start();
        Intent launch = launcherIntent(app);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = launch(launch);
        // Waiting 2900 ms and then 200 ms more brackets the three-second delay: nothing has
        // started just before it, and the next screen starts just after it.
        idle(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirst", false));
        assertTrue(splash.isFinishing());
        // With RADIUS_KEY unset, the splash stores the default "1000". The second test shows that
        // an existing "500" is kept.
        assertEquals("1000", app.getPrefString("RADIUS_KEY", null));

        // With policy_agree = 1 the same launch skips the policy screen; the isFirst extra is
        // still true.
        app.setPrefInteger("policy_agree", 1);
        splash = launch(launcherIntent(app));
        idle(3000);
        next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirst", false));
    }

    @Test
    public void keepsRadiusAndOpensNothingWhenFinishedBroughtToFrontOrUnknownType() {
        AppApplication app = AppHost.start();
        app.setPrefString("RADIUS_KEY", "500");
        SplashActivity splash = launch(launcherIntent(app));
        assertEquals("500", app.getPrefString("RADIUS_KEY", null));
        // Finishing before the delay runs out must cancel the pending start, so an idle of 3000 ms
        // opens nothing.
        splash.finish();
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A launch flagged FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes the splash at once and starts
        // nothing, even after the full delay.
        splash = launch(launcherIntent(app).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        assertTrue(splash.isFinishing());
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A notification_type the splash does not handle starts nothing, and unlike the
        // brought-to-front case the splash stays open.
        splash = launch(launcherIntent(app).putExtra("notification_type", 5));
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
