/*
 * Collects request parameters by name, keeping keys in ascending string order and each key's
 * values in the order they were added. The typed overloads convert values with String.valueOf and
 * then add them like strings. toQuery renders the parameters as a URL-encoded query that skips
 * keys marked by ignoreInQuery. getParams exposes the live map, and DromMethod hashes it into a
 * signature.
 */
package ru.mibevia.parom.io.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SortedParams {

    /**
     * Because this is a TreeMap, both toQuery and getParams().values() follow sorted key order, so
     * the hash input and the query list values in the same order.
     */
    private final Map<String, List<String>> mParams = new TreeMap<>();
    private final List<String> mIgnoredInQuery = new ArrayList<>();

    /**
     * A repeated key adds another value instead of replacing the first:
     * param("id","1").param("id","2") gives id → [1, 2].
     */
    public SortedParams param(String key, String value) {
        if (mParams.containsKey(key)) {
            mParams.get(key).add(value);
        } else {
            final List<String> list = new ArrayList<>();
            list.add(value);
            mParams.put(key, list);
        }
        return this;
    }

    public SortedParams param(String key, double value) {
        param(key, String.valueOf(value));
        return this;
    }

    public SortedParams param(String key, int value) {
        param(key, String.valueOf(value));
        return this;
    }

    public SortedParams param(String key, long value) {
        param(key, String.valueOf(value));
        return this;
    }

    public SortedParams param(String key, boolean value) {
        param(key, String.valueOf(value));
        return this;
    }

    /**
     * This affects only toQuery. An ignored key stays in getParams, so it still feeds any hash
     * computed from that map.
     */
    public SortedParams ignoreInQuery(String key) {
        mIgnoredInQuery.add(key);
        return this;
    }

    public String toQuery() {
        final StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> entry : mParams.entrySet()) {
                if (mIgnoredInQuery.contains(entry.getKey())) {
                    continue;
                }
                final List<String> values = entry.getValue();
                // A key with one value is written as key=value. A key with several values is
                // written once per value as key[]=value, so id → [1, 2] gives "id[]=1&id[]=2&".
                // Keys are not URL-encoded; only values are.
                if (values.size() == 1) {
                    sb.append(entry.getKey());
                    sb.append('=');
                    sb.append(URLEncoder.encode(values.get(0), "UTF-8"));

                    // Every pair ends with '&', so a non-empty result ends with '&'. An empty set
                    // of parameters gives "".
                    sb.append('&');
                } else {
                    for (String value : values) {
                        sb.append(entry.getKey()).append("[]");
                        sb.append('=');
                        sb.append(URLEncoder.encode(value, "UTF-8"));
                        sb.append('&');
                    }
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        return sb.toString();
    }

    /**
     * Returns the internal map itself, so any change made through it shows up in later toQuery
     * calls.
     */
    public Map<String, List<String>> getParams() {
        return mParams;
    }
}
