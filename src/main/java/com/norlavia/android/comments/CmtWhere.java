package com.norlavia.android.comments;

import java.util.Map;
import java.util.TreeMap;

/**
 * Equality filter of a list request. The fields are kept sorted by name, so equal filters build
 * equal strings.
 */
public class CmtWhere<T> {
    private final Map<String, String> fields = new TreeMap<>();

    public Field field(String name) {
        return new Field(name);
    }

    /**
     * The filter as a JSON object of field to value, e.g. {"regionId":"25"}.
     */
    public String build() {
        return Cmt.getGson().toJson(fields);
    }

    public class Field {
        private final String name;

        private Field(String name) {
            this.name = name;
        }

        public CmtWhere<T> eq(String value) {
            fields.put(name, value);
            return CmtWhere.this;
        }
    }
}
