package com.garrino.snapschool.data.wsRetrofit;

/**
 * Kept by DataProvider, which calls nothing on it yet.
 */
public interface LeaderboardWebService {
}
