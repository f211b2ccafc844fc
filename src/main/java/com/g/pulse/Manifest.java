/*
 * Holds the custom map-receive permission name as a constant.
 */
package com.g.pulse;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.g.pulse.permission.MAPS_RECEIVE";
    }
}
