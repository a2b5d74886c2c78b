package com.norlavia.android.commons.loader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.MainThread;

import com.norlavia.android.commons.ApplicationHolder;

/**
 * класс для выполнения запросов асинхронным образом
 * код нашего запроса будет исполняться в сервисе {@link RequestService}
 * Это класс необходим для взаимодействия с {@link RequestStore}.
 * Запрос идентифицируется уникальным ключом, который по умолчанию определяется
 * классом сервиса {@link #keyOf(Class)} <br/>
 * Пример:<br/>
 * <pre>
 * {@code
 *  new ServiceRequest.Builder()
 *        .setServiceClass(SampleService.class)
 *        .putParam("param", "true")
 *       .build()
 *        .start();
 *  }
 * </pre>
 * либо короткий вариант:
 * <pre>
 * {@code
 *  new ServiceRequest.Builder()
 *                    .setServiceClass(SampleService.class)
 *                    .putParam("param", "true")
 *                    .buildAndStart();
 * }
 * </pre>
 */
public class ServiceRequest {

    private final Context context;
    private final Bundle params;
    private final String requestKey;

    private final Class<? extends RequestService> serviceClass;

    private ServiceRequest(Builder builder) {
        context = builder.context;
        params = builder.params;
        serviceClass = builder.serviceClass;
        // Without an explicit key the service class decides it, so all requests to one service
        // share one key and one state.
        requestKey = builder.requestKey == null
                ? keyOf(serviceClass)
                : builder.requestKey;
    }

    /**
     * возвращает уникальный ключ для {@link RequestService} класса
     */
    public static String keyOf(Class<? extends RequestService> serviceClass) {
        // Class.toString gives "class " plus the binary name, e.g. "class
        // com.example.SampleService"; loadByClass and start rely on computing the same string.
        return serviceClass.toString();
    }

    /**
     * подписаться на события загрузки
     * прогресс, ошибка и успешное завершение
     */
    @MainThread
    public static void loadByClass(Class<? extends RequestService> serviceClass, RequestCallbacks.ResultCallback callback) {
        String key = keyOf(serviceClass);
        load(key, callback);
    }

    @MainThread
    public static void load(String requestKey, RequestCallbacks.ResultCallback callback) {
        // addListener replays a stored error or value itself; loading is not stored for replay, so
        // it is reported here instead.
        RequestStore.getInstance().addListener(requestKey, callback);
        // Reported even when the callback was already registered, which addListener ignores.
        if (RequestStore.getInstance().getState(requestKey) == RequestStore.STATE_LOADING) {
            callback.onLoading(requestKey);
        }
    }

    /**
     * отписаться от событий загрузки
     * прогресс, ошибка и успешное завершение
     */
    @MainThread
    public static void unloadByClass(Class<? extends RequestService> serviceClass, RequestCallbacks.ResultCallback callback) {
        String key = keyOf(serviceClass);
        unload(key, callback);
    }

    @MainThread
    public static void unload(String requestKey, RequestCallbacks.ResultCallback callback) {
        // Removing the last listener drops the key's list; a stored result stays until someone
        // subscribes.
        RequestStore.getInstance().removeListener(requestKey, callback);
    }

    /**
     * выполнить запрос
     * равносильно вызову {@link Context#startService(Intent)}
     */
    public void start() {
        // A start for a key already loading is ignored along with its params; the state turns
        // LOADING only once the service calls loading() and the main thread runs that post, so
        // starts before then go through.
        if (RequestStore.getInstance().getState(requestKey) == RequestStore.STATE_LOADING) {
            return;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(RequestService.EXTRA_REQUEST_KEY, requestKey);
        intent.putExtra(RequestService.EXTRA_PARAMS, params);
        // IntentService queues intents and handles them one at a time on its worker thread.
        context.startService(intent);
    }

    public static class Builder {
        private final Context context;

        private String requestKey;

        private Bundle params;
        private Class<? extends RequestService> serviceClass;

        public Builder() {
            // ApplicationHolder must be set before any Builder is made; the request holds the
            // Application as its context.
            context = ApplicationHolder.requireApplication();
            params = new Bundle();
        }

        public Builder setServiceClass(Class<? extends RequestService> serviceClass) {
            this.serviceClass = serviceClass;
            return this;
        }

        /**
         * добавить параметр в запрос (уйдут в {@link RequestService} в виде {@link Bundle})
         */
        public Builder putParam(String key, String value) {
            params.putString(key, value);
            return this;
        }

        /**
         * setServiceClass must be called first when no key is set, since keyOf reads the class.
         */
        public ServiceRequest build() {
            return new ServiceRequest(this);
        }

        public ServiceRequest buildAndStart() {
            ServiceRequest request = new ServiceRequest(this);
            request.start();
            return request;
        }

    }

}
