/*
 * Exposes the package's custom messaging permission name as a constant.
 */
package com.garrino.snapschool;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.garrino.snapschool.permission.C2D_MESSAGE";
    }
}
