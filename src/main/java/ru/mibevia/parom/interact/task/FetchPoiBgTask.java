/*
 * Merges two sources into one Poi array. Map points of interest come first: their server type ids
 * are remapped to Pin type ids and some are filtered out. Gas stations follow, converted into Poi
 * with the gas type id. Both calls run synchronously in sequence. A gas failure of any kind is
 * only logged and the map points are still returned, while an IOException from the points call
 * becomes a SilentException.
 */
package ru.mibevia.parom.interact.task;

import android.util.Log;

import com.norlavia.android.commons.error.SilentException;
import com.norlavia.android.commons.loader.BackgroundExecutor;
import com.norlavia.android.commons.loader.BackgroundTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.interact.client.GasEndpoint;
import ru.mibevia.parom.interact.client.MapEndpoint;
import ru.mibevia.parom.interact.client.entity.Station;
import ru.mibevia.parom.interact.client.entity.StationData;
import ru.mibevia.parom.interact.client.entity.VlResponse;

/**
 * Fetches Poi and gas stations from Vl server.
 */
public class FetchPoiBgTask extends BackgroundTask<Void, Poi[]> {

    private final MapEndpoint mapEndpoint;
    private final GasEndpoint gasEndpoint;

    public FetchPoiBgTask(BackgroundExecutor exec,
                          MapEndpoint mapEndpoint,
                          GasEndpoint gasEndpoint) {
        super(exec);
        this.mapEndpoint = mapEndpoint;
        this.gasEndpoint = gasEndpoint;
    }

    @Override
    protected Poi[] execute(Void input) throws Exception {
        Call<Poi[]> poi = mapEndpoint.poi();
        Call<VlResponse<StationData>> stations = gasEndpoint.fetchStations();
        List<Poi> poiList = new ArrayList<>();
        try {
            Poi[] mapPoi = poi.execute().body();

            Station[] gasStations = null;
            // Any exception here, including a null body or null data, leaves gasStations null, so
            // the station block is skipped.
            try {
                VlResponse<StationData> stationData = stations.execute().body();
                gasStations = stationData.data.stations;
            } catch (Exception gasExc) {
                Log.d("GAS_TAG", "Ex", gasExc);
            }

            for (Poi item : mapPoi) {
                // Unlisted server ids fall through to OTHER_TYPE_ID; 123 and 124 both become
                // PORT_TYPE_ID.
                switch (item.typeId) {
                    case 131:
                        item.typeId = Pin.ATTRACTIONS_TYPE_ID;
                        break;
                    case 122:
                        item.typeId = Pin.COLLECTOR_TYPE_ID;
                        break;
                    case 132:
                        item.typeId = Pin.INFO_TYPE_ID;
                        break;
                    case 123:
                    case 124:
                        item.typeId = Pin.PORT_TYPE_ID;
                        break;
                    default:
                        item.typeId = Pin.OTHER_TYPE_ID;
                        break;
                }
                // The exclusion checks the type field, not typeId, so the remapping above does not
                // change which items are dropped: an item with type 120 or 121 is left out.
                if (item.type != 121 && item.type != 120) {
                    poiList.add(item);
                }
            }

            if (gasStations != null) {
                Poi poiItem;
                for (Station item : gasStations) {
                    // Each station becomes a fresh Poi with stationId as id, title as label and
                    // address as content; stations keep server order after the map points.
                    poiItem = new Poi();
                    poiItem.id = item.stationId;
                    poiItem.label = item.title;
                    poiItem.content = item.address;
                    poiItem.lat = item.lat;
                    poiItem.lng = item.lon;
                    poiItem.typeId = Pin.GAS_TYPE_ID;
                    poiList.add(poiItem);
                }
            }
        } catch (IOException e) {
            throw new SilentException(e);
        }

        return poiList.toArray(new Poi[poiList.size()]);
    }
}
