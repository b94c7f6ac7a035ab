/*
 * JSON model of one autocomplete prediction. Its city name and its toString text are the first
 * term's value, or null when there are no terms.
 */
package com.garrino.snapschool.data.city.model;

import java.util.List;

public class City {

    public List<Terms> terms;

    public String getCity() {
        return terms != null ? terms.get(0).value : null;
    }

    @Override
    public String toString() {
        return getCity();
    }

}
