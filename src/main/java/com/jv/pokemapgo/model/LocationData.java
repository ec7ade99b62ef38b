/*
 * Typed coordinate list; Report reads index 1 as latitude and index 0 as longitude.
 */
package com.jv.pokemapgo.model;

import java.util.List;

public class LocationData {

    public String type;
    public List<Double> coordinates;

}
