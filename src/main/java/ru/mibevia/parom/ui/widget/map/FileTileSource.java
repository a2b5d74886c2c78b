/*
 * Serves map tiles from a local MBTiles file. The constructor opens the archive and copies its
 * zoom range, name, description, attribution, bounds and centre into the layer. Tiles are read as
 * streams and stored through the downloader's cache until detach closes the archive.
 */
package ru.mibevia.parom.ui.widget.map;

import com.mapbox.mapboxsdk.constants.MapboxConstants;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MBTilesFileArchive;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import com.mapbox.mapboxsdk.views.util.constants.MapViewConstants;

import java.io.File;
import java.io.InputStream;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class FileTileSource extends TileLayer implements MapboxConstants, MapViewConstants {

    private static final String TAG = "MBTilesLayer";

    MBTilesFileArchive mbTilesFileArchive;

    public FileTileSource(File mbtiles) {
        super(mbtiles.getName(), mbtiles.getAbsolutePath());

        // The archive's own metadata below replaces the name and path given to the superclass.
        mbTilesFileArchive = MBTilesFileArchive.getDatabaseFileArchive(mbtiles);

        mMaximumZoomLevel = mbTilesFileArchive.getMaxZoomLevel();
        mMinimumZoomLevel = mbTilesFileArchive.getMinZoomLevel();
        mName = mbTilesFileArchive.getName();
        mDescription = mbTilesFileArchive.getDescription();
        mAttribution = mbTilesFileArchive.getAttribution();
        mBoundingBox = mbTilesFileArchive.getBounds();
        mCenter = mbTilesFileArchive.getCenter();
    }

    @Override
    public void detach() {
        if (mbTilesFileArchive != null) {
            mbTilesFileArchive.close();
            mbTilesFileArchive = null;
        }
    }

    @Override
    public CacheableBitmapDrawable getDrawableFromTile(MapTileDownloader pMapTileProviderBasic, MapTile pTile, boolean pScaleUpIfNeeded) {
        CacheableBitmapDrawable result = null;
        if (mbTilesFileArchive != null) {
            InputStream is = mbTilesFileArchive.getInputStream(this, pTile);
            if (is != null) {
                result = pMapTileProviderBasic.getCache().putTileStream(pTile, is, null);
            }
        }
        return result;
    }
}
