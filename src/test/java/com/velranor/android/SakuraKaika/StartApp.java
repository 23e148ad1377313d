/*
 * Walks the app's screens from its launcher activity: each activity is built and set up from the
 * intent the previous one started, given four seconds of main-looper time, and its visible text
 * printed, for at most five screens. Before the first screen the androidx startup provider and the
 * process lifecycle provider are registered, so the app starts with them in place.
 */
package com.velranor.android.SakuraKaika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app from its launcher under Robolectric, its host here, and prints each screen it
 * reaches: `mvn -q test -Dtest=StartApp`. It does the host's part only: the local API server, the
 * manifest's providers (WorkManager, process lifecycle), the binding of APIRequestService, and the
 * clock.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Application app = AppHost.start();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        AppHost.processLifecycle(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity in this package that answers MAIN with the LAUNCHER category.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(app, info.activityInfo.name);
        // Stops when a screen starts no activity, or after the fifth screen.
        for (int i = 0; intent != null && i < 5; i++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            print(activity);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // An invisible view ends the walk down its branch, so its children print nothing even when
        // they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only text views with non-empty text are printed, one line each, indented by three
        // spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
