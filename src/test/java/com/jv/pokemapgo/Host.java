package com.jv.pokemapgo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

import com.squareup.picasso.Picasso;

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
    public static final LatLng HOME = new LatLng(51.5007, -0.1246);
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

    /** Launches the map screen as a fresh app start; with a fix, the device has one (see giveLocation). */
    public static ActivityController<MapsActivity> launch(LatLng fix) throws IOException {
        server();
        ReflectionHelpers.setStaticField(AppCache.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        if (fix != null) {
            giveLocation(fix);
        }
        return Robolectric.buildActivity(MapsActivity.class).setup();
    }

    /** Grants the fine-location permission and makes fix the last known location. */
    public static void giveLocation(LatLng fix) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fix.latitude);
        location.setLongitude(fix.longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Waits for the cache to load and for the callback that the load posts to the main looper. */
    public static void waitForCache() throws InterruptedException {
        waitUntil(() -> AppCache.get().isReady());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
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
