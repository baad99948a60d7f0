/*
 * Holds the name of the custom core-service permission as a constant.
 */
package com.renlelia.qixin;

public final class Manifest {

    public static final class permission {
        public static final String CORE_SERVICE = "android.permission.CORE_SERVICE";
    }
}
