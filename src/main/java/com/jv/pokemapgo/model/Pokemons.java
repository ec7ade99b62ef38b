/*
 * Wraps a list of Pokemon species records.
 */
package com.jv.pokemapgo.model;

import java.util.List;

public class Pokemons {

    public List<Pokemon> pokemons;
}
