/*
 * Runs a tracker sync from the scheduled GCM task. Every Throwable goes to the reporter's
 * exception handler, and RESULT_SUCCESS is returned whether or not the sync worked.
 */
package com.norlavia.android.versiontracker;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class VersionSyncService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        try {
            VersionTracker.getInstance().syncUpdateInfo();
        } catch (Throwable throwable) {
            VersionTracker.getInstance().getReporter().getExceptionHandler().onException(throwable);
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
