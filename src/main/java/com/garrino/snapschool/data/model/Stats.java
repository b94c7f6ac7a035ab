/*
 * Holds counts of members, exams and responses.
 */
package com.garrino.snapschool.data.model;

public class Stats {
    public int nbrMembers;
    public int nbrExams;
    public int nbrResponses;

    public Stats() {

    }
}
