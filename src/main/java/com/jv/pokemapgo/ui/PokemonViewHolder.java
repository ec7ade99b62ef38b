/*
 * Row view for the species list: shows name and image from the cached species data, highlights the
 * selected row, and shows an "xN" badge when a species was seen more than once. bind sets every
 * visual property on each call because RecyclerView reuses the same view for other rows.
 */
package com.jv.pokemapgo.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jv.pokemapgo.AppCache;
import com.jv.pokemapgo.R;
import com.jv.pokemapgo.model.Pokemon;
import com.jv.pokemapgo.model.ReportClusterItem;
import com.jv.pokemapgo.util.ImageLoader;

public class PokemonViewHolder extends RecyclerView.ViewHolder {

    private final ImageView mImage;
    private final TextView mName;
    private final TextView mBadgeCount;

    private final Context mContext;

    /**
     * Inflates without attaching, since RecyclerView attaches the row view itself.
     */
    public static PokemonViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new PokemonViewHolder(inflater.inflate(R.layout.view_pokemon_list_item, parent, false));
    }

    /**
     * Looks up the three child views once so each bind can reuse them.
     */
    PokemonViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
        mImage = itemView.findViewById(R.id.pokemon_image);
        mName = itemView.findViewById(R.id.pokemon_name);
        mBadgeCount = itemView.findViewById(R.id.badge_count);
    }

    public void bind(final ReportClusterItem report,
                     final int count,
                     boolean selected,
                     final PokemonListAdapter.OnPokemonSelectedListener listener) {
        // Both branches are needed: a recycled view may still carry the highlight of its previous
        // row.
        if (selected) {
            setSelected();
        } else {
            setUnselected();
        }
        final Pokemon pokemon;
        // A number of 0 or less means the all-species row, which has no cache entry.
        if(report.getPokemonNumber() > 0) {
            pokemon = AppCache.get().getPokemonCache().get(report.getPokemonNumber());
        }else{
            pokemon = Pokemon.ALL_POKEMON;
        }
        // On a cache miss, the name is cleared and the image hidden, so a recycled view shows
        // nothing of its previous row.
        if (pokemon != null) {
            mName.setText(pokemon.name);
            // ALL_POKEMON has no imageUrl, so the all-species row shows no image.
            if (pokemon.imageUrl != null) {
                ImageLoader.load(mContext, mImage, pokemon.imageUrl);
                mImage.setVisibility(View.VISIBLE);
            } else {
                mImage.setVisibility(View.GONE);
            }
        } else {
            mName.setText("");
            mImage.setVisibility(View.GONE);
        }
        if (listener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlights at once; the adapter's wrapper then redraws all rows with the new
                    // selection.
                    setSelected();
                    listener.onPokemonSelected(report);
                }
            });
        }

        // A count of 0 or 1 hides the badge; e.g. a count of 3 shows "x3".
        if(count > 1) {
            mBadgeCount.setText("x" + count);
            mBadgeCount.setVisibility(View.VISIBLE);
        }else{
            mBadgeCount.setVisibility(View.GONE);

        }

    }

    /**
     * Selected style is a dark tinted background with white name text; setUnselected restores
     * transparency and the primary text color.
     */
    public void setSelected() {
        itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDarkWithAlpha));
        mName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
    }

    public void setUnselected() {
        itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
        mName.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
    }
}
