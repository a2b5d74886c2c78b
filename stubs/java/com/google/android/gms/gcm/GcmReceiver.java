// Stand-in for Google Play services' com.google.android.gms.gcm.GcmReceiver, for this build.
// Hands a received GCM message intent to the app's own service that filters that action (its
// GcmListenerService subclass).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        service.setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info == null || info.serviceInfo == null) {
            Log.e("GcmReceiver", "no service in " + context.getPackageName() + " for " + intent.getAction());
            return;
        }
        service.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
