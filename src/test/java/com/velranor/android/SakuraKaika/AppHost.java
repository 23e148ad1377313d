package com.velranor.android.SakuraKaika;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.velranor.android.SakuraKaika.services.APIRequestService;

import example.forecastservice.LocalApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests under Robolectric: what Android, the device and the network would do
 * for the app. Robolectric binds no service and installs no provider by itself.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the local API server and lets bindService reach a real APIRequestService. */
    public static AppApplication start() {
        LocalApiServer.start().reset();
        DeviceGeocoder.countryCode = null;
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APIRequestService.class),
                Robolectric.setupService(APIRequestService.class).onBind(null));
        return app;
    }

    /** WorkManager with work run at once on the calling thread (its startup provider's part). */
    public static void workManager(Context app) {
        Executor now = Runnable::run;
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app,
                new Configuration.Builder().setExecutor(now).build(), new WorkManagerTaskExecutor(now), true));
    }

    /** The process lifecycle provider, so that foreground starts and stops reach AppApplication. */
    public static void processLifecycle(Context app) {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
    }

    /**
     * Grants location (fine, coarse, background) and gives the device a GPS fix, which the
     * device's geocoder places in the given country.
     */
    public static void location(Context app, double latitude, double longitude, String countryCode) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        DeviceGeocoder.countryCode = countryCode;
    }

    /** Runs the main looper until the condition holds; answers from the server arrive on it. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the next service the app started, as Android would; null when none was started. */
    public static Service runStartedService(Context app) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return null;
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
