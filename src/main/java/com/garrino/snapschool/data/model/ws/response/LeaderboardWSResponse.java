/*
 * Envelope whose data field holds the leaderboard entries as an ArrayList.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.Leaderboard;

import java.util.ArrayList;

public class LeaderboardWSResponse extends BaseWSResponse {

    public ArrayList<Leaderboard> data;

}
