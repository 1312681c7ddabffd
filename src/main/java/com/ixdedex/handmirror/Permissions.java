package com.ixdedex.handmirror;

/**
 * Contains a list of all the additional permissions used by the application.
 * 
 */
public final class Permissions {
    /**
     * Permissions pertaining to Google Cloud to Device messaging
     */
    public final static class C2dmPermission {
        /**
         * Built from the application id, giving
         * "newapps.makeup.mirror.new.permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = BuildConfig.APPLICATION_ID
                + ".permission.C2D_MESSAGE";
    }

}
