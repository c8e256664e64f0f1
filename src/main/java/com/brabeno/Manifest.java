/*
 * Holds one constant, the custom permission name JPUSH_MESSAGE.
 */
package com.brabeno;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.brabeno.permission.JPUSH_MESSAGE";
    }
}
