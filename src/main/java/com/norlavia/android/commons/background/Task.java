/*
 * One unit of background work; anything thrown from run becomes an error event.
 */
package com.norlavia.android.commons.background;

public interface Task<A, V> {

    V run(A argument) throws Exception;
}
