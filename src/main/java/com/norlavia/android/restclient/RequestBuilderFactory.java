/*
 * Creates the builder that one request is assembled in.
 */
package com.norlavia.android.restclient;

public interface RequestBuilderFactory {
  RequestBuilder newBuilder();
}
