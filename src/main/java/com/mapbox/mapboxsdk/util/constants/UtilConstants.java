package com.mapbox.mapboxsdk.util.constants;

public class UtilConstants {

    public static boolean DEBUGMODE = false;

    /**
     * Sets the static flag, so every reader of DEBUGMODE sees the new value.
     */
    public static void setDebugMode(boolean enabled){
        UtilConstants.DEBUGMODE = enabled;
    }

}
