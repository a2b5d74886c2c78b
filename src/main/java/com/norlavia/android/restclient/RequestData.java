package com.norlavia.android.restclient;

import java.util.List;
import java.util.Map;

/**
 * Data for http request
 *
 */
public interface RequestData {

    /**
     * Returns headers
     */
    Map<String, List<String>> headers();

    /**
     * Returns url, including query params
     */
    String url();

    /**
     * Returns http method, eg POST, PUT, ...
     */
    String method();

    /**
     * Request body, containing all with @FormField annotation
     */
    String body();

}
