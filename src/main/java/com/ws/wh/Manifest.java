package com.ws.wh;

/**
 * Holds the package-scoped C2D_MESSAGE permission name.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ws.wh.permission.C2D_MESSAGE";
    }
}
