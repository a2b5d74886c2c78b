/*
 * Runs FetchPoiBgTask synchronously against the stub server with replaced poi.json and
 * gas_stations.json data. Each result is encoded as a string of id:typeId pairs so that a single
 * assertion covers both the order and the layer mapping. The finally block restores both seed
 * files for later tests.
 */
package ru.mibevia.parom.interact.task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mibevia.parom.App;
import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.entity.Poi;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FetchPoiBgTaskTest {

    /**
     * The server's POI types become the map's layers (anything unknown goes to "other"), server
     * types 120 and 121 are left out, the gas stations follow as layer 7, and every POI keeps its
     * client kind 1001; without stations the POIs still come.
     */
    @Test
    public void serverTypesBecomeLayersAndStationsJoinAsGas() throws Exception {
        final StubServer stub = AppRun.stub();
        final FetchPoiBgTask task = new FetchPoiBgTask(App.getInstance().getExecutor(),
                App.getInstance().getMapEndpoint(), App.getInstance().getGasEndpoint());
        try {
            // POIs 7 and 8 carry the server type 120 or 121, so they must be missing from the
            // result. 140 is the typeId expected to fall into the "other" layer, 8; 123 and 124
            // both map to layer 3.
            stub.data("poi.json", "[{\"id\":1,\"typeId\":131},{\"id\":2,\"typeId\":122},{\"id\":3,\"typeId\":132},"
                    + "{\"id\":4,\"typeId\":123},{\"id\":5,\"typeId\":124},{\"id\":6,\"typeId\":140},"
                    + "{\"id\":7,\"typeId\":131,\"type\":120},{\"id\":8,\"typeId\":122,\"type\":121}]");
            Poi[] poi = task.execute(null);
            // The seeded stations, ids 101 to 103, come after the six POIs, each on layer 7.
            assertEquals("1:6 2:4 3:5 4:3 5:3 6:8 101:7 102:7 103:7", layers(poi));
            for (Poi p : poi) {
                assertEquals(Poi.TYPE, p.type);
            }
            // Index 6 is the first station, because the six kept POIs fill indices 0 to 5.
            assertEquals("АЗС «Крым-Ойл»", poi[6].label);
            assertEquals(36.4578, poi[6].lng, 1e-9);

            // A response with no stations must leave the POI list intact rather than fail the
            // whole fetch.
            stub.data("gas_stations.json", "{}");
            poi = task.execute(null);
            assertEquals("1:6 2:4 3:5 4:3 5:3 6:8", layers(poi));
        } finally {
            stub.data("poi.json", AppRun.data("poi.json"));
            stub.data("gas_stations.json", AppRun.data("gas_stations.json"));
        }
    }

    /**
     * Joins the pairs with single spaces and adds no separator before the first pair.
     */
    private static String layers(Poi[] poi) {
        final StringBuilder sb = new StringBuilder();
        for (Poi p : poi) {
            sb.append(sb.length() > 0 ? " " : "").append(p.id).append(':').append(p.typeId);
        }
        return sb.toString();
    }
}
