// Stand-in for Google Play services' com.google.android.gms.gcm.GcmTaskService, for this build.
// Started with ACTION_TASK_READY and the task's "tag" extra, it runs onRunTask on a worker
// thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Returns GcmNetworkManager.RESULT_SUCCESS when the task is done. */
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                        int result = onRunTask(new TaskParams(extras.getString("tag")));
                        // The result is only written to the log here, whereas Google Play
                        // services' GcmTaskService reschedules a task whose onRunTask returns
                        // RESULT_RESCHEDULE.
                        Log.d("GcmTaskService", "task " + extras.getString("tag") + " result " + result);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
