/*
 * Base IntentService for a request whose outcome is published through the shared RequestStore
 * under a string key. onHandleIntent reads the key from the intent extras and passes the params
 * bundle to handle. The subclass then reports progress by calling loading, success or error. Each
 * of these captures the current key and posts the store update to the main thread, the thread
 * RequestStore is marked for.
 */
package com.norlavia.android.commons.loader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norlavia.android.commons.error.ExceptionHandler;

/**
 * данный класс используется для выполнения асинхронных запросов
 */
public abstract class RequestService extends IntentService {
    public static final String EXTRA_REQUEST_KEY = "request_key";
    public static final String EXTRA_PARAMS = "params";
    private Handler mHandler;
    /**
     * Overwritten for each intent handled. The status methods read it when they are called, so
     * they should be called while handle is running for that intent.
     */
    private String mRequestKey;

    public RequestService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so the status methods work only after the service has been created.
        mHandler = new Handler(getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped without reporting anything.
        if (intent != null) {
            mRequestKey = intent.getStringExtra(EXTRA_REQUEST_KEY);
            // With no key, the failure is still reported, but it is posted under a null key.
            // Listeners registered for real keys are not notified.
            if (mRequestKey == null) {
                Exception e = new Exception("request key was null");
                onException(e);
                error(e);
            } else {
                handle(intent.getBundleExtra(EXTRA_PARAMS));
            }
        }
    }

    /**
     * вызывается при неопределенном исключении
     */
    protected void onException(Exception e) {
        ExceptionHandler.hook(e);
    }

    /**
     * основной код запроса выполняется здесь
     */
    protected abstract void handle(Bundle params);

    public void loading() {
        // The key is copied into a final local before posting, so the update uses the key current
        // at call time, not whatever key is set when the runnable runs.
        final String key = mRequestKey;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStore.getInstance().markLoading(key);
            }
        });
    }

    /**
     * Reports failure with a null error result.
     */
    public void error() {
        final String key = mRequestKey;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStore.getInstance().fail(key, null);
            }
        });
    }

    public void error(final Object result) {
        final String key = mRequestKey;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStore.getInstance().fail(key, result);
            }
        });
    }

    /**
     * Reports success with a null value.
     */
    public void success() {
        final String key = mRequestKey;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStore.getInstance().succeed(key, null);
            }
        });
    }

    public void success(final Object result) {
        final String key = mRequestKey;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestStore.getInstance().succeed(key, result);
            }
        });
    }

}
