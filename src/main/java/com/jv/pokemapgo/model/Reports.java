package com.jv.pokemapgo.model;

import java.util.List;

public class Reports {
    public List<Report> reports;
}
