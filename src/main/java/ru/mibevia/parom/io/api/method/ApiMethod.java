/*
 * A single remote call: execute returns a result of type T or throws SilentException.
 */
package ru.mibevia.parom.io.api.method;

import com.norlavia.android.commons.error.SilentException;

public interface ApiMethod<T> {
    T execute() throws SilentException;
}
