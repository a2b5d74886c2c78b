// Stand-in for Google Play services' com.google.android.gms.gcm.Task, for this build: a job for
// GcmNetworkManager, run by the named GcmTaskService under a tag.
package com.google.android.gms.gcm;

public abstract class Task {

    private final String serviceName;
    private final String tag;

    Task(String serviceName, String tag) {
        this.serviceName = serviceName;
        this.tag = tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }
}
