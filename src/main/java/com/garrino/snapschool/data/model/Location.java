/*
 * Place fields for a user. The constructor sets only locality and leaves the other fields null.
 */
package com.garrino.snapschool.data.model;

public class Location {
    public String subAdministrativeArea;
    public String locality;
    public String state;
    public String countryCode;

    public Location(String city) {
        this.locality = city;
    }
}
