/*
 * Maps integer relationship codes between users onto enum constants, falling back to NOT_FRIEND.
 */
package com.garrino.snapschool.data.model;

import android.util.SparseArray;

public enum UserRelationship {
    NOT_FRIEND(0),
    FRIEND(1),
    INVITATION(2),
    REQUEST(3);

    private int userRelationship;

    /**
     * Declared before the static block that fills it, because static initializers run in text
     * order.
     */
    private static final SparseArray<UserRelationship> intToTypeMap = new SparseArray<>();

    static {
        for (UserRelationship type : UserRelationship.values()) {
            intToTypeMap.put(type.userRelationship, type);
        }
    }

    UserRelationship(final int userRelationship){
        this.userRelationship = userRelationship;
    }

    public int value(){return userRelationship;}

    /**
     * fromInt(1) gives FRIEND. Any code not in the table, such as 7, gives NOT_FRIEND rather than
     * null.
     */
    public static UserRelationship fromInt(int i) {
        UserRelationship type = intToTypeMap.get(i);
        if (type == null)
            type = UserRelationship.NOT_FRIEND;

        return type;
    }
}
