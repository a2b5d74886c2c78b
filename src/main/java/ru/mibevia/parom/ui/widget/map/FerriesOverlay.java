/*
 * Draws ferries on the map as icons rotated to their heading, and reports taps on them. move
 * reconciles the marker list with a fresh Ferry array by id, and setSelected changes which ferry
 * is highlighted; both invalidate the map so drawSafe runs again. For each marker the icon is one
 * of eight drawables, chosen by selection, speed and size. Drawing and tap testing share items and
 * the same centred anchor, so a ferry's tappable box sits where its icon is drawn.
 */
package ru.mibevia.parom.ui.widget.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.norlavia.android.map.BaseMapOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.List;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Ferry;

public class FerriesOverlay extends BaseMapOverlay {

    private final MapView map;

    /**
     * List order sets stacking: drawing runs from the last index to the first, so index 0 lands on
     * top, and taps are tested from index 0 up, so the topmost icon wins.
     */
    protected final List<FerryMarker> items = new ArrayList<>();
    /**
     * Centre of the icon; it is both the point placed on the ferry's position and the pivot for
     * scaling and rotation.
     */
    private final PointF anchor = new PointF(0.5f, 0.5f);

    private final Drawable ferryBig, ferryBigOn, ferrySmall, ferrySmallOn;
    private final Drawable ferryBigWait, ferryBigWaitOn, ferrySmallWait, ferrySmallWaitOn;
    private final OnFerryClickListener onFerryClickListener;
    /**
     * Matched to markers by id only, so a new Ferry object with the same id arriving in a later
     * update stays highlighted.
     */
    private Ferry selected;

    public FerriesOverlay(MapView map, OnFerryClickListener onFerryClickListener) {
        this.map = map;
        this.onFerryClickListener = onFerryClickListener;

        Context context = map.getContext();
        ferryBig = ContextCompat.getDrawable(context, R.drawable.boat_big);
        ferryBig.setBounds(0, 0, ferryBig.getIntrinsicWidth(), ferryBig.getIntrinsicHeight());
        ferryBigOn = ContextCompat.getDrawable(context, R.drawable.boat_big_on);
        // Each highlighted variant takes its bounds width from the plain icon of the same kind.
        // onDrawItem sizes from getBounds, so both states draw at the same width.
        ferryBigOn.setBounds(0, 0, ferryBig.getIntrinsicWidth(), ferryBigOn.getIntrinsicHeight());

        ferrySmall = ContextCompat.getDrawable(context, R.drawable.boat_small);
        ferrySmall.setBounds(0, 0, ferrySmall.getIntrinsicWidth(), ferrySmall.getIntrinsicHeight());
        ferrySmallOn = ContextCompat.getDrawable(context, R.drawable.boat_small_on);
        ferrySmallOn.setBounds(0, 0, ferrySmall.getIntrinsicWidth(), ferrySmallOn.getIntrinsicHeight());

        ferryBigWait = ContextCompat.getDrawable(context, R.drawable.boat_big_stay);
        ferryBigWait.setBounds(0, 0, ferryBigWait.getIntrinsicWidth(), ferryBigWait.getIntrinsicHeight());
        ferryBigWaitOn = ContextCompat.getDrawable(context, R.drawable.boat_big_stay_on);
        ferryBigWaitOn.setBounds(0, 0, ferryBigWait.getIntrinsicWidth(), ferryBigWaitOn.getIntrinsicHeight());

        ferrySmallWait = ContextCompat.getDrawable(context, R.drawable.boat_small_stay);
        ferrySmallWait.setBounds(0, 0, ferrySmallWait.getIntrinsicWidth(), ferrySmallWait.getIntrinsicHeight());
        ferrySmallWaitOn = ContextCompat.getDrawable(context, R.drawable.boat_small_stay_on);
        ferrySmallWaitOn.setBounds(0, 0, ferrySmallWait.getIntrinsicWidth(), ferrySmallWaitOn.getIntrinsicHeight());
    }

    /**
     * Drops every marker and forces a redraw, which leaves the layer empty.
     */
    public void clear() {
        items.clear();
        map.invalidate();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent, MapView mapView) {
        Projection projection = mapView.getProjection();
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        boolean handled = false;
        for (int i = 0; i < items.size(); ++i) {
            FerryMarker item = items.get(i);
            if (markerHitTest(item, projection, x, y)) {
                onFerryClickListener.onFerryClick(item.ferry);
                handled = true;
                break;
            }
        }
        return handled;
    }

    @Override
    public boolean onLongPress(MotionEvent motionEvent, MapView mapView) {
        // Long presses are never consumed by this layer.
        return false;
    }

    /**
     * The box is axis-aligned, centred on the projected position and sized from the icon's
     * intrinsic dimensions. It does not follow the rotation or scale applied in onDrawItem.
     */
    protected boolean markerHitTest(FerryMarker marker, Projection projection, float x, float y) {
        Drawable icon = getIcon(marker);
        PointF ferryPosition = marker.position(projection);
        RectF bounds = marker.bound(projection, ferryPosition, anchor, icon.getIntrinsicWidth(),
                icon.getIntrinsicHeight());
        return bounds.contains(x, y);
    }

    /**
     * Markers are matched to ferries by id. A matched marker gets the new Ferry object, and an
     * unmatched ferry gets a new marker appended. Markers left unmatched are removed afterwards.
     * Example: items [A, B] with update [B, C] keeps B's marker, appends one for C and drops A's,
     * giving [B, C]. If an id appears twice in the update, the second entry overwrites the marker
     * made for the first.
     */
    public void move(Ferry[] ferries) {
        List<FerryMarker> deleteCandidates = new ArrayList<>(items);
        FerryMarker item;
        for (Ferry ferry : ferries) {
            item = null;
            for (int j = 0; j < items.size(); ++j) {
                if (ferry.id == items.get(j).ferry.id) {
                    item = items.get(j);
                    break;
                }
            }
            if (item == null) {
                item = new FerryMarker();
                items.add(item);
            }
            item.ferry = ferry;
            // FerryMarker does not override equals, so this removes by identity. A freshly created
            // marker was never a candidate, and removing it here has no effect.
            deleteCandidates.remove(item);
        }

        // Removal waits until every ferry has been matched, so a marker is only dropped when no
        // ferry in the update claimed it.
        items.removeAll(deleteCandidates);
        map.invalidate();
    }

    /**
     * Selection picks the "On" set, speed above 0 picks the moving icon over the waiting one, and
     * size above 1 picks big over small. Example: the selected ferry with speed 0 and size 2 gets
     * ferryBigWaitOn.
     */
    private Drawable getIcon(FerryMarker marker) {
        Drawable icon;
        if (selected != null && marker.ferry.id == selected.id) {
            if (marker.ferry.speed > 0) {
                icon = marker.ferry.size > 1 ? ferryBigOn : ferrySmallOn;
            } else {
                icon = marker.ferry.size > 1 ? ferryBigWaitOn : ferrySmallWaitOn;
            }
        } else {
            if (marker.ferry.speed > 0) {
                icon = marker.ferry.size > 1 ? ferryBig : ferrySmall;
            } else {
                icon = marker.ferry.size > 1 ? ferryBigWait : ferrySmallWait;
            }
        }
        return icon;
    }

    @Override
    protected void drawSafe(ISafeCanvas c, MapView osmv, boolean shadow) {
        // Ferry icons have no shadow pass.
        if (shadow) {
            return;
        }
        Projection pj = osmv.getProjection();
        final int size = this.items.size();

        final int width = osmv.getMeasuredWidth();
        final int height = osmv.getMeasuredHeight();

        // The screen rectangle is rotated to the map's orientation so culling compares it against
        // boxes in the same frame.
        RectF viewPort = new RectF(0, 0, width, height);
        pj.rotateRect(viewPort);

        final float mapOrientation = osmv.getMapOrientation();

        // This is the inverse of the map scale: a scale of 2 gives 0.5, cancelling the map's
        // magnification so icons keep their on-screen size.
        final float scale = 1.0f / osmv.getScale();
        // Draw in backward cycle, so the items with the least index are on the front.
        for (int i = size - 1; i > -1; i--) {
            onDrawItem(c, items.get(i), pj, mapOrientation, viewPort, scale);
        }
    }

    /**
     * Skips markers outside the viewport. It then scales and rotates the canvas about the ferry's
     * position, draws the icon centred there and restores the canvas.
     */
    protected void onDrawItem(ISafeCanvas c, FerryMarker item, Projection projection, float mapOrientation, RectF viewPort, float scale) {
        Drawable icon = getIcon(item);
        final int markerWidth = icon.getBounds().width();
        final int markerHeight = icon.getBounds().height();
        final PointF ferryPosition = item.position(projection);
        final RectF approximateBound = item.bound(projection, ferryPosition, anchor, markerWidth, markerHeight);

        // The box is built before scaling and rotation, so it is an approximation. It is only used
        // to skip icons that are clearly off screen.
        if (!RectF.intersects(viewPort, approximateBound)) {
            return;
        }

        final Point iconPosition = new Point((int) ferryPosition.x, (int) ferryPosition.y);
        // Negative half the icon size centres it on the position; a 40×20 icon gives an offset of
        // (-20, -10).
        final Point offset = new Point((int) (-anchor.x * markerWidth), (int) (-anchor.y * markerHeight));
        // The save/restore pair keeps this marker's scale and rotation from leaking into the next
        // marker's drawing.
        c.save();
        c.scale(scale, scale, ferryPosition.x, ferryPosition.y);
        // direction is passed to Canvas.rotate, which takes degrees clockwise about the ferry's
        // position.
        c.rotate(item.ferry.direction, ferryPosition.x, ferryPosition.y);
        // The same drawAt call goes either to the safe canvas directly or to the raw Canvas
        // through the unsafe handler, depending on the overlay's mode.
        if (isUsingSafeCanvas()) {
            Overlay.drawAt(c.getSafeCanvas(), icon, iconPosition, offset, false, mapOrientation);
        } else {
            c.getUnsafeCanvas(new ISafeCanvas.UnsafeCanvasHandler() {
                @Override
                public void onUnsafeCanvas(Canvas canvas) {
                    drawAt(canvas, icon, iconPosition, offset, false, mapOrientation);
                }
            });
        }
        c.restore();
    }

    /**
     * Passing null clears the highlight; the redraw updates the icons.
     */
    public void setSelected(Ferry selected) {
        this.selected = selected;
        map.invalidate();
    }

    /**
     * Pairs a Ferry with a reusable point used when projecting its position.
     */
    private static class FerryMarker {

        /**
         * Passed to toMapPixels as the reuse target, so repeated projections avoid allocating a
         * new point each frame.
         */
        private PointF position = new PointF();
        public Ferry ferry;

        PointF position(Projection projection) {
            // Uses the approximated coordinates, not raw ones, to place the ferry.
            return projection.toMapPixels(ferry.approximatedLat, ferry.approximatedLng, position);
        }

        RectF bound(Projection projection, PointF position, PointF anchor, int markerWidth, int markerHeight) {
            // Converts map pixels to screen pixels in a new point, since null is passed, then
            // places the box so the anchor falls on it.
            PointF loc = projection.toPixels(position, null);
            float viewLeft = loc.x - (anchor.x * markerWidth);
            float viewTop = loc.y - (anchor.y * markerHeight);
            return new RectF(viewLeft, viewTop, viewLeft + markerWidth, viewTop + markerHeight);
        }
    }
}
