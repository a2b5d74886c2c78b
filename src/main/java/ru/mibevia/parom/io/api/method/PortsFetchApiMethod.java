/*
 * Fetches the ferry port list with a signed GET that adds no parameters of its own beyond app_id,
 * timestamp and secret.
 */
package ru.mibevia.parom.io.api.method;

import android.content.Context;

import ru.mibevia.parom.io.api.SortedParams;

public class PortsFetchApiMethod extends DromMethod {

    public PortsFetchApiMethod(Context context) {
        super(context, GET);
    }

    @Override
    protected SortedParams fill(SortedParams params) {
        return params;
    }

    @Override
    protected String getBaseUrl() {
        return "https://api.service.example/v1.1/ferry/ports";
    }
}
