/*
 * Writes one typed value into QueryParams under a key when supports accepts its class.
 */
package com.norlavia.android.restclient;

public interface ParamConverter<T> {

  boolean supports(Class<?> clazz);

  void write(ConverterRegistry registry, QueryParams params, String key, T value);

}
