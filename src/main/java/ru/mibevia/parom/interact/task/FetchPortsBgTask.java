/*
 * Calls the ports API synchronously, parses the body with Gson and returns the port array. When
 * success is false it throws ErrorInfoException with the server's code and message. Unlike the
 * news task, it does not catch Gson errors, so they propagate as thrown. The ForceArgs input is
 * unused.
 */
package ru.mibevia.parom.interact.task;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.error.ErrorInfoException;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.google.gson.Gson;

import ru.mibevia.parom.io.api.method.PortsFetchApiMethod;
import ru.mibevia.parom.model.DromResponse;
import ru.mibevia.parom.model.ForceArgs;
import ru.mibevia.parom.model.news.Port;

/**
 * Fetches ports.
 */
public class FetchPortsBgTask extends BackgroundTask<ForceArgs, Port[]> {

    private final Gson gson = new Gson();

    public FetchPortsBgTask(BackgroundExecutor backgroundExecutor) {
        super(backgroundExecutor);
    }

    @Override
    protected Port[] execute(ForceArgs input) throws Exception {
        String resp = new PortsFetchApiMethod(ApplicationHolder.getApplication()).execute().body;
        PortsResponse portsResponse = gson.fromJson(resp, PortsResponse.class);

        if (!portsResponse.success) {
            throw new ErrorInfoException(new ErrorInfo(portsResponse.code, portsResponse.message), null);
        }

        return portsResponse.data;
    }

    /**
     * Empty subclass binding the envelope's type argument to Port[] so Gson can type data.
     */
    private class PortsResponse extends DromResponse<Port[]> {
    }
}
