/*
 * Immutable map marker item for one sighting, carrying species number, report and expiration
 * times, position and icon bitmap. A positive expiration time marks it as live; getSnippet then
 * shows the time left, otherwise how long ago it was reported plus the species' rarity label from
 * the cached config.
 */
package com.jv.pokemapgo.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.jv.pokemapgo.App;
import com.jv.pokemapgo.AppCache;
import com.jv.pokemapgo.R;
import com.jv.pokemapgo.util.TimeUtilities;

public class ReportClusterItem implements ClusterItem {

    private final long reportDate;
    private final long expirationDate;
    private final LatLng location;
    private final Bitmap bitmap;
    private final int pokemonNumber;

    public ReportClusterItem(int pokemonNumber, long reportDate, long expirationDate, LatLng location, Bitmap bitmap) {
        this.reportDate = reportDate;
        this.expirationDate = expirationDate;
        this.location = location;
        this.bitmap = bitmap;
        this.pokemonNumber = pokemonNumber;
    }

    @Override
    public LatLng getPosition() {
        return location;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getPokemonNumber() {
        return pokemonNumber;
    }

    public boolean isLive(){
        // Zero or less means no expiration, as for plain reports; the adapter's all-species row
        // passes 0.
        return expirationDate > 0;
    }

    public String getTimeRemainingText(){
        return TimeUtilities.timeRemainingText(expirationDate);
    }

    public String getSnippet(Pokemon pokemon){
        final String text;
        if(isLive()){
            text = App.getContext().getResources().getString(R.string.expires_in, getTimeRemainingText());
        }else{
            // A report time of 0 or less drops the "ago" prefix, leaving only the rarity label.
            final String prefix = reportDate > 0
                    ? App.getContext().getResources().getString(R.string.how_long_ago,
                                                                   TimeUtilities.timeElapsedText(reportDate)) + " - "
                    : "";
            // Without a loaded config the rarity part is empty; with one, pokemon must be non-null
            // here.
            text = prefix + (AppCache.get().getConfig() != null ? AppCache.get().getConfig().rarities.get(pokemon.rarity)
                                                                : "");
        }
        return text;
    }
}
