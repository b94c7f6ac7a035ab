/*
 * Names the three states a duty can be in: pending, finished and deleted.
 */
package com.garrino.snapschool.data.model;

public enum DutyStatus {
    PENDING, FINISHED, DELETED
}
