package com.mapbox.mapboxsdk.i.a;

public class a_2 {

    public static boolean a = false;

    /**
     * Sets the static flag, so every reader of a sees the new value.
     */
    public static void a(boolean enabled){
        a_2.a = enabled;
    }

}
