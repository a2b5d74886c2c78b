package ru.mibevia.parom.ui.widget.map;

import com.mapbox.mapboxsdk.c.a_2;
import com.mapbox.mapboxsdk.h.b.b_2;
import com.mapbox.mapboxsdk.h.c.e;
import com.mapbox.mapboxsdk.views.util.constants.MapViewConstants;

import java.io.File;
import java.io.InputStream;

import uk.co.senab.a.c_2;

/**
 * Tile source backed by a local tiles file. The zoom range, name, description, attribution, bounds
 * and centre are read from the archive at construction.
 */
public class FileTileSource extends e implements a_2, MapViewConstants {

    private static final String TAG = "MBTilesLayer";

    b_2 mbTilesFileArchive;

    public FileTileSource(File mbtiles) {
        super(mbtiles.getName(), mbtiles.getAbsolutePath());

        mbTilesFileArchive = b_2.a(mbtiles);

        mMaximumZoomLevel = mbTilesFileArchive.b();
        mMinimumZoomLevel = mbTilesFileArchive.a();
        mName = mbTilesFileArchive.c();
        mDescription = mbTilesFileArchive.d();
        mAttribution = mbTilesFileArchive.e();
        mBoundingBox = mbTilesFileArchive.f();
        mCenter = mbTilesFileArchive.g();
    }

    /**
     * The archive is nulled after a single call on it, so repeat detaches do nothing and later
     * tile requests return null.
     */
    @Override
    public void detach() {
        if (mbTilesFileArchive != null) {
            mbTilesFileArchive.h();
            mbTilesFileArchive = null;
        }
    }

    /**
     * Returns null once detached, or when the archive gives no stream for the tile.
     */
    @Override
    public c_2 getDrawableFromTile(com.mapbox.mapboxsdk.h.b.c_2 pMapTileProviderBasic, com.mapbox.mapboxsdk.h.c_2 pTile, boolean pScaleUpIfNeeded) {
        c_2 result = null;
        if (mbTilesFileArchive != null) {
            InputStream is = mbTilesFileArchive.a(this, pTile);
            if (is != null) {
                result = pMapTileProviderBasic.b().a(pTile, is, null);
            }
        }
        return result;
    }
}
