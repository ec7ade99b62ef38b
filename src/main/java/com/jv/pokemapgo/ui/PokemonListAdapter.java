/*
 * Backs a selectable list with one row per distinct species among the given sightings, led by an
 * all-species row, plus a count badge per species. updateItems rebuilds the rows and counts. A
 * click goes through a wrapper that records the selected number, redraws every row, then forwards
 * the item to the caller's listener.
 */
package com.jv.pokemapgo.ui;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jv.pokemapgo.model.ReportClusterItem;

import java.util.ArrayList;
import java.util.List;

public class PokemonListAdapter extends RecyclerView.Adapter<PokemonViewHolder> {

    private final OnPokemonSelectedListener mListener;

    /**
     * Species number of the selected row; the all-species row also has number 0, so it starts out
     * highlighted.
     */
    private int mNumSelected = 0;
    private List<ReportClusterItem> items = new ArrayList<>();
    private SparseIntArray map = new SparseIntArray();

    public PokemonListAdapter(OnPokemonSelectedListener listener) {

        mListener = new OnPokemonSelectedListener() {
            @Override
            public void onPokemonSelected(ReportClusterItem pokemon) {
                mNumSelected = pokemon.getPokemonNumber();
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onPokemonSelected(pokemon);
                }
            }
        };
    }

    public void updateItems(List<ReportClusterItem> pokemons) {
        items.clear();
        map.clear();
        if (pokemons != null && !pokemons.isEmpty()) {
            // Row for all species; number 0 gets no map entry from the loop below unless an input
            // item has it, so its badge count reads 0.
            items.add(new ReportClusterItem(0, 0, 0, null, null));
            for (ReportClusterItem pokemon : pokemons) {
                // SparseIntArray returns 0 for a missing key, so the first sighting of a species
                // adds its row and later ones only raise the count, e.g. three sightings of number
                // 16 give one row with badge x3.
                int count = map.get(pokemon.getPokemonNumber());
                if (count == 0) {
                    items.add(pokemon);
                }
                map.put(pokemon.getPokemonNumber(), ++count);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public PokemonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return PokemonViewHolder.create(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public void onBindViewHolder(PokemonViewHolder holder, int position) {
        final ReportClusterItem item = items.get(position);
        holder.bind(item, map.get(item.getPokemonNumber()), item.getPokemonNumber() == mNumSelected, mListener);
    }

    public void resetSelection() {
        mNumSelected = 0;
        items.clear();
        map.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnPokemonSelectedListener {

        void onPokemonSelected(ReportClusterItem pokemon);
    }
}
