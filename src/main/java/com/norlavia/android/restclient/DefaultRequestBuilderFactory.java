/*
 * Supplies a new DefaultRequestBuilder for every request, so no builder state carries over.
 */
package com.norlavia.android.restclient;

public class DefaultRequestBuilderFactory implements RequestBuilderFactory {
  @Override
  public RequestBuilder newBuilder() {
    return new DefaultRequestBuilder();
  }
}
