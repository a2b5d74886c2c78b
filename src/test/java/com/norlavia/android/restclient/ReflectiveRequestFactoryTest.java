/*
 * Checks how ReflectiveRequestFactory turns an annotated object into RequestData. The class
 * annotation gives the HTTP method and url. Field annotations send values to the path, the query
 * or the form body, under a name from ParamName, SerializedName or the field itself. The nested
 * static classes are request sources, each built for one rule. The url and method helpers run the
 * factory with a DefaultRequestBuilder and return the parsed url or "METHOD url".
 */
package com.norlavia.android.restclient;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ReflectiveRequestFactoryTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own factory.
     */
    private final ReflectiveRequestFactory factory = new ReflectiveRequestFactory();

    @POST("/users/{id}/cars")
    static class AddCar implements BaseUrlProvider {
        @Path final Integer id = 7;
        @Query("q") final String search = "газ";
        /**
         * SerializedName sets the query name car_number in place of the field name.
         */
        @Query @SerializedName("car_number") final String number = "А123ВС82";
        /**
         * ParamName sets the form name model_name.
         */
        @FormField @ParamName("model_name") final String model = "Лада";
        /**
         * A list becomes one ids[] entry per element.
         */
        @FormField final List<Integer> ids = Arrays.asList(1, 2);
        /**
         * transient keeps it out of the body even though it is annotated.
         */
        @FormField final transient String secret = "s";
        @FormField final String color = null;
        @Nested final Paging paging = new Paging();
        /**
         * The QueryMap's entries join the query as lang=ru.
         */
        @QueryMap final QueryParams extra = new QueryParams().put("lang", "ru");
        /**
         * Owner's field name goes into the body though it carries no annotation.
         */
        @FormMap final Owner owner = new Owner();

        @Override
        public String getBaseUrl() {
            return "https://api.example";
        }
    }

    static class Paging {
        @Query final Integer page = 2;
    }

    static class Owner {
        final String name = "Иван";
    }

    /**
     * Inherits every AddCar field and getBaseUrl, but its absolute url keeps other.example.
     */
    @GET("https://other.example/a")
    static class Get extends AddCar {
    }

    /**
     * Put and Delete give no base url, so their relative urls stay as written.
     */
    @PUT("/b")
    static class Put {
    }

    @DELETE("/c")
    static class Delete {
    }

    /**
     * No method annotation, so there is no url.
     */
    static class NoUrl {
    }

    @GET("https://api.example/search")
    static class Tags {
        /**
         * Both fields share the name tag and are sent as tag[]=a and tag[]=b.
         */
        @ListParam("tag") final String first = "a";
        @ListParam("tag") final String second = "b";
    }

    @GET("https://api.example/search")
    static class Ids {
        @Query final int[] ids = {1, 2};
    }

    @GET("https://api.example/search")
    static class Filter {
        @Query final Map<String, String> filter = new LinkedHashMap<>();

        Filter() {
            filter.put("city", "Керчь");
            // The null value is dropped from the query, so only filter[city][] remains.
            filter.put("port", null);
        }
    }

    @GET("https://api.example/search")
    static class NoPaging {
        @Query final String q = "паром";
        @Nested final Paging paging = null;
    }

    @POST("/search")
    static class NoExtras {
        @QueryMap final Owner extra = null;
        @FormMap final Owner owner = null;
    }

    /** Path, query and form body each take their annotated fields under the resolved names;
     * transient and null fields add nothing; a relative url gets the source's base url. */
    @Test
    public void mapsFieldAnnotations() throws Exception {
        final RequestData request = factory.createRequest(new AddCar(), new DefaultRequestBuilder());
        final Uri url = Uri.parse(request.url());
        assertEquals("POST", request.method());
        assertEquals("https://api.example/users/7/cars", url.buildUpon().clearQuery().toString());
        // The expected order is by name, not the declaration order, in which q comes first.
        assertEquals(Arrays.asList("car_number", "lang", "page", "q"), Arrays.asList(url.getQueryParameterNames().toArray()));
        assertEquals("А123ВС82", url.getQueryParameter("car_number"));
        assertEquals("ru", url.getQueryParameter("lang"));
        assertEquals("2", url.getQueryParameter("page"));
        assertEquals("газ", url.getQueryParameter("q"));
        // Form values are encoded with URLEncoder in UTF-8; the null color and the transient
        // secret are absent.
        assertEquals("ids[]=1&ids[]=2&model_name=" + URLEncoder.encode("Лада", "UTF-8")
                + "&name=" + URLEncoder.encode("Иван", "UTF-8"), request.body());
    }

    /** The class annotation picks the method; an absolute url keeps its host; a class without
     * one is refused, even by a factory that built requests before. */
    @Test
    public void mapsMethodsAndRefusesClassWithoutUrl() {
        final RequestData get = factory.createRequest(new Get(), new DefaultRequestBuilder());
        assertEquals("GET", get.method());
        assertEquals("https://other.example/a", Uri.parse(get.url()).buildUpon().clearQuery().toString());
        assertEquals("PUT /b", method(new Put()));
        assertEquals("DELETE /c", method(new Delete()));
        try {
            // This comes after three successful requests on the same factory, so earlier use must
            // not make it accept a class without a url.
            factory.createRequest(new NoUrl(), new DefaultRequestBuilder());
            fail("a class without a url annotation must be refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    /** List params reach the request, one query value each. */
    @Test
    public void listParamsJoinQuery() {
        assertEquals(Arrays.asList("a", "b"), url(new Tags()).getQueryParameters("tag[]"));
    }

    /** An array of primitives gives one value per element, as an object array does. */
    @Test
    public void primitiveArrayGivesEachValue() {
        assertEquals(Arrays.asList("1", "2"), url(new Ids()).getQueryParameters("ids[]"));
    }

    /** A map's null value is skipped, as other converters skip nulls. */
    @Test
    public void mapSkipsNullValue() {
        assertEquals(Arrays.asList("filter[city][]"), Arrays.asList(url(new Filter()).getQueryParameterNames().toArray()));
    }

    /** A null nested object adds nothing; the other fields still go. */
    @Test
    public void nullNestedObjectAddsNothing() {
        assertEquals(Arrays.asList("q"), Arrays.asList(url(new NoPaging()).getQueryParameterNames().toArray()));
    }

    /** Null query and body objects add nothing. */
    @Test
    public void nullQueryAndBodyObjectsAddNothing() {
        final RequestData request = factory.createRequest(new NoExtras(), new DefaultRequestBuilder());
        // No base url and no query fields, so the url is the path alone; the body is empty rather
        // than null.
        assertEquals("/search", request.url());
        assertEquals("", request.body());
    }

    private Uri url(Object source) {
        return Uri.parse(factory.createRequest(source, new DefaultRequestBuilder()).url());
    }

    private String method(Object source) {
        final RequestData request = factory.createRequest(source, new DefaultRequestBuilder());
        return request.method() + " " + request.url();
    }
}
