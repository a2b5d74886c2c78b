/*
 * Supplies map marker drawables for clustered users. Every single user gets the same point
 * drawable, anchored at its centre. A cluster gets a white disc holding the user cluster shape and
 * the member count, drawn once per distinct size and kept in an LRU cache sized to an eighth of
 * the maximum heap, measured in kilobytes. Paints, drawables and sizes are created once in the
 * constructor and shared by all calls.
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

public class UsersIconRender implements IconRender<ClusterItem> {


    /**
     * The centre anchor puts the middle of the user point on the coordinate.
     */
    private static final PointF USER_ANCHOR = new PointF(0.5f, 0.5f);
    /**
     * Keyed by cluster size followed by "_", so clusters of equal size reuse one bitmap.
     */
    private final LruCache<String, Bitmap> icons;
    private final Drawable clusterShape;
    private final Drawable point;
    private final Context context;
    private final float density;
    private final int markerSize;
    private final Paint textPaint;
    private final Paint outPaint;

    public UsersIconRender(Context context) {
        this.context = context;
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        icons = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        outPaint = new Paint();
        outPaint.setColor(Color.WHITE);

        density = context.getResources().getDisplayMetrics().density;
        markerSize = context.getResources().getDimensionPixelSize(R.dimen.map_icon_size);
        clusterShape = ContextCompat.getDrawable(context, R.drawable.map_users_shape);
        point = ContextCompat.getDrawable(context, R.drawable.marker_userpoint);
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.poi_cluster_stroke));
        textPaint.setTextSize(10 * density);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    @Override
    public Drawable getPinIcon(ClusterItem item) {
        // The same drawable instance is returned for every user.
        return point;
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

            // The 8 px gap around the text is in raw pixels and is not scaled by density.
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

            clusterShape.setBounds(paddingOut, paddingOut, widthIn + paddingOut, widthIn + paddingOut);
            clusterShape.draw(canvas);

            // x is the shape's centre because the paint aligns text to CENTER. Since ascent is
            // negative, subtracting half of (descent + ascent) lowers the baseline so the digits
            // sit around the vertical middle, before the small offsets from the font bottom and
            // paddingOut.
            canvas.drawText(text, (int) (widthIn * 0.5) + paddingOut,
                    (int) (widthIn * 0.5) - ((int) (textPaint.descent() + textPaint.ascent())) / 2
                            + (textPaint.getFontMetrics().bottom / 2.0f) + paddingOut / 2, textPaint);

            icons.put(key, bitmap);
        }

        // Each call wraps the shared cached bitmap in a fresh drawable.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public PointF getPinAnchor() {
        return USER_ANCHOR;
    }
}
