/*
 * Defines a web tile layer with fixed zoom limits, a bounding box, a centre and a URL template.
 * For each tile, parseUrlForTile fills {z}, {x} and {y}; y first goes through yToTilesRow, so the
 * tile server receives rows counted from the bottom. The limits are public constants so other map
 * code can use the same values.
 */
package ru.mibevia.parom.ui.widget.map;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.tilesource.WebSourceTileLayer;

public class VlCrimeaOnlineTileSource extends WebSourceTileLayer {

    public static final float MAX_ZOOM = 18.9f;
    public static final int MIN_ZOOM = 8;
    public static final int DEFAULT_ZOOM = 12;
    /**
     * The arguments follow the library's north, east, south, west order: latitudes 46.088 and
     * 44.1468, longitudes 39.5593 and 31.4873.
     */
    public static final BoundingBox AREA = new BoundingBox(46.088,   39.5593,   44.1468,    31.4873);
    public static final LatLng CENTER = new LatLng(45.3532,  36.6516);
    private static final String TILE_URL = "http://wms.map.example/tiles/crimea/{z}/{x}/{y}.png";

    public VlCrimeaOnlineTileSource() {
        super("1", TILE_URL);
        this.mMaximumZoomLevel = MAX_ZOOM;
        this.mMinimumZoomLevel = MIN_ZOOM;
        mBoundingBox = AREA;
        mCenter = CENTER;
    }

    // Converts a tile row to the flipped (TMS) numbering used by the tile server
    public static long yToTilesRow(final long y, final byte aZoomLevel) {
        // Example: at zoom 3 there are 8 rows, so y 2 becomes 8 - 2 - 1 = 5. The shift is done on
        // an int.
        return (1 << aZoomLevel) - y - 1L;
    }

    @Override
    protected String parseUrlForTile(final String url, final MapTile aMapTile, final boolean hdpi) {
        return url
                .replace("{z}", String.valueOf(aMapTile.getZ()))
                .replace("{x}", String.valueOf(aMapTile.getX()))
                .replace("{y}", String.valueOf(yToTilesRow(aMapTile.getY(), (byte)aMapTile.getZ())));
    }
}
