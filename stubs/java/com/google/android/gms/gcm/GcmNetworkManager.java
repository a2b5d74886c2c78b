// Stand-in for Google Play services' com.google.android.gms.gcm.GcmNetworkManager, for this
// build. No Play services scheduler is here: schedule() keeps the task under its tag (a task with
// the same tag replaces the earlier one) and, each time a PeriodicTask's period has passed, starts
// its service with ACTION_TASK_READY and the task's tag.
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        // one per application, as one per process on a device
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public synchronized void schedule(final Task task) {
        final Runnable earlier = scheduled.remove(task.getTag());
        if (earlier != null) {
            handler.removeCallbacks(earlier);
        }
        Log.i("GcmNetworkManager", context.getPackageName() + " scheduled " + task);
        if (!(task instanceof PeriodicTask)) {
            return;
        }
        final long periodMs = ((PeriodicTask) task).getPeriod() * 1000;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setComponent(new ComponentName(context, task.getServiceName()))
                        .putExtra("tag", task.getTag()));
                handler.postDelayed(this, periodMs);
            }
        };
        scheduled.put(task.getTag(), run);
        handler.postDelayed(run, periodMs);
    }
}
