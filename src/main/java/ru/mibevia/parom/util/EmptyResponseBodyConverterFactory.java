package ru.mibevia.parom.util;

import b.ac;
import b.ae;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class EmptyResponseBodyConverterFactory extends Converter.Factory {
    @Override
    public Converter<ae, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                  Retrofit retrofit) {
        Converter<ae, ?> nextResponseBodyConverter =
                retrofit.nextResponseBodyConverter(this, type, annotations);
        return new EmptyConverter<>(nextResponseBodyConverter);
    }

    @Override
    public Converter<?, ac> requestBodyConverter(Type type,
                                                 Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        Converter<?, ac> nextRequestBodyConverter =
                retrofit.nextRequestBodyConverter(this, type, parameterAnnotations, methodAnnotations);
        return nextRequestBodyConverter;
    }

    static class EmptyConverter<T> implements Converter<ae, T> {
        private final Converter<ae, T> next;

        EmptyConverter(Converter<ae, T> next) {
            this.next = next;
        }

        @Override
        public T convert(ae value) throws IOException {
            byte[] body = value.bytes();
            return body.length == 0 ? null : next.convert(ae.create(value.contentType(), body));
        }
    }
}
