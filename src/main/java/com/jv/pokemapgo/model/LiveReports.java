/*
 * Wraps a list of live sightings together with job and response status strings.
 */
package com.jv.pokemapgo.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveReports {

    @SerializedName("jobStatus") public String jobStatus;

    public String status;
    public List<LiveReport> pokemon;
}
