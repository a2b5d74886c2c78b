/*
 * Retrofit interface for map data. Ferries, points of interest and devices are GET requests on
 * fixed relative paths. send posts one form field named "json" to a full URL given on each call,
 * and that URL replaces the base URL.
 */
package ru.mibevia.parom.interact.client;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.entity.User;
import ru.mibevia.parom.interact.client.entity.VlFerryResponse;

public interface MapEndpoint {

    @GET("/crimea/ferries")
    Call<VlFerryResponse> ferries();

    @GET("/crimea/poi")
    Call<Poi[]> poi();

    @GET("/crimea/devices")
    Call<User[]> devices();

    // HTTP POST
    @POST
    @FormUrlEncoded
    Call<String> send(@Url String url, @Field("json") String json);
}
