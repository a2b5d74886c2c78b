/*
 * Holds the stock converters that ConverterRegistry appends after custom ones. Each writes a value
 * under a key into QueryParams, and the map converter recurses through the registry for every
 * entry value.
 */
package com.norlavia.android.restclient;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Package-private stock param converters to QueryParams format
 */
class ParamConverters {

  /**
   * Merges a whole QueryParams into the node named by key, so its entries become children of that
   * node.
   */
  public static final ParamConverter<QueryParams> nestedConverter = new ParamConverter<QueryParams>() {

    @Override
    public boolean supports(Class<?> clazz) {
      return QueryParams.class.isAssignableFrom(clazz);
    }

    @Override
    public void write(ConverterRegistry registry, QueryParams params, String key, QueryParams value) {
      params.getOrCreateNode(key).addParams(value);
    }

  };

  public static final ParamConverter<Collection> collectionConverter = new ParamConverter<Collection>() {

    @Override
    public boolean supports(Class<?> clazz) {
      return Collection.class.isAssignableFrom(clazz);
    }

    @Override
    public void write(ConverterRegistry registry, QueryParams params, String key, Collection value) {
      // Each item becomes one value of the node, and addValue(Object) drops null items, so a list
      // [1, null, 2] under "ids" yields ids[]=1&ids[]=2.
      QueryParams.ParamNode node = params.getOrCreateNode(key);
      for (Object item : value) {
        node.addValue(item);
      }
    }

  };

  public static final ParamConverter<Object> arrayConverter = new ParamConverter<Object>() {

    @Override
    public boolean supports(Class<?> clazz) {
      return clazz.isArray();
    }

    @Override
    public void write(ConverterRegistry registry, QueryParams params, String key, Object value) {
      // Read through Array, so arrays of primitives are taken as well as object arrays.
      QueryParams.ParamNode node = params.getOrCreateNode(key);
      // Example: an int[] {3, 4} under "ids" adds the values "3" and "4" to that node.
      for (int i = 0; i < Array.getLength(value); i++) {
        node.addValue(Array.get(value, i));
      }
    }

  };

  public static final ParamConverter<Map<Object, Object>> mapConverter = new ParamConverter<Map<Object, Object>>() {
    @Override
    public boolean supports(Class<?> clazz) {
      return Map.class.isAssignableFrom(clazz);
    }

    @Override
    public void write(ConverterRegistry registry, QueryParams params, String key, Map<Object, Object> value) {
      // Entries are written into a separate QueryParams first and then merged as children, so
      // {name: "Ann"} under "user" is rendered as user[name][]=Ann; null values are skipped and
      // keys use toString.
      QueryParams subParams = new QueryParams();
      for (Map.Entry<Object, Object> entry : value.entrySet()) {
        Object entryValue = entry.getValue();
        if (entryValue == null) {
          continue;
        }
        ParamConverter converter = registry.findConverter(entryValue.getClass());
        converter.write(registry, subParams, entry.getKey().toString(), entryValue);
      }
      params.getOrCreateNode(key).addParams(subParams);
    }

  };

  public static final ParamConverter<Object> objectConverter = new ParamConverter<Object>() {
    @Override
    public boolean supports(Class<?> clazz) {
      return true; // satisfies to any class
    }

    @Override
    public void write(ConverterRegistry registry, QueryParams params, String key, Object value) {
      // Stores String.valueOf(value) as a plain entry, replacing any node already under that key.
      params.put(key, value);
    }

  };

}
