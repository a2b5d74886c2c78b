/*
 * Supplies map marker drawables for clustered points. A single point gets one of six preloaded pin
 * drawables, chosen by its type id. A cluster gets a generated round badge showing its member
 * count, cached by that count in an LRU cache. All drawables and paints are created once in the
 * constructor and reused on every call, so a pin drawable is the same instance for every point of
 * its type. Pins are anchored at their bottom centre.
 */
package ru.mibevia.parom.ui.widget.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;

import com.norlavia.android.cluster.Cluster;
import com.norlavia.android.cluster.ClusterItem;
import com.norlavia.android.cluster.IconRender;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.entity.Poi;

public class PoiIconRender implements IconRender<ClusterItem> {


    /**
     * The anchor (0.5, 1) puts the bottom centre of the pin image on the point's coordinate.
     */
    private static final PointF PIN_ANCHOR = new PointF(0.5f, 1f);
    /**
     * Keyed by cluster size followed by "_", so clusters of equal size share one bitmap.
     */
    private final LruCache<String, Bitmap> icons;
    private final float density;
    private final int markerSize;
    private final Paint textPaint;
    private final Paint outPaint;
    private final Drawable shape;
    private final Drawable blueIcon;
    private final Drawable greenIcon;
    private final Drawable redIcon;
    private final Drawable collectorIcon;
    private final Drawable wineIcon;
    private final Drawable marineIcon;
    private final Context context;

    public PoiIconRender(Context context) {
        this.context = context;
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Budget example: a 256 MB maximum heap gives 262144 KB, and an eighth of that is 32768 KB
        // of cached bitmaps.
        icons = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        density = context.getResources().getDisplayMetrics().density;
        markerSize = context.getResources().getDimensionPixelSize(R.dimen.map_icon_size);
        shape = ContextCompat.getDrawable(context, R.drawable.map_cluster_pin);
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.poi_cluster_stroke));
        textPaint.setTextSize(10 * density);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        outPaint = new Paint();
        outPaint.setColor(Color.WHITE);

        blueIcon = ContextCompat.getDrawable(context, R.drawable.pin_blue);
        collectorIcon = ContextCompat.getDrawable(context, R.drawable.pin_yellow);
        wineIcon = ContextCompat.getDrawable(context, R.drawable.pin_wine);
        greenIcon = ContextCompat.getDrawable(context, R.drawable.pin_green);
        redIcon = ContextCompat.getDrawable(context, R.drawable.pin_red);
        marineIcon = ContextCompat.getDrawable(context, R.drawable.pin_marine);
    }

    @Override
    public Drawable getPinIcon(ClusterItem item) {
        Drawable res;
        // The item's data must be a Poi, or this cast throws a ClassCastException.
        Poi poi = (Poi) item.getData();
        switch (poi.typeId) {
            case Pin.PORT_TYPE_ID:
                res = marineIcon;
                break;
            case Pin.COLLECTOR_TYPE_ID:
                res = collectorIcon;
                break;
            case Pin.INFO_TYPE_ID:
                res = redIcon;
                break;
            case Pin.ATTRACTIONS_TYPE_ID:
                res = wineIcon;
                break;
            case Pin.GAS_TYPE_ID:
                res =  blueIcon;
                break;
            // Any type id not listed above, including unknown ones, gets the green pin.
            default:
                res = greenIcon;
                break;

        }
        return res;
    }

    @Override
    public Drawable getClusterIcon(Cluster<ClusterItem> cluster) {
        Bitmap bitmap;
        String key = cluster.getSize() + "_";
        bitmap = icons.get(key);
        if (bitmap == null) {
            String text = String.valueOf(cluster.getSize());

            Rect buffer = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), buffer);

            // The 8 px margin around the text is raw pixels and is not scaled by density.
            int textPlace = buffer.width() + 8;


            int widthIn = textPlace + markerSize;
            widthIn = Math.max(widthIn, markerSize);

            int padding = (int) (4 * density);
            int paddingOut = (int) (2 * density);
            int width = widthIn + padding;
            bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            RectF rect = new RectF(0, 0, width, width);
            canvas.drawOval(rect, outPaint);

            shape.setBounds(paddingOut, paddingOut, widthIn + paddingOut, widthIn + paddingOut);
            shape.draw(canvas);

            // With CENTER alignment, x is the shape's horizontal centre. For y, ascent is
            // negative, so subtracting half of (descent + ascent) moves the baseline down until
            // the glyph box sits around widthIn / 2. Half the font's bottom and half of paddingOut
            // (integer division) are then added.
            canvas.drawText(text, (int) (widthIn * 0.5) + paddingOut,
                    (int) (widthIn * 0.5) - ((int) (textPaint.descent() + textPaint.ascent())) / 2
                            + (textPaint.getFontMetrics().bottom / 2.0f) + paddingOut / 2, textPaint);

            // The bitmap is cached only after it has been fully drawn.
            icons.put(key, bitmap);
        }
        // A new drawable is returned on every call, but it wraps the shared cached bitmap, so
        // every cluster of this size draws the same pixels.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public PointF getPinAnchor() {
        return PIN_ANCHOR;
    }
}
