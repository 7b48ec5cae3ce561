/*
 * Exposes one permission name as a string constant for code that must refer to it.
 */
package com.bralato.bestbodyshape;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bralato.bestbodyshape.permission.C2D_MESSAGE";
    }
}
