/*
 * Retrofit interface for the gas station list; its relative path and fixed query are resolved
 * against the Retrofit base URL.
 */
package ru.mibevia.parom.interact.client;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.mibevia.parom.interact.client.entity.StationData;
import ru.mibevia.parom.interact.client.entity.VlResponse;

public interface GasEndpoint {

    @GET("/transport/api/gas/stations?partner_id=crimea")
    Call<VlResponse<StationData>> fetchStations();
}
