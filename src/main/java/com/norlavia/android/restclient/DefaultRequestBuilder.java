/*
 * Collects URL, method and parameters through setters. On build it expands path placeholders,
 * appends query parameters to the URL and encodes body parameters as a form string.
 */
package com.norlavia.android.restclient;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * Default builder of http request data
 */
public class DefaultRequestBuilder implements RequestBuilder {

    protected String url;
    protected Map<String, List<String>> headers;
    protected String method;
    protected Map<String, String> pathParams;
    protected QueryParams queryParams;
    protected QueryParams bodyParams;

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setPathParams(Map<String, String> pathParams) {
        this.pathParams = pathParams;
    }

    @Override
    public void setBodyParams(QueryParams bodyParams) {
        this.bodyParams = bodyParams;
    }

    @Override
    public void setQueryParams(QueryParams queryParams) {
        this.queryParams = queryParams;
    }

    @Override
    public RequestData build() {
        // Path expansion runs before parsing, so placeholders are replaced in the raw URL; query
        // params go through Uri.Builder, which encodes them itself, while the body is URL-encoded
        // by toQueryString.
        Uri baseUri = Uri.parse(expandPath(url, pathParams));
        Uri resultUri = queryParams != null ? queryParams.appendToUri(baseUri) : baseUri;
        String body = bodyParams == null ? null : bodyParams.toQueryString();
        return new SimpleRequestData(headers, resultUri.toString(), body, method);
    }

    protected String expandPath(String url, Map<String, String> pathParams) {
        if (pathParams != null && pathParams.size() != 0) {
            for (Map.Entry<String, String> param : pathParams.entrySet()) {
                String value = param.getValue() == null ? "" : param.getValue();
                // String.replace swaps every occurrence, so url "/users/{id}/posts" with id = "42"
                // becomes "/users/42/posts"; a null value empties the placeholder, and
                // placeholders with no matching key stay as written.
                url = url.replace("{" + param.getKey() + "}", value);
            }
        }
        return url;
    }

}
