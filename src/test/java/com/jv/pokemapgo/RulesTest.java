/*
 * Checks the branching rules under the map screen without launching it: the time texts, when the
 * cache turns species icons on and counts as ready, how the species list adapter counts its rows,
 * and what a report snippet holds. Tests that need the cache clear the AppCache singleton by
 * reflection and reload it from the ReportsServer through loadCache, which waits until the cache
 * is ready.
 */
package com.jv.pokemapgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jv.pokemapgo.model.Pokemon;
import com.jv.pokemapgo.model.ReportClusterItem;
import com.jv.pokemapgo.ui.PokemonListAdapter;
import com.jv.pokemapgo.util.TimeUtilities;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules with branches that the map screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long MINUTE = 60000;

    /** Loads a fresh cache from the reports API stand-in with the given icon limit. */
    private static AppCache loadCache(int minVersionWithIcons) throws Exception {
        // This changes the shared server config; iconsNeedAConfigAndThisVersionAtOrBelowItsLimit
        // ends by loading with 5 again, which restores the default other tests expect.
        Host.server().config.addProperty("min_vesion_lv_a", minVersionWithIcons);
        ReflectionHelpers.setStaticField(AppCache.class, "sInstance", null);
        AppCache.get().load(null);
        Host.waitUntil(() -> AppCache.get().isReady());
        return AppCache.get();
    }

    @Test
    public void timeTextsFollowTheirComments() {
        long now = System.currentTimeMillis();
        // The extra 500 ms keeps each value inside its whole second while the clock moves between
        // now and the call.
        assertEquals("45s", TimeUtilities.timeRemainingText(now + 45500));
        assertEquals("1h5m", TimeUtilities.timeRemainingText(now + 65 * MINUTE + 500));
        assertEquals("2h", TimeUtilities.timeRemainingText(now + 120 * MINUTE + 500));
        assertEquals("1d", TimeUtilities.timeRemainingText(now + 25 * 60 * MINUTE));
        // Past 1000 days the text is "No date"; a time already passed gives "-".
        assertEquals("No date", TimeUtilities.timeRemainingText(now + 1000 * 24 * 60 * MINUTE + MINUTE));
        assertEquals("-", TimeUtilities.timeRemainingText(now - 5000));
        assertEquals("7m", TimeUtilities.timeElapsedText(now - 7 * MINUTE - 500));
    }

    @Test
    public void iconsNeedAConfigAndThisVersionAtOrBelowItsLimit() throws Exception {
        ReflectionHelpers.setStaticField(AppCache.class, "sInstance", null);
        // Before any load there is no config, so icons are off and the cache is not ready.
        assertFalse(AppCache.get().withIcons());
        assertFalse(AppCache.get().isReady());
        assertTrue(loadCache(1).withIcons());
        assertFalse(loadCache(0).withIcons());
        AppCache.get().getPokemonCache().clear();
        // Clearing the species map makes the cache not ready again, so readiness needs loaded
        // species.
        assertFalse(AppCache.get().isReady());
        loadCache(5);
    }

    @Test
    public void emptyResultsGiveNoRowsNotEvenTheAllRow() {
        PokemonListAdapter adapter = new PokemonListAdapter(null);
        adapter.updateItems(Arrays.asList(new ReportClusterItem(16, 0, 0, Host.HOME, null)));
        // One item gives 2 rows: the ALL POKEMON row plus its species row.
        assertEquals(2, adapter.getItemCount());
        adapter.updateItems(Collections.<ReportClusterItem>emptyList());
        // An empty list drops the ALL POKEMON row too, and resetSelection also leaves no rows.
        assertEquals(0, adapter.getItemCount());
        adapter.updateItems(Arrays.asList(new ReportClusterItem(16, 0, 0, Host.HOME, null)));
        adapter.resetSelection();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void reportSnippetDropsTheAgeWithoutADateAndTheRarityWithoutAConfig() throws Exception {
        Pokemon pikachu = new Pokemon();
        pikachu.rarity = 3;
        ReflectionHelpers.setStaticField(AppCache.class, "sInstance", null);
        ReportClusterItem dated = new ReportClusterItem(25, System.currentTimeMillis() - 7 * MINUTE, 0, Host.HOME, null);
        // With no config loaded the rarity part is empty, but the age is still given.
        assertEquals("7m ago - ", dated.getSnippet(pikachu));
        loadCache(5);
        // A report time of 0 drops the age part; after the load, rarity 3 reads "Very rare".
        assertEquals("Very rare", new ReportClusterItem(25, 0, 0, Host.HOME, null).getSnippet(pikachu));
    }
}
