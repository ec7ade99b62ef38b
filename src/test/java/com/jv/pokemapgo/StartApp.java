package com.jv.pokemapgo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.robinhood.ticker.TickerView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host, Robolectric, against the reports API stand-in and prints what the
 * screen shows: mvn -B -q test -Dtest=StartApp [-Dlive=true] [-Dsearch=true]. Its name keeps it
 * out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.server().config.addProperty("en_li_a", Boolean.getBoolean("live"));
        MapsActivity activity = Host.launch(Host.HOME).get();
        Host.waitForCache();
        System.out.println("Species loaded: " + AppCache.get().getPokemonCache().size());
        if (Boolean.getBoolean("search")) {
            View search = activity.findViewById(R.id.fab);
            search.performClick();
            Host.waitUntil(() -> search.isEnabled() && activity.findViewById(R.id.search_loader).getVisibility() == View.GONE);
            // Gives the cluster renderer's background thread a second to put the markers on the map.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
        }
        print(activity.findViewById(android.R.id.content), "");
        GoogleMap map = ReflectionHelpers.getField(activity, "mMap");
        System.out.println("Camera: " + map.getCameraPosition().target + " at zoom " + map.getCameraPosition().zoom);
        for (Marker marker : map.getMarkers()) {
            System.out.println("Marker: " + marker.getTitle() + " | " + marker.getSnippet() + " at " + marker.getPosition());
        }
    }

    /** Prints each shown view with its id and, for text, what it says. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof TickerView ? " \"" + ((TickerView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
