/*
 * Sighting report that the map clustering library can group by its position.
 */
package com.jv.pokemapgo.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Date;

public class Report implements ClusterItem {

    public long id;
    public int pokemonNumber;
    public LocationData locationLatLon;
    public Date reportedAt;

    @Override
    public LatLng getPosition() {
        // Coordinates are stored longitude first, so index 1 becomes latitude and index 0
        // longitude.
        return new LatLng(locationLatLon.coordinates.get(1), locationLatLon.coordinates.get(0));
    }

}
