/*
 * Runs MapsActivity under Robolectric against a local ReportsServer and checks each user action by
 * what the screen, the map and the server's request log show afterwards. The server object is
 * shared by every test, so setUp puts back the two config values tests change and clears the
 * request log, and the @After method restarts the server if a test stopped it. Each launch goes
 * through Host, which resets the cache and image singletons, and then waits for the cache. Helpers
 * click views, run the main looper until a condition holds, and read private fields such as mMap
 * and mPokemonMapManager by reflection.
 */
package com.jv.pokemapgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jv.pokemapgo.api.Api;
import com.jv.pokemapgo.model.LiveReport;
import com.jv.pokemapgo.model.LiveReports;
import com.robinhood.ticker.TickerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import reportsapi.ReportsServer;

/** One test for each thing a user does on the map screen, run as a user runs the app. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * A fix where the tests expect no sightings: report searches come back empty, and live polls
     * keep returning nothing until the retries run out.
     */
    private static final LatLng FAR = new LatLng(-33.86, 151.2);
    /** Where the stand-in has a sighting of a species missing from its list. */
    private static final LatLng UNLISTED = new LatLng(48.8584, 2.2945);
    /**
     * Shared across tests, since Host.server() starts one server and hands back the same object
     * after that.
     */
    private ReportsServer server;
    private boolean serverDown;
    private ActivityController<MapsActivity> controller;
    private MapsActivity activity;

    @Before
    public void setUp() throws IOException {
        server = Host.server();
        // With en_li_a false a search uses reports, with no /scan request; live tests set it to
        // true before launching.
        server.config.addProperty("en_li_a", false);
        // RulesTest shows 5 turns species icons on and 0 turns them off; it is read when the cache
        // loads, so changing it needs a fresh launch.
        server.config.addProperty("min_vesion_lv_a", 5);
        server.requests.clear();
    }

    @After
    public void restartServer() throws IOException {
        if (serverDown) {
            server.start(server.port());
            serverDown = false;
        }
    }

    private void stopServer() {
        server.stop();
        serverDown = true;
    }

    /**
     * A null fix grants no permission and gives no location, so the screen asks for permission.
     * Waiting for the cache here lets every test assume species data is loaded.
     */
    private void launch(LatLng fix) throws Exception {
        controller = Host.launch(fix);
        activity = controller.get();
        Host.waitForCache();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Idles the main looper so effects the click posts, such as a sheet state change, are applied
     * before the next assertion.
     */
    private void tap(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The click returns before results arrive; a re-enabled button with the loader hidden is what
     * marks a finished search, whether it worked or failed.
     */
    private void search() throws InterruptedException {
        view(R.id.fab).performClick();
        Host.waitUntil(() -> view(R.id.fab).isEnabled() && view(R.id.search_loader).getVisibility() == View.GONE);
    }

    private GoogleMap map() {
        return ReflectionHelpers.getField(activity, "mMap");
    }

    /**
     * Markers reach the map after the search completes, so the count is polled rather than read
     * once.
     */
    private void waitForMarkers(int count) throws InterruptedException {
        Host.waitUntil(() -> map().getMarkers().size() == count);
    }

    private Marker marker(String title) {
        // get() throws NoSuchElementException when no marker has that title, failing the test.
        return map().getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    /** Robolectric's bitmaps record what was drawn on them, here the species bitmap if any. */
    private boolean drawsSpeciesIcon(Marker marker) {
        return ((ShadowBitmap) Shadow.extract(marker.getIcon().getBitmap())).getDescription().contains("Bitmap at");
    }

    private int sheetState() {
        return BottomSheetBehavior.from(view(R.id.bottom_sheet)).getState();
    }

    private String ticker() {
        return ((TickerView) view(R.id.tickerView)).getText();
    }

    private long requests(String path) {
        // Matches by prefix, so "/images/" counts every image request and query strings do not
        // matter.
        return server.requests.stream().filter(r -> r.startsWith(path)).count();
    }

    private List<View> rows() {
        // RecyclerView children are only the rows laid out, which is enough for the short lists
        // these tests build.
        RecyclerView list = (RecyclerView) view(R.id.bottom_recycler_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.pokemon_name)).getText().toString();
    }

    private View row(String name) {
        return rows().stream().filter(row -> name(row).equals(name)).findFirst().get();
    }

    @Test
    public void startShowsTheMapScreenAndFillsTheCache() throws Exception {
        launch(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        for (int id : new int[]{R.id.adMobView, R.id.tickerView, R.id.fab, R.id.filters, R.id.bottom_recycler_view}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        for (int id : new int[]{R.id.search_loader, R.id.empty_text, R.id.server_error_view}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertEquals("0", ticker());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals(6, AppCache.get().getPokemonCache().size());
        assertEquals("Pikachu", AppCache.get().getPokemonCache().get(25).name);
        // The order matters: config is fetched before the species list.
        assertEquals(Arrays.asList("/config", "/pokemons"), server.requests.subList(0, 2));
        // Images are fetched after the cache is ready, one per species (6), so the test waits for
        // them.
        Host.waitUntil(() -> requests("/images/") == 6);
    }

    @Test
    public void searchShowsTheReportsOfTheVisibleRegion() throws Exception {
        launch(Host.HOME);
        tap(R.id.filters);
        view(R.id.fab).performClick();
        assertEquals(View.VISIBLE, view(R.id.search_loader).getVisibility());
        assertFalse(view(R.id.fab).isEnabled());
        Host.waitUntil(() -> view(R.id.fab).isEnabled());
        assertEquals(View.GONE, view(R.id.search_loader).getVisibility());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        // 8 reports: Pidgey 3 + Rattata 2 + Pikachu, Bulbasaur and Charmander 1 each.
        assertEquals("8", ticker());
        // 4 markers: the 5 Pidgey and Rattata reports form one cluster titled "5 pokemon in this
        // area", and the 3 single reports stand alone.
        waitForMarkers(4);
        assertEquals(new HashSet<>(Arrays.asList("5 pokemon in this area", "Pikachu", "Bulbasaur", "Charmander")),
                map().getMarkers().stream().map(Marker::getTitle).collect(Collectors.toSet()));
        // The ALL POKEMON row comes first; a badge shows only for species with more than one
        // report, as in "Pidgey x3".
        assertEquals(Arrays.asList("ALL POKEMON", "Pidgey x3", "Rattata x2", "Pikachu", "Bulbasaur", "Charmander"),
                rows().stream().map(row -> {
                    TextView badge = row.findViewById(R.id.badge_count);
                    return name(row) + (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : "");
                }).collect(Collectors.toList()));
        assertEquals(0, requests("/scan"));
        // A species missing from the species list gets a row with an empty name.
        map().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(UNLISTED, 16)));
        search();
        assertEquals(Arrays.asList("ALL POKEMON", ""), rows().stream().map(MapsActivityTest::name).collect(Collectors.toList()));
    }

    @Test
    public void searchBeforeTheCacheIsReadyReloadsItFirst() throws Exception {
        stopServer();
        controller = Host.launch(Host.HOME);
        activity = controller.get();
        String error = activity.getString(R.string.error_loading_data);
        // The first toast comes from the failed cache load at start.
        Host.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        search();
        // The search shows a second error toast, since the cache is still not ready and the server
        // is still down.
        assertEquals(2, ShadowToast.shownToastCount());
        restartServer();
        search();
        assertEquals("8", ticker());
    }

    @Test
    public void liveSearchPollsTheScanJobUntilItHasResults() throws Exception {
        server.config.addProperty("en_li_a", true);
        launch(Host.HOME);
        search();
        assertEquals(1, requests("/scan"));
        // One scan job, then two /data polls: the first poll has no results and the second gives
        // the 6 live reports.
        assertEquals(2, requests("/data"));
        assertEquals("6", ticker());
        waitForMarkers(6);
        for (Marker marker : map().getMarkers()) {
            assertTrue(marker.getSnippet().matches("Expires in \\d+m"));
        }
    }

    @Test
    public void liveSearchRequestsANewScanAtMostEvery30Seconds() throws Exception {
        server.config.addProperty("en_li_a", true);
        launch(Host.HOME);
        search();
        search();
        assertEquals(1, requests("/scan"));
        // The second search within 30 s reuses the scan, and its last request carries no job_id.
        assertFalse(server.requests.get(server.requests.size() - 1).contains("job_id"));
        Object manager = ReflectionHelpers.getField(activity, "mPokemonMapManager");
        // Moving the last scan time 30001 ms back crosses the 30 s limit, so the next search asks
        // for a new scan.
        ReflectionHelpers.setField(manager, "lastScanTimestamp", System.currentTimeMillis() - 30001);
        search();
        assertEquals(2, requests("/scan"));
    }

    @Test
    public void liveRetriesStopAfterFiveThenTheErrorPanelShows() throws Exception {
        server.config.addProperty("en_li_a", true);
        launch(FAR);
        view(R.id.fab).performClick();
        Host.waitUntil(() -> view(R.id.server_error_view).getVisibility() == View.VISIBLE);
        // 6 /data requests: the first poll plus five retries, all empty at FAR; after that the
        // panel opens and the button is enabled again.
        assertEquals(6, requests("/data"));
        assertTrue(view(R.id.fab).isEnabled());
    }

    @Test
    public void noResultsShowTheEmptyText() throws Exception {
        launch(FAR);
        search();
        assertEquals(View.VISIBLE, view(R.id.empty_text).getVisibility());
        assertEquals(activity.getString(R.string.no_pokemon_found), ShadowToast.getTextOfLatestToast());
        assertEquals("0", ticker());
    }

    @Test
    public void failingLiveSearchOpensTheErrorPanel() throws Exception {
        server.config.addProperty("en_li_a", true);
        launch(Host.HOME);
        stopServer();
        int[] buttons = {R.id.twitter, R.id.website};
        String[] links = {"https://twitter.com/mapapp_example", "http://ispokemongodownornot.com"};
        for (int i = 0; i < buttons.length; i++) {
            // The server is down, so each live search opens the error panel; each link button
            // starts an ACTION_VIEW intent and closes the panel.
            search();
            assertEquals(View.VISIBLE, view(R.id.server_error_view).getVisibility());
            tap(buttons[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[i], intent.getDataString());
            assertEquals(View.GONE, view(R.id.server_error_view).getVisibility());
        }
        // Reopens the panel before the server comes back, so the older-reports button has a panel
        // to close.
        search();
        restartServer();
        Object manager = ReflectionHelpers.getField(activity, "mPokemonMapManager");
        // A zero timestamp forces a new scan on the next search.
        ReflectionHelpers.setField(manager, "lastScanTimestamp", 0L);
        view(R.id.fab).performClick();
        // Once mRetryCount reads 4, a /data poll has been answered and a retry is waiting.
        Host.waitUntil(() -> (int) ReflectionHelpers.getField(manager, "mRetryCount") == 4);
        tap(R.id.older_reports);
        assertEquals(View.GONE, view(R.id.server_error_view).getVisibility());
        Host.waitUntil(() -> "8".equals(ticker()));
        // Two seconds of looper time would run any pending retry; the counts show it was
        // cancelled: one /data poll and one /reports search from the fallback.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, requests("/data"));
        assertEquals(1, requests("/reports"));
    }

    @Test
    public void failingReportSearchShowsAToast() throws Exception {
        launch(Host.HOME);
        stopServer();
        search();
        assertEquals(activity.getString(R.string.error_loading_data), ShadowToast.getTextOfLatestToast());
        // A failed report search only shows a toast; the error panel is for live searches.
        assertEquals(View.GONE, view(R.id.server_error_view).getVisibility());
    }

    @Test
    public void pickingASpeciesLeavesOnlyItsMarkers() throws Exception {
        launch(Host.HOME);
        search();
        waitForMarkers(4);
        tap(R.id.filters);
        row("Pidgey").performClick();
        // The 3 Pidgey reports become single markers and the cluster goes away.
        Host.waitUntil(() -> map().getMarkers().stream().allMatch(m -> "Pidgey".equals(m.getTitle()))
                && map().getMarkers().size() == 3);
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDarkWithAlpha),
                ((ColorDrawable) row("Pidgey").getBackground()).getColor());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        // Picking a row zooms past 16 on the species' reports near HOME, within 0.0002 degrees of
        // latitude.
        assertTrue(map().getCameraPosition().zoom > 16);
        assertEquals(51.5007, map().getCameraPosition().target.latitude, 0.0002);
        row("ALL POKEMON").performClick();
        // At this zoom the tests expect all 8 reports as separate markers, not the cluster of 5.
        waitForMarkers(8);
    }

    @Test
    public void filterButtonTogglesTheSheet() throws Exception {
        launch(null);
        tap(R.id.filters);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        tap(R.id.filters);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    @Test
    public void backClosesThePanelThenTheSheetThenTheScreen() throws Exception {
        launch(null);
        // Opening the panel directly lets one test check the order in which back closes things:
        // panel, then sheet, then screen.
        view(R.id.server_error_view).setVisibility(View.VISIBLE);
        tap(R.id.filters);
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.server_error_view).getVisibility());
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        activity.onBackPressed();
        // The sheet collapses after the back press returns, so its state is polled.
        Host.waitUntil(() -> sheetState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myLocationCentresTheCameraOrAsksForPermission() throws Exception {
        launch(null);
        Host.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Arrays.asList(permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(map().isMyLocationEnabled());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leaves the same request as the latest one, so no new permission request is
        // made.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        Host.giveLocation(Host.HOME);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting with a fix turns on my-location and centres the camera on it at zoom 16.
        assertTrue(map().isMyLocationEnabled());
        assertEquals(Host.HOME, map().getCameraPosition().target);
        assertEquals(16f, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void markersShowTheSpeciesIconNameAndTimes() throws Exception {
        launch(Host.HOME);
        search();
        waitForMarkers(4);
        // The snippet joins the time since the report and the rarity text.
        assertEquals("7m ago - Very rare", marker("Pikachu").getSnippet());
        assertTrue(drawsSpeciesIcon(marker("Pikachu")));
        // The cluster snippet lists its species joined by ", " in no set order, hence the sorted
        // sets.
        Set<String> names = new TreeSet<>(Arrays.asList(marker("5 pokemon in this area").getSnippet().split(", ")));
        assertEquals(new TreeSet<>(Arrays.asList("Pidgey", "Rattata")), names);
        map().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(UNLISTED, 16)));
        search();
        Host.waitUntil(() -> map().getMarkers().size() == 1 && map().getMarkers().get(0).getTitle() == null);
        assertFalse(drawsSpeciesIcon(map().getMarkers().get(0)));

        // With the limit at 0 the relaunch loads a new cache with icons off, so even Pikachu is
        // drawn without its species icon.
        server.config.addProperty("min_vesion_lv_a", 0);
        launch(Host.HOME);
        search();
        waitForMarkers(4);
        assertFalse(drawsSpeciesIcon(marker("Pikachu")));
    }

    @Test
    public void adBannerLoadsATestRequest() throws Exception {
        launch(null);
        AdView banner = (AdView) view(R.id.adMobView);
        // The banner's loaded request names exactly one test device.
        assertEquals(Arrays.asList("3102833EA2E5999106E82AB9F7C74826"), banner.getLoadedRequest().getTestDevices());
    }

    @Test
    public void leavingDisconnectsLocationAndCancelsTheRetry() throws Exception {
        server.config.addProperty("en_li_a", true);
        launch(Host.HOME);
        GoogleApiClient client = ReflectionHelpers.getField(activity, "mGoogleApiClient");
        Host.waitUntil(client::isConnected);
        Object manager = ReflectionHelpers.getField(activity, "mPokemonMapManager");
        view(R.id.fab).performClick();
        Host.waitUntil(() -> (int) ReflectionHelpers.getField(manager, "mRetryCount") == 4);
        controller.pause().stop();
        assertFalse(client.isConnected());
        // The retry was cancelled by pause and stop: two seconds on there is still one /data
        // request.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertEquals(1, requests("/data"));
        controller.restart().resume();
        // Resuming reconnects the client, and the screen goes on to show the 6 live reports.
        Host.waitUntil(() -> client.isConnected() && "6".equals(ticker()));
    }

    @Test
    public void liveServiceAnswersAroundAPoint() throws Exception {
        // Calls the live API directly without a screen; it uses the live.api.url that
        // Host.server() set.
        LiveReports reports = Api.getLive().getLiveReports(Host.HOME.latitude, Host.HOME.longitude).toBlocking().first();
        // The request log was cleared in setUp, so this is the only request: the path carries the
        // latitude and longitude.
        assertEquals(Arrays.asList("/map/data/51.5007/-0.1246"), server.requests);
        assertEquals(6, reports.pokemon.size());
        for (LiveReport report : reports.pokemon) {
            // expirationTime is in seconds, so it is scaled to milliseconds to compare with the
            // clock.
            assertTrue(report.expirationTime * 1000 > System.currentTimeMillis());
        }
    }
}
