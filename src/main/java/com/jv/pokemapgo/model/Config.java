/*
 * Holds app settings read by other code; rarities is indexed by a Pokemon's rarity value to get
 * its label.
 */
package com.jv.pokemapgo.model;

import java.util.List;

public class Config {

    public boolean enLiA;
    public int minVesionLvA;
    public String minVersion;
    public String message;
    public String queryLimit;
    public String agLimit;
    public String maintenanceMessage;
    public List<String> rarities;
}
