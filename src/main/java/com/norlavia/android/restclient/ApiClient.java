/*
 * Turns an annotated model object into an HTTP call. A fresh builder from the builder factory is
 * filled by the request factory, and the resulting request data passes through each request
 * interceptor in turn. The executor then runs it, and the response passes through each response
 * interceptor before being returned.
 */
package com.norlavia.android.restclient;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base implementation of client. You can configure it through constructor
 */
public class ApiClient {

    private final RequestFactory requestFactory;
    private final RequestExecutor executor;
    private final RequestBuilderFactory builderFactory;

    /**
     * Linked hash sets keep interceptors in insertion order and hold each instance once.
     */
    private final Set<RequestInterceptor> requestInterceptors =
            new LinkedHashSet<RequestInterceptor>();
    private final Set<ResponseInterceptor> responseInterceptors =
            new LinkedHashSet<ResponseInterceptor>();

    /**
     * A null builder factory or request factory is replaced by the default one; the executor is
     * kept as given.
     */
    public ApiClient(RequestExecutor executor,
                     RequestBuilderFactory builderFactory,
                     RequestFactory requestFactory) {
        this.executor = executor;
        this.builderFactory = builderFactory == null ? new DefaultRequestBuilderFactory() : builderFactory;
        this.requestFactory = requestFactory == null ? new ReflectiveRequestFactory() : requestFactory;
    }

    public Response send(Object source) throws RequestException {
        RequestBuilder requestBuilder = builderFactory.newBuilder();
        RequestData requestData = requestFactory.createRequest(source, requestBuilder);

        for (RequestInterceptor interceptor: requestInterceptors) {
            requestData = interceptor.intercept(requestData);
        }

        Response response = executor.execute(requestData);

        for (ResponseInterceptor interceptor: responseInterceptors) {
            response = interceptor.intercept(response);
        }

        return response;
    }

}
