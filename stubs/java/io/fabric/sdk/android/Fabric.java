// Stand-in for Fabric's io.fabric.sdk.android.Fabric, for this build: with() starts the given
// kits once; nothing is sent to any server.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    private Fabric() { }

    /** The first call starts its kits; later calls return the same instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                kit.onStart(context.getApplicationContext());
                Log.i("Fabric", "started " + kit.getClass().getName());
            }
        }
        return singleton;
    }
}
