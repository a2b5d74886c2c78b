// Stand-in for Google Play services' com.google.android.gms.gcm.GcmNetworkManager, for this
// build. No Play services scheduler is here: schedule() records the task under its tag (a task
// with the same tag replaces the earlier one) and logs it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Map<String, Task> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        scheduled.put(task.getTag(), task);
        Log.i("GcmNetworkManager", context.getPackageName() + " scheduled " + task);
    }

    /** The task last scheduled under this tag, or null. */
    public synchronized Task getScheduledTask(String tag) {
        return scheduled.get(tag);
    }
}
