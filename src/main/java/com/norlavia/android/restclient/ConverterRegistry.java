/*
 * Picks the parameter converter for a value's class. Caller-supplied converters are tried first,
 * then the stock nested, collection, array, map and object converters. The first converter whose
 * supports check accepts the class is remembered for that class.
 */
package com.norlavia.android.restclient;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of converter registry
 * Defines default ordering of converters, that is not changeable
 */
public class ConverterRegistry {

    private final List<ParamConverter> converters;
    private final Map<Class<?>, ParamConverter> cache;

    /**
     * This constructor appends default list of converters AFTER custom list
     */
    public ConverterRegistry(List<ParamConverter> preferredConverters) {
        // Order is priority: a QueryParams value goes to the nested converter before any later one
        // is asked, and the object converter accepts every class, so it only serves types nothing
        // earlier took.
        converters = new ArrayList<ParamConverter>(preferredConverters);
        converters.add(ParamConverters.nestedConverter);
        converters.add(ParamConverters.collectionConverter);
        converters.add(ParamConverters.arrayConverter);
        converters.add(ParamConverters.mapConverter);
        converters.add(ParamConverters.objectConverter);
        cache = new HashMap<Class<?>, ParamConverter>(converters.size());
    }

    /**
     * Returns converter for {@param type}
     */
    public @NonNull ParamConverter findConverter(Class<?> type) {
        // The cache is keyed by exact runtime class, so ArrayList and LinkedList are each resolved
        // once through the list and then served from the map.
        ParamConverter result = cache.get(type);
        if (result == null) {
            for (ParamConverter converter : converters) {
                if (converter.supports(type)) {
                    cache.put(type, converter);
                    return converter;
                }
            }
            throw new IllegalArgumentException("no converter found for type = " + type);
        }
        return result;
    }

}
