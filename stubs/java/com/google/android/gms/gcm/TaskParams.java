// Stand-in for Google Play services' com.google.android.gms.gcm.TaskParams, for this build:
// what GcmTaskService.onRunTask gets for the task being run.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
