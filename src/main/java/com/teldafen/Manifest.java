/*
 * Exposes a single permission name as a nested string constant.
 */
package com.teldafen;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.teldafen.permission.MAPS_RECEIVE";
    }
}
