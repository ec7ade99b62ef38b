package com.jv.pokemapgo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import reportsapi.ReportsServer;

/** The app's host under Robolectric: a device with a location fix, and the reports API stand-in. */
public final class Host {
    /** Where the stand-in's sightings gather. */
    public static final double LATITUDE = 51.5007;
    public static final double LONGITUDE = -0.1246;
    private static ReportsServer server;

    /** Starts the reports API stand-in once and points both API settings at it. */
    public static ReportsServer server() throws IOException {
        if (server == null) {
            server = new ReportsServer();
            String url = server.start(0);
            System.setProperty("api.url", url);
            System.setProperty("live.api.url", url);
        }
        return server;
    }

    /** Launches the map screen as a fresh app start; with a location, permission and fix are given. */
    public static ActivityController<MapsActivity> launch(boolean withLocation) throws IOException {
        server();
        ReflectionHelpers.setStaticField(AppCache.class, "sInstance", null);
        if (withLocation) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(LATITUDE);
            fix.setLongitude(LONGITUDE);
            fix.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
        return Robolectric.buildActivity(MapsActivity.class).setup();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until done holds (at most 1000 times). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
