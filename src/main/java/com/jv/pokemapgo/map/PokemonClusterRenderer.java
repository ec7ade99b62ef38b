/*
 * Renders report items and clusters for the map clustering library. A single item marker takes its
 * title and snippet from the cached Pokemon entry for its number. Its icon is drawn from one
 * reused layout: live items show their time remaining and other items show the name. The image
 * shows the item's bitmap when icons are enabled, and a dark circle otherwise. A cluster marker
 * gets a title holding the item count and a snippet listing the distinct names, separated by
 * commas.
 */
package com.jv.pokemapgo.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.jv.pokemapgo.App;
import com.jv.pokemapgo.AppCache;
import com.jv.pokemapgo.R;
import com.jv.pokemapgo.model.Pokemon;
import com.jv.pokemapgo.model.ReportClusterItem;

import java.util.HashSet;
import java.util.Set;

/**
 * Draws every item marker from one inflated layout. The same ImageView and TextView are set up
 * again for each item and turned into a bitmap, so each render sets whatever another render may
 * have changed.
 */
public class PokemonClusterRenderer extends DefaultClusterRenderer<ReportClusterItem> {

    private final IconGenerator mIconGenerator;
    private final ImageView mImageView;
    private final TextView mTextView;

    public PokemonClusterRenderer(Context context, GoogleMap map, ClusterManager<ReportClusterItem> clusterManager) {
        super(context, map, clusterManager);

        mIconGenerator = new IconGenerator(context);
        // Inflated with no parent, because IconGenerator measures and draws this view itself and
        // it is never attached to a window.
        View iconView = LayoutInflater.from(context).inflate(R.layout.view_pokemon_live_marker, null);
        mImageView = iconView.findViewById(R.id.pokemon_image);
        mTextView = iconView.findViewById(R.id.pokemon_name);
        mIconGenerator.setContentView(iconView);
        // Removing the generator's default background leaves only the layout's own content in the
        // bitmap.
        mIconGenerator.setBackground(null);
    }

    @Override
    protected void onBeforeClusterItemRendered(ReportClusterItem item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);

        // The cache lookup can miss. In that case no title or snippet is set, and a non-live item
        // shows empty text.
        Pokemon pokemon = AppCache.get().getPokemonCache().get(item.getPokemonNumber());
        if (pokemon != null) {
            markerOptions.title(pokemon.name);
            markerOptions.snippet(item.getSnippet(pokemon));
        }

        if (item.isLive()) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(item.getTimeRemainingText());
        } else {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.setText(pokemon != null ? pokemon.name : "");
        }

        // Each branch also resets what the other branch sets: the image path clears the background
        // and the fallback clears the image, so an earlier item's picture cannot carry over.
        if (AppCache.get().withIcons() && item.getBitmap() != null) {
            mImageView.setImageBitmap(item.getBitmap());
            mImageView.setBackgroundDrawable(null);
        } else {
            mImageView.setImageDrawable(null);
            mImageView.setBackgroundResource(R.drawable.color_circle_dark);
        }

        // makeIcon takes a snapshot of the views as they stand now, which is why every field above
        // is set before this call.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<ReportClusterItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);


        StringBuilder stringBuilder = new StringBuilder();
        int i = 0;
        // The count covers every item, duplicates and uncached numbers included. For example,
        // three items of which two share one name and one is missing from the cache give a count
        // of 3 and a snippet of one name.
        int size = cluster.getSize();
        // The set drops repeated names, and HashSet keeps no fixed order, so the snippet order can
        // differ between renders.
        Set<String> names = new HashSet<>();
        for (ReportClusterItem item : cluster.getItems()) {
            Pokemon pokemon = AppCache.get().getPokemonCache().get(item.getPokemonNumber());
            if (pokemon != null) {
                names.add(pokemon.name);
            }
        }
        for (String name : names) {
            stringBuilder.append(name);
            // The separator goes only between names. With three names, i runs 0, 1, 2 and ", " is
            // appended after the first two, giving "a, b, c".
            if (i < names.size() - 1) {
                stringBuilder.append(", ");
            }
            i++;
        }
        markerOptions.title(App.getContext().getString(R.string.pokemon_in_this_area, size));
        markerOptions.snippet(stringBuilder.toString());
    }
}
