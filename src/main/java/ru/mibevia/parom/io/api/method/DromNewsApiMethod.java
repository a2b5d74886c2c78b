/*
 * Fetches the ferry news with a signed GET. The only parameter it adds to the common ones is
 * is_test, set to 0.
 */
package ru.mibevia.parom.io.api.method;

import android.content.Context;

import ru.mibevia.parom.io.api.SortedParams;

public class DromNewsApiMethod extends DromMethod {

    public DromNewsApiMethod(Context context) {
        super(context, GET);
    }

    @Override
    protected SortedParams fill(SortedParams params) {
        return params.param("is_test", 0);
    }

    @Override
    protected String getBaseUrl() {
        return "https://api.service.example/v1.1/ferry/news";
    }
}
