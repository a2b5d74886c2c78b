// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, for this
// build: only the scope name that InstanceID tokens are asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() { }
}
