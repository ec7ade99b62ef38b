/*
 * Holds a scan job's identifier and its status string.
 */
package com.jv.pokemapgo.model;

import com.google.gson.annotations.SerializedName;

public class LiveScan {

    @SerializedName("jobId") public String jobId;

    public String status;
}
