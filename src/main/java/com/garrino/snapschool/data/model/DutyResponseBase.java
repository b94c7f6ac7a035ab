/*
 * Plain data for one response to a duty: ids, vote counters, the publication time as an int, and
 * its author.
 */
package com.garrino.snapschool.data.model;

public class DutyResponseBase {

    public int id;
    public int examId;
    public int bestResponse;
    public int voted;
    public int nbrDislike;
    public int nbrLike;
    public int publicationDate;
    public Author author;
}
