/*
 * Main-thread registry that tracks a state, the latest value or error, and a list of listeners for
 * each request key. succeed and fail store a result and push it to the current listeners.
 * addListener replays a stored result to a listener that subscribes later. markLoading sets the
 * loading state, which stays until succeed or fail replaces it.
 */
package com.norlavia.android.commons.loader;

import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * состояние отдельного запроса
 * будет считаться завершенным когда в хранилище появится ошибка или значение,
 * тогда {@link #values}/{@link #errors} удалится
 * <br>
 * если отписались все подписчики - то в этом случае пришедшие данные для ключа не будут автоматически
 * очищены из {@link #values}/{@link #errors}
 */
@MainThread
class RequestStore {
    static final int STATE_DEFAULT = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_ERROR = 2;
    static final int STATE_RECEIVED = 3;

    private final static RequestStore instance = new RequestStore();
    private Map<String, Object> values;
    private Map<String, List<RequestCallbacks.ResultCallback>> listeners;
    /**
     * A missing key means STATE_DEFAULT, as getState shows.
     */
    private Map<String, Integer> states;
    private Map<String, Object> errors;

    RequestStore() {
        values = new HashMap<>();
        listeners = new HashMap<>();
        states = new HashMap<>();
        errors = new HashMap<>();
    }

    static RequestStore getInstance() {
        return instance;
    }

    <T> T getValue(String key) {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the caller uses the result.
        return (T) values.get(key);
    }

    Object getError(String key) {
        return errors.get(key);
    }

    int getState(String key) {
        Integer state = states.get(key);
        if (state == null) {
            state = STATE_DEFAULT;
        }
        return state;
    }

    void addListener(String key, RequestCallbacks.ResultCallback callback) {
        List<RequestCallbacks.ResultCallback> listeners = getListeners(key);
        // Adding a callback that is already registered does nothing and replays nothing.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
            // Only finished results are replayed here; loading is not. A stored result exists only
            // if no listener was present when it arrived, so in practice the replay reaches just
            // the new listener.
            switch (getState(key)) {
                case STATE_ERROR: {
                    notifyError(key);
                    break;
                }
                case STATE_RECEIVED: {
                    notifySuccess(key);
                    break;
                }
            }
        }
    }

    void removeListener(String key, RequestCallbacks.ResultCallback callback) {
        List<RequestCallbacks.ResultCallback> listeners = getListeners(key);
        listeners.remove(callback);
        // The empty list is dropped from the map; getListeners will create a fresh one on the next
        // lookup.
        if (listeners.size() == 0) {
            this.listeners.remove(key);
        }
    }

    /**
     * The value is stored before notifying, because notifySuccess reads it back through getValue.
     */
    void succeed(String key, Object value) {
        states.put(key, STATE_RECEIVED);
        values.put(key, value);
        notifySuccess(key);
    }

    private void notifySuccess(String key) {
        List<RequestCallbacks.ResultCallback> listeners = getListeners(key);
        for (RequestCallbacks.ResultCallback item : listeners) {
            item.onSuccess(key, getValue(key));
        }
        // Clearing happens only if someone was notified. For example, succeed("k", v) with no
        // listeners keeps state RECEIVED and v. A later addListener("k", cb) then calls
        // cb.onSuccess("k", v) and removes both, leaving the state at DEFAULT.
        if (listeners.size() > 0) {
            values.remove(key);
            states.remove(key);
        }
    }

    void markLoading(String key) {
        // Values or errors stored earlier for the key are left as they are; only the state and the
        // listeners change.
        states.put(key, STATE_LOADING);
        List<RequestCallbacks.ResultCallback> listeners = getListeners(key);
        for (RequestCallbacks.ResultCallback item : listeners) {
            item.onLoading(key);
        }
    }

    void fail(String key, Object error) {
        // The error is stored before notifying, because notifyError reads it back through
        // getError.
        errors.put(key, error);
        states.put(key, STATE_ERROR);
        notifyError(key);
    }

    private void notifyError(String key) {
        List<RequestCallbacks.ResultCallback> listeners = getListeners(key);
        for (RequestCallbacks.ResultCallback item : listeners) {
            item.onError(key, getError(key));
        }
        if (listeners.size() > 0) {
            errors.remove(key);
            states.remove(key);
        }
    }

    /**
     * On a miss, an empty list is created and stored. Callers can add to the returned list
     * directly, and even plain notifications leave an entry for the key.
     */
    private List<RequestCallbacks.ResultCallback> getListeners(String key) {
        List<RequestCallbacks.ResultCallback> result = listeners.get(key);
        if (result == null) {
            result = new ArrayList<>();
            listeners.put(key, result);
        }
        return result;
    }
}
