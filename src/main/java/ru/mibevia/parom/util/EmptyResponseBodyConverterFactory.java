/*
 * Retrofit converter factory that turns an empty response body into null instead of passing it to
 * the next converter in the chain. Request bodies go to the next factory unchanged. It has to be
 * registered before the factory that does the real parsing, because nextResponseBodyConverter only
 * finds factories added after this one.
 */
package ru.mibevia.parom.util;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class EmptyResponseBodyConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                  Retrofit retrofit) {
        Converter<ResponseBody, ?> nextResponseBodyConverter =
                retrofit.nextResponseBodyConverter(this, type, annotations);
        return new EmptyConverter<>(nextResponseBodyConverter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                 Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return retrofit.nextRequestBodyConverter(this, type, parameterAnnotations, methodAnnotations);
    }

    static class EmptyConverter<T> implements Converter<ResponseBody, T> {
        private final Converter<ResponseBody, T> next;

        EmptyConverter(Converter<ResponseBody, T> next) {
            this.next = next;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            // bytes() reads and consumes the whole body. A new ResponseBody with the same content
            // type is therefore built for the delegate.
            byte[] body = value.bytes();
            return body.length == 0 ? null : next.convert(ResponseBody.create(value.contentType(), body));
        }
    }
}
