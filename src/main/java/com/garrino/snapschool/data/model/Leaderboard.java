/*
 * One leaderboard row: rank, points, username, relationship code and whether the row is the
 * current user.
 */
package com.garrino.snapschool.data.model;

public class Leaderboard {
    public int id;
    public int rank;
    public int points;
    public String username;
    public int relationship;
    public boolean me;
}
