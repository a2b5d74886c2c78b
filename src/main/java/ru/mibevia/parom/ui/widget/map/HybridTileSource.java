/*
 * Tile layer that prefers a local map file and falls back to the online source. It copies zoom
 * limits, area and centre from the online source so both share one extent. The file is checked on
 * every tile request, so a map file that appears later is picked up without recreating the layer.
 */
package ru.mibevia.parom.ui.widget.map;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;

import java.io.File;

import ru.mibevia.parom.manager.SettingsManager;

public class HybridTileSource extends TileLayer {

    private final TileLayer webSource;
    /**
     * Created lazily once the file exists, so it stays null while no local map is present.
     */
    private TileLayer fileSource;

    public HybridTileSource() {
        super("1", "http://maps.example");
        mMaximumZoomLevel = VlCrimeaOnlineTileSource.MAX_ZOOM;
        mMinimumZoomLevel = VlCrimeaOnlineTileSource.MIN_ZOOM;
        mBoundingBox = VlCrimeaOnlineTileSource.AREA;
        mCenter = VlCrimeaOnlineTileSource.CENTER;
        File file = SettingsManager.getInstance().getLocalMapFile();
        webSource = new VlCrimeaOnlineTileSource();
        // Key "1" stands for web tiles and "2" for file tiles, and it is set to match the source
        // in use.
        mCacheKey = "1";
        if (file.exists()) {
            fileSource = new FileTileSource(file);
            mCacheKey = "2";
        }
    }

    @Override
    public Drawable getDrawableFromTile(MapTileDownloader pMapTileProviderBasic, MapTile pTile, boolean pScaleUpIfNeeded) {
        Drawable result = null;
        File file = SettingsManager.getInstance().getLocalMapFile();
        if (file.exists()) {
            if (fileSource == null) {
                fileSource = new FileTileSource(file);
            }
            mCacheKey = "2";
            result = fileSource.getDrawableFromTile(pMapTileProviderBasic, pTile, pScaleUpIfNeeded);
        }
        if (result == null) {
            mCacheKey = "1";
            result = webSource.getDrawableFromTile(pMapTileProviderBasic, pTile, pScaleUpIfNeeded);
        }
        return result;
    }

    @Override
    public void detach() {
        // Both sources are detached along with this layer; the file source only if it was ever
        // created.
        super.detach();

        webSource.detach();
        if (fileSource != null) {
            fileSource.detach();
        }
    }
}
