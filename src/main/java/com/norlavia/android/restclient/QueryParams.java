/*
 * Holds form or query parameters as a sorted map from name to either a plain string or a ParamNode
 * tree. It flattens that map into bracketed keys for a query string or a Uri. Plain entries render
 * as name=value, while every value under a node renders with an [] suffix and child nodes add
 * [child] segments, in key order at every level. Converters fill it through put and
 * getOrCreateNode, ParamNode.addParams merges one instance into another's node, and both
 * toQueryString and appendToUri walk the iterator.
 */
package com.norlavia.android.restclient;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Container for (name, value) Http params. Supports nesting and arrays
 *
 */
public class QueryParams implements Iterable<QueryParams.QueryParam> {

    /**
     * Values are either String or ParamNode, and the other methods cast on that assumption; the
     * TreeMap keeps names sorted, which fixes the output order.
     */
    private Map<String, Object> entries;

    public QueryParams() {
        entries = new TreeMap<String, Object>();
    }

    /**
     * A plain string already under the name is discarded and replaced by a new empty node, so
     * mixing put and getOrCreateNode on one name keeps only the node.
     */
    public ParamNode getOrCreateNode(String name) {
        Object node = entries.get(name);
        if (node == null || !(node instanceof ParamNode)) {
            node = new ParamNode(name);
            entries.put(name, node);
        }
        return (ParamNode) node;
    }

    /**
     * A null value is ignored and leaves any earlier entry in place; otherwise the string form
     * overwrites whatever was stored, node included.
     */
    public QueryParams put(String name, Object fieldValue) {
        if (fieldValue != null) {
            entries.put(name, String.valueOf(fieldValue));
        }
        return this;
    }

    /**
     * Nodes are deep-copied through the ParamNode copy constructor, so later changes to
     * otherParams do not reach this instance; a same-named entry here is replaced, not merged.
     */
    public void putAll(QueryParams otherParams) {
        for (Map.Entry<String, Object> e : otherParams.entries.entrySet()) {
            final Object value;
            if (e.getValue() instanceof String) {
                value = e.getValue();
            } else {
                value = new ParamNode((ParamNode) e.getValue());
            }
            entries.put(e.getKey(), value);
        }
    }

    /**
     * Joins all params into an url-encoded "key=value&amp;key=value" string
     */
    public String toQueryString() {
        StringBuilder builder = new StringBuilder();
        for (QueryParam param : this) {
            builder.append(param.toString()).append('&');
        }
        // Drops the trailing '&'; with no params the result is an empty string.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public Uri appendToUri(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        for (QueryParam param : this) {
            // The raw value goes in and Uri.Builder does the encoding, whereas toString encodes it
            // with URLEncoder.
            builder.appendQueryParameter(param.buildKey(), param.value);
        }
        return builder.build();
    }

    @Override
    public Iterator<QueryParam> iterator() {
        return new QueryParamIterator(this);
    }

    private static class QueryParamIterator implements Iterator {

        private Iterator<QueryParam> delegate;

        /**
         * The whole list is built up front, so iteration sees the entries as they were when the
         * iterator was created.
         */
        public QueryParamIterator(QueryParams params) {
            List<QueryParam> result = new ArrayList<QueryParam>();
            for (Map.Entry<String, Object> entry : params.entries.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    List<String> names = Collections.singletonList(entry.getKey());
                    result.add(new QueryParam(names, (String) value, false));
                } else {
                    // A node flattens into one QueryParam per value at every depth, with a node's
                    // own values before its children's.
                    List<QueryParam> children = ((ParamNode) value).collectParams(null);
                    result.addAll(children);
                }
            }

            delegate = result.iterator();
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public Object next() {
            return nextParam();
        }

        public QueryParam nextParam() {
            return delegate.next();
        }

        @Override
        public void remove() {
            // ignore
        }

    }

    public static class QueryParam {

        public final List<String> names;
        private final String value;
        public final boolean isArray;

        public QueryParam(List<String> names, String value, boolean isArray) {
            this.names = names;
            this.value = value;
            this.isArray = isArray;
        }

        /**
         * Example: names [filter, price] with isArray true gives filter[price][], and names [q]
         * with isArray false gives q.
         */
        public String buildKey() {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i  < names.size(); ++i) {
                if (i == 0) {
                    b.append(names.get(i));
                } else {
                    b.append('[').append(names.get(i)).append(']');
                }
            }
            if (isArray) {
                b.append('[').append(']');
            }
            return b.toString();
        }

        public String encodedValue() {
            try {
                // A null value encodes to an empty string, giving key= in the query string.
                return encode(value);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            return buildKey() + "=" + encodedValue();
        }

        private String encode(String value) throws UnsupportedEncodingException {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        }

    }

    public static class ParamNode {

        private final String name;
        private final List<String> values = new ArrayList<String>();
        private final Map<String, ParamNode> children =
                new TreeMap<String, QueryParams.ParamNode>();

        public ParamNode(String name) {
            this.name = name;
        }

        /**
         * Deep copy: the values and every child node are duplicated, so the copy and the source
         * share no lists or maps.
         */
        public ParamNode(ParamNode src) {
            this(src.name);
            values.addAll(src.values);
            for (Map.Entry<String, ParamNode> e : src.children.entrySet()) {
                children.put(e.getKey(), new ParamNode(e.getValue()));
            }
        }

        public ParamNode addValue(String value) {
            values.add(value);
            return this;
        }

        public ParamNode addValue(Object value) {
            if (value != null) {
                addValue(String.valueOf(value));
            }
            return this;
        }

        public ParamNode getOrCreateChild(String childName) {
            ParamNode node = children.get(childName);
            if (node == null) {
                node = new ParamNode(childName);
                children.put(childName, node);
            }
            return node;
        }

        /**
         * Appends the other node's values and merges children recursively by name; the other
         * node's own name is ignored.
         */
        public ParamNode merge(ParamNode other) {
            values.addAll(other.values);
            for (Map.Entry<String, ParamNode> e : other.children.entrySet()) {
                getOrCreateChild(e.getKey()).merge(e.getValue());
            }
            return this;
        }

        /**
         * Plain strings become single-value children and nodes are merged into same-named
         * children, so existing children are extended rather than replaced.
         */
        public void addParams(QueryParams value) {
            for (Map.Entry<String, Object> e : value.entries.entrySet()) {
                if (e.getValue() instanceof String) {
                    getOrCreateChild(e.getKey()).addValue((String) e.getValue());
                }
                else { // ParamNode
                    getOrCreateChild(e.getKey()).merge((ParamNode) e.getValue());
                }
            }
        }

        /**
         * Each level adds its own name to the path list. The node's values share that list, and
         * every child gets its own copy, so siblings never see each other's names. Example: node
         * user with child name holding Ann yields names [user, name] and value Ann, rendered
         * user[name][]=Ann.
         */
        private List<QueryParam> collectParams(@Nullable List<String> names) {
            final List<QueryParam> result = new ArrayList<QueryParam>();
            if (names == null) {
                names = new ArrayList<String>(3);
            }
            names.add(name);

            for (String value : values) {
                result.add(new QueryParam(names, value, true));
            }
            for (Map.Entry<String, ParamNode> e : children.entrySet()) {
                List<String> childNames = new ArrayList<String>(names);
                result.addAll(e.getValue().collectParams(childNames));
            }
            return result;
        }

    }

}
