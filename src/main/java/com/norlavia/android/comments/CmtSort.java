package com.norlavia.android.comments;

/**
 * Sort of a list request: a field and an order, 0 for descending (newest first), any other value
 * for ascending.
 */
public class CmtSort {
    final String field;
    int order;

    private CmtSort(String field) {
        this.field = field;
    }

    public static CmtSort field(String field) {
        return new CmtSort(field);
    }

    public CmtSort order(int order) {
        this.order = order;
        return this;
    }
}
