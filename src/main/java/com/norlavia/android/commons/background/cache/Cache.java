/*
 * Per-tag callback registry; getCallback returns a single callback that forwards events to all
 * those registered for the tag.
 */
package com.norlavia.android.commons.background.cache;

public interface Cache {

    <A, V> void addCallback(Object tag, Callback<A, V> callback);

    <A, V> void removeCallback(Object tag, Callback<A, V> callback);

    <A, V> Callback<A, V> getCallback(Object tag);
}
