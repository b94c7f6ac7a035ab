/*
 * Holds a locale identifier string as received.
 */
package com.garrino.snapschool.data.model;

public class Locales {
    public String id;
}
