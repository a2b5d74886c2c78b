/*
 * Runs the news API method synchronously, parses its body with Gson into a
 * success/code/message/data envelope and returns the news list. Malformed JSON is reported as
 * ErrCode.PARSE. A response with success false is reported with its own code and message. Both are
 * wrapped in ErrorInfoException. The ForceArgs input is not read.
 */
package ru.mibevia.parom.interact.task;

import com.norlavia.android.commons.ApplicationHolder;
import com.norlavia.android.commons.error.ErrorInfo;
import com.norlavia.android.commons.error.ErrorInfoException;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.loader.BackgroundTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import ru.mibevia.parom.exception.ErrCode;
import ru.mibevia.parom.io.api.method.DromNewsApiMethod;
import ru.mibevia.parom.model.DromResponse;
import ru.mibevia.parom.model.ForceArgs;
import ru.mibevia.parom.model.news.News;

/**
 * Fetches application news.
 */
public class FetchNewsBgTask extends BackgroundTask<ForceArgs, List<News>> {

    private final Gson gson = new Gson();

    public FetchNewsBgTask(BackgroundExecutor exec) {
        super(exec);
    }

    @Override
    protected List<News> execute(ForceArgs input) throws Exception {
        // The request runs on the calling background thread, and any exception it throws
        // propagates unchanged.
        String resp = new DromNewsApiMethod(ApplicationHolder.getApplication()).execute().body;

        NewsResponse newsResponse;
        try {
            newsResponse = gson.fromJson(resp, NewsResponse.class);
        } catch (JsonSyntaxException e) {
            // A Gson failure, caught as JsonSyntaxException, becomes ErrorInfo code ErrCode.PARSE.
            throw new ErrorInfoException(new ErrorInfo(ErrCode.PARSE, ""), e);
        }

        if (!newsResponse.success) {
            throw new ErrorInfoException(new ErrorInfo(newsResponse.code, newsResponse.message), null);
        }

        return newsResponse.data;
    }

    /**
     * The empty subclass fixes the type argument, so Gson resolves data as List<News> through the
     * generic superclass.
     */
    private class NewsResponse extends DromResponse<List<News>> {
    }
}
