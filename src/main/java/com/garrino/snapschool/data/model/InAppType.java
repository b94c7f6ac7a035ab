/*
 * Maps the integer purchase-type codes found in data onto enum constants, with NOT_DEFINED for any
 * unknown code.
 */
package com.garrino.snapschool.data.model;

import android.util.SparseArray;

public enum InAppType {
    NOT_DEFINED(0),
    GEMS(1), //Gemmes
    TOKENS(2); //Jetons

    private int inAppType;

    /**
     * Must stay declared above the static block that fills it. Static initializers run in text
     * order, so the map has to exist before the loop runs.
     */
    private static final SparseArray<InAppType> intToTypeMap = new SparseArray<>();

    static {
        for (InAppType type : InAppType.values()) {
            intToTypeMap.put(type.inAppType, type);
        }
    }

    InAppType(final int inAppType){
        this.inAppType = inAppType;
    }

    public int value(){return inAppType;}

    /**
     * fromInt(2) gives TOKENS. fromInt(5) finds nothing and gives NOT_DEFINED instead of null.
     */
    public static InAppType fromInt(int i) {
        InAppType type = intToTypeMap.get(i);
        if (type == null)
            type = InAppType.NOT_DEFINED;

        return type;
    }
}
