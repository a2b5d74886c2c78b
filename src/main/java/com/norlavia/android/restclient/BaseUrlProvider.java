/*
 * Lets a request model supply the base URL that is prefixed to relative annotation URLs.
 */
package com.norlavia.android.restclient;

public interface BaseUrlProvider {
  String getBaseUrl();
}
