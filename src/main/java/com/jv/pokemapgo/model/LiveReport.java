/*
 * One live sighting with coordinates, species number and expiration time; getPosition builds a new
 * map LatLng on each call.
 */
package com.jv.pokemapgo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class LiveReport{

    public long id;
    public double latitude;
    public double longitude;
    @SerializedName("pokemonId") public int pokemonId;
    public boolean isAlive;
    public long expirationTime;

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

}
