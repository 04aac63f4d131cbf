/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.elvivo.neomobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.customer.app.permission.C2D_MESSAGE";
    }
}
