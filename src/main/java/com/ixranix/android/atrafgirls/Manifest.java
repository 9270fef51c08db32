/*
 * Holds the C2D_MESSAGE permission name, which is under the base atraf package.
 */
package com.ixranix.android.atrafgirls;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixranix.android.atraf.permission.C2D_MESSAGE";
    }
}
