/*
 * Builds request data from an annotated model by reflection. A class-level GET, POST, PUT or
 * DELETE annotation gives the method and URL, and annotated fields of the class and its
 * superclasses fill query, form body, path and list parameters. Values go through
 * ConverterRegistry, so collections, arrays, maps and QueryParams expand into nested parameters.
 * The per-request parameters live in instance fields that createRequest resets and then fills, so
 * each call overwrites the previous call's. The result goes to the given RequestBuilder, whose
 * build produces the request data.
 */
package com.norlavia.android.restclient;

import android.text.TextUtils;

import com.norlavia.android.annotations.POST;
import com.norlavia.android.annotations.Path;
import com.norlavia.android.annotations.Nested;
import com.norlavia.android.annotations.ListParam;
import com.norlavia.android.annotations.Query;
import com.norlavia.android.annotations.QueryMap;
import com.norlavia.android.annotations.FormField;
import com.norlavia.android.annotations.ParamName;
import com.norlavia.android.annotations.FormMap;
import com.norlavia.android.annotations.DELETE;
import com.norlavia.android.annotations.GET;
import com.norlavia.android.annotations.PUT;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default reflective implementation of RequestFactory
 *
 */
public class ReflectiveRequestFactory implements RequestFactory {

    /**
     * Custom converters passed to the constructor are tried before the stock ones.
     */
    private final ConverterRegistry converters;

    // Fields for building params. Initialized while building.
    private QueryParams queryParams;
    private QueryParams bodyParams;
    private Map<String, String> pathParams;
    private Map<String, List<String>> listParams;
    private String method;
    private String url;

    public ReflectiveRequestFactory(ParamConverter... converters) {
        this.converters = new ConverterRegistry(Arrays.asList(converters));
    }

    @Override
    public RequestData createRequest(Object source, RequestBuilder builder) {
        Class<?> sourceClass = source.getClass();
        Annotation[] annotations = sourceClass.getDeclaredAnnotations();

        // detect url and method; the last request's url must not stand in for a missing one
        this.url = null;
        // If several of these annotations are present, the one met last in this loop sets both
        // method and URL.
        for (Annotation a : annotations) {
            if (a instanceof GET) {
                method = "GET";
                url  = ((GET) a).value();
            }
            else if (a instanceof POST) {
                method = "POST";
                url  = ((POST) a).value();
            }
            else if (a instanceof PUT) {
                method = "PUT";
                url  = ((PUT) a).value();
            }
            else if (a instanceof DELETE) {
                method = "DELETE";
                url  = ((DELETE) a).value();
            }
        }

        // Null and empty URLs both fail here, before any field is read.
        if (TextUtils.isEmpty(this.url)) {
            throw new IllegalArgumentException("Url is empty, specify it through the " +
                    "GET, POST, PUT or DELETE annotation");
        }

        // Fresh containers for each call keep parameters from an earlier request out of this one.
        queryParams = new QueryParams();
        bodyParams = new QueryParams();
        pathParams = new HashMap<String, String>();
        listParams = new HashMap<String, List<String>>();

        try {
            applyFieldAnnotations(source);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // The base URL is prefixed only when the annotation URL does not start with "http", which
        // also covers "https"; the two strings are concatenated as is, with no separator added
        // between them.
        if (source instanceof BaseUrlProvider && !this.url.startsWith("http")) {
            this.url = ((BaseUrlProvider) source).getBaseUrl() + this.url;
        }

        // List params have no builder setter of their own, so they join the query as arrays.
        for (Map.Entry<String, List<String>> entry : listParams.entrySet()) {
            for (String value : entry.getValue()) {
                // Example: two ListParam fields both named "tag" with values a and b yield
                // tag[]=a&tag[]=b; a plain query entry of the same name is replaced by this node.
                queryParams.getOrCreateNode(entry.getKey()).addValue(value);
            }
        }

        // Path params are handed over unexpanded; the builder substitutes them into the URL.
        builder.setUrl(this.url);
        builder.setMethod(this.method);
        builder.setQueryParams(queryParams);
        builder.setBodyParams(bodyParams);
        builder.setPathParams(pathParams);

        return builder.build();
    }

    /**
     * Every annotation on a field is handled, so a field marked both Query and FormField lands in
     * both query and body. Nested recurses into the field's value with the same containers, so its
     * fields join the top-level parameters under their own names.
     */
    protected void applyFieldAnnotations(Object source) throws IllegalAccessException {
        for (Field field : collectFields(source.getClass())) {
            // skip transient fields
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }

            // setAccessible lets private fields be read.
            field.setAccessible(true);

            for (Annotation fieldAnnotation: field.getDeclaredAnnotations()) {
                if (fieldAnnotation instanceof Query) {
                    String name = resolveParamName(((Query) fieldAnnotation).value(), field);

                    Object fieldValue = readField(field, source);
                    addParam(queryParams, name, fieldValue);
                }
                else if (fieldAnnotation instanceof FormField) {
                    String name = resolveParamName(((FormField) fieldAnnotation).value(), field);

                    Object fieldValue = readField(field, source);
                    addParam(bodyParams, name, fieldValue);
                }
                else if (fieldAnnotation instanceof ListParam) {
                    String name = resolveParamName(((ListParam) fieldAnnotation).value(), field);

                    Object fieldValue = readField(field, source);
                    // Null values are left out; each non-null value is stored by toString, and
                    // fields that resolve to the same name pile into one list.
                    if (fieldValue != null) {
                        List<String> arrayValues = listParams.get(name);
                        if (arrayValues == null) {
                            arrayValues = new ArrayList<String>();
                            listParams.put(name, arrayValues);
                        }
                        arrayValues.add(fieldValue.toString());
                    }
                }
                else if (fieldAnnotation instanceof Path) {
                    String name = resolveParamName(((Path) fieldAnnotation).value(), field);

                    Object fieldValue = readField(field, source);
                    // A null is kept in the map, and the builder then expands the placeholder to
                    // an empty string.
                    pathParams.put(name, fieldValue == null ? null : fieldValue.toString());
                }
                else if (fieldAnnotation instanceof Nested) {
                    Object fieldValue = readField(field, source);
                    if (fieldValue != null) {
                        applyFieldAnnotations(fieldValue);
                    }
                }
                else if (fieldAnnotation instanceof QueryMap) {
                    Object fieldValue = readField(field, source);
                    // A QueryParams value is copied entry by entry; any other object contributes
                    // all its non-transient fields, annotated or not, named through
                    // resolveParamName.
                    if (fieldValue instanceof QueryParams) {
                        queryParams.putAll((QueryParams) fieldValue);
                    } else if (fieldValue != null) {
                        addUnannotatedFields(queryParams, fieldValue);
                    }
                }
                else if (fieldAnnotation instanceof FormMap) {
                    Object fieldValue = readField(field, source);
                    if (fieldValue instanceof QueryParams) {
                        bodyParams.putAll((QueryParams) fieldValue);
                    } else if (fieldValue != null) {
                        addUnannotatedFields(bodyParams, fieldValue);
                    }
                }
            }
        }
    }

    /**
     * Name order: the annotation's own value, then ParamName, then SerializedName's value(), then the Java field
     * name. A null or empty value counts as unset.
     */
    protected String resolveParamName(String fieldName, Field field) {
        String fieldParamName = fieldName;

        if (TextUtils.isEmpty(fieldParamName)) {
            ParamName paramName = field.getAnnotation(ParamName.class);
            if (paramName != null) {
                fieldParamName = paramName.value();
            } else {
                com.google.gson.annotations.SerializedName serializedName = field.getAnnotation(com.google.gson.annotations.SerializedName.class);
                if (serializedName != null) {
                    fieldParamName = serializedName.value();
                } else {
                    fieldParamName = field.getName();
                }
            }
        }
        return fieldParamName;
    }

    /**
     * Walks every non-transient field of source and its superclasses; with no annotation value
     * passed, each is named by ParamName, SerializedName or the field name.
     */
    protected void addUnannotatedFields(QueryParams params, Object source) throws IllegalAccessException {
        for (Field field : collectFields(source.getClass())) {
            // skip transient fields
            if (Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            String name = resolveParamName(null, field);
            Object fieldValue = readField(field, source);
            addParam(params, name, fieldValue);
        }
    }

    /**
     * Null values add nothing; otherwise the converter is chosen by the value's runtime class, so
     * a List stored in a field declared as Object still expands as a collection.
     */
    protected void addParam(QueryParams params, String name, Object fieldValue) {
        if (fieldValue != null) {
            ParamConverter converter = converters.findConverter(fieldValue.getClass());
            converter.write(converters, params, name, fieldValue);
        }
    }

    protected Object readField(Field field, Object source) throws IllegalAccessException {
        return field.get(source);
    }

    /**
     * Fields of the class itself come first, then those of each superclass up to Object.
     */
    private List<Field> collectFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        do {
            fields.addAll(Arrays.asList(cls.getDeclaredFields()));
            cls = cls.getSuperclass();
        } while (cls != null);
        return fields;
    }

}
