/*
 * Receives URL, method, path, query and body parameters through setters, then build turns them
 * into request data.
 */
package com.norlavia.android.restclient;

import java.util.Map;

/**
 * Interface for creating RequestData
 *
 */
public interface RequestBuilder {

    void setUrl(String url);

    void setMethod(String method);

    void setPathParams(Map<String, String> pathParams);

    void setBodyParams(QueryParams bodyParams);

    void setQueryParams(QueryParams queryParams);

    RequestData build();

}
