// Stand-in for com.crashlytics.android.Crashlytics, for this build: logged exceptions go to the
// device log; nothing is sent to any server.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static volatile String packageName;

    @Override
    protected void onStart(Context context) {
        packageName = context.getPackageName();
    }

    /** Logs a caught exception; before Fabric.with started the kit it is only noted as such. */
    public static void logException(Throwable throwable) {
        if (packageName == null) {
            Log.w(TAG, "Crashlytics is not started; call Fabric.with first", throwable);
            return;
        }
        Log.e(TAG, "non-fatal exception in " + packageName, throwable);
    }
}
