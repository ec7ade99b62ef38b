/*
 * Species record with number, name, image URL, types and rarity, sorted by number.
 */
package com.jv.pokemapgo.model;

import android.support.annotation.NonNull;

import java.util.Date;

public class Pokemon implements Comparable<Pokemon> {

    /**
     * Placeholder for the list's all-species row; only its name is set, so its number is 0 and
     * imageUrl is null.
     */
    public static final Pokemon ALL_POKEMON = new Pokemon();

    static {
        ALL_POKEMON.name = "ALL POKEMON";
    }

    public long id;
    public int number;
    public String name;
    public String imageUrl;
    public String types;
    public int rarity;

    public Date createdAt;
    public Date updatedAt;

    @Override
    public int compareTo(@NonNull Pokemon o) {
        // Orders by number. Two Pokemon with the same number compare as equal.
        return number > o.number ? 1 : number < o.number ? -1 : 0;
    }

}
