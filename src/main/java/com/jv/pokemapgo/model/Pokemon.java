package com.jv.pokemapgo.model;

import android.support.annotation.NonNull;

import java.util.Date;

public class Pokemon implements Comparable<Pokemon> {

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
        // Never returns 0. Two Pokemon with the same number each compare as less than the other.
        return number > o.number ? 1 : -1;
    }

}
