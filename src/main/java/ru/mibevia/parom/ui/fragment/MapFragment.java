/*
 * Hosts the ferry map screen: it builds a MapView with a bounded tile source, a user-location
 * overlay, one shared click overlay, clustered POI and user pins, a ferry overlay and a one-marker
 * overlay that highlights the current selection. Data arrives through the public onShow and onMove
 * methods, each filtered by the layers selected in SettingsManager, while pin, cluster and ferry
 * taps go to MapHelper, which is built with this fragment. Opening a detail bubble, closing it and
 * hiding the controls are all animations over shared view translations, so the animator fields are
 * cancelled before each new run. onCreate must run before onViewCreated, which builds the map, and
 * only after that are the overlay and cluster fields usable by the data and click methods.
 */
package ru.mibevia.parom.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavia.android.cluster.Cluster;
import com.norlavia.android.cluster.ClusterClickHandler;
import com.norlavia.android.cluster.ClusterItem;
import com.norlavia.android.cluster.ClusterManager;
import com.norlavia.android.cluster.MapClickOverlay;
import com.norlavia.android.cluster.MapPin;
import com.norlavia.android.cluster.OnClusterClickListener;
import com.norlavia.android.cluster.OnMapClickListener;
import com.norlavia.android.cluster.OnPinClickListener;
import com.norlavia.android.commons.ui.map.MapObject;
import com.mapbox.mapboxsdk.events.MapListener;
import com.mapbox.mapboxsdk.events.RotateEvent;
import com.mapbox.mapboxsdk.events.ScrollEvent;
import com.mapbox.mapboxsdk.events.ZoomEvent;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.mibevia.parom.R;
import ru.mibevia.parom.entity.Ferry;
import ru.mibevia.parom.entity.Pin;
import ru.mibevia.parom.entity.PinType;
import ru.mibevia.parom.entity.Poi;
import ru.mibevia.parom.entity.User;
import ru.mibevia.parom.io.GA;
import ru.mibevia.parom.manager.SettingsManager;
import ru.mibevia.parom.model.repository.FerriesRepository;
import ru.mibevia.parom.model.repository.PoiRepository;
import ru.mibevia.parom.model.repository.UsersRepository;
import ru.mibevia.parom.ui.activity.MainActivity;
import ru.mibevia.parom.ui.activity.UserListActivity;
import ru.mibevia.parom.ui.widget.SimpleAnimatorListener;
import ru.mibevia.parom.ui.widget.map.CollectorsOverlay;
import ru.mibevia.parom.ui.widget.map.FerriesOverlay;
import ru.mibevia.parom.ui.widget.map.FerryBubbleView;
import ru.mibevia.parom.ui.widget.map.HybridTileSource;
import ru.mibevia.parom.ui.widget.map.MapHelper;
import ru.mibevia.parom.ui.widget.map.OnFerryClickListener;
import ru.mibevia.parom.ui.widget.map.PoiBubbleView;
import ru.mibevia.parom.ui.widget.map.PoiIconRender;
import ru.mibevia.parom.ui.widget.map.UserBubbleView;
import ru.mibevia.parom.ui.widget.map.UsersIconRender;
import ru.mibevia.parom.ui.widget.map.VlCrimeaOnlineTileSource;

public class MapFragment extends Fragment {

    /**
     * Request codes for requestPermissions. onRequestPermissionsResult handles only
     * FIX_LOCATION_PERMISSION_REQ, so a result for LOCATION_PERMISSION_REQ falls through its
     * switch with no effect.
     */
    private static final int LOCATION_PERMISSION_REQ = 1002;
    private static final int FIX_LOCATION_PERMISSION_REQ = 1003;
    /**
     * One decelerate interpolator serves every animator that uses it, since such an interpolator
     * keeps no per-animation state.
     */
    private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Parking spot for selectedMarker when nothing is selected: resetSelectedPins moves the marker
     * here instead of removing it from its overlay.
     */
    private static final LatLng ZERO_POINT = new LatLng(0, 0);
    /**
     * Each field keeps the last animator started for its role so that a later run can cancel one
     * still running. bubbleAnim moves the detail bubble, zoomContainerAnimator slides the zoom
     * buttons sideways and problemAnimator moves the data-problem banner.
     */
    private ValueAnimator bubbleAnim, zoomContainerAnimator, problemAnimator;

    /**
     * Must be set before the filter menu item is chosen, because onOptionsItemSelected calls it
     * without a null check.
     */
    public interface OnOpenLayerFilterListener {
        void onOpenLayerFilter();
    }

    /**
     * onMove receives a negative offset (0 down to -300) while the controls hide and 0 when a
     * bubble opens. getToolbarHeight limits how far the data-problem banner follows the toolbar.
     */
    public interface OnToggleToolbarVisibilityListener {
        void onMove(float offset);
        int getToolbarHeight();
    }

    private MapHelper mapHelper;

    private RelativeLayout root;
    private ViewGroup mapContainer;
    private FloatingActionButton fixLocation;
    private MapView map;
    /**
     * POIs and users are clustered by separate managers, and mMapListener asks both to recompute
     * on every scroll and zoom.
     */
    private ClusterManager<ClusterItem> poiClusterManager;
    private ClusterManager<ClusterItem> usersClusterManager;

    /**
     * A single marker in selectedOverlay is moved and re-iconed for each POI or user selection
     * instead of being recreated.
     */
    private Marker selectedMarker;
    private ItemizedIconOverlay selectedOverlay;

    private FerriesOverlay ferriesOverlay;
    private CollectorsOverlay collectorsOverlay;

    private View zoomContainer;
    /**
     * Non-null while a bubble is open in root. This decides whether animateShowBubble raises a new
     * bubble from below or swaps it sideways, and whether onHideBubble does anything.
     */
    private View bubbleView;
    private OnOpenLayerFilterListener onOpenLayerFilterListener;
    private OnToggleToolbarVisibilityListener onToggleToolbarVisibilityListener;
    private TextView dataProblemIndicator;
    /**
     * Moves zoomContainer and fixLocation between translation 0 (controls shown) and 300 (controls
     * hidden).
     */
    private ValueAnimator controlHideAnimator;

    /**
     * Built lazily by getUserOverlay, which needs map. onPause uses the field directly, so it
     * relies on setupMap having created the overlay.
     */
    private UserLocationOverlay userOverlay;

    /**
     * Both cluster managers recompute after every scroll and zoom so that the grouping follows the
     * current view. Rotation is ignored.
     */
    private final MapListener mMapListener = new MapListener() {
        @Override
        public void onScroll(ScrollEvent event) {
            poiClusterManager.updateClusters();
            usersClusterManager.updateClusters();
        }

        @Override
        public void onZoom(ZoomEvent event) {
            poiClusterManager.updateClusters();
            usersClusterManager.updateClusters();
        }

        public void onRotate(RotateEvent rotation) {
        }
    };

    private final OnFerryClickListener onFerryClickListener = new OnFerryClickListener() {
        @Override
        public void onFerryClick(Ferry ferry) {
            mapHelper.ferryClick(ferry);
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created before any view exists, so onResume and the click listeners can
        // always use it.
        mapHelper = new MapHelper(this, PoiRepository.getInstance(), FerriesRepository.getInstance(),
                UsersRepository.getInstance());
        // Asks for coarse location at start. The call returns false and requests permission only
        // when the permission is not yet granted.
        checkLocationPermission(LOCATION_PERMISSION_REQ);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_map, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = (RelativeLayout) view.findViewById(R.id.root);
        dataProblemIndicator = (TextView) view.findViewById(R.id.data_load_problems);
        mapContainer = (ViewGroup) view.findViewById(R.id.map_container);
        zoomContainer = view.findViewById(R.id.zoom_container);
        fixLocation = (FloatingActionButton) view.findViewById(R.id.fix_location);

        fixLocation.setImageResource(R.drawable.ic_location);
        // The floating button's background is set to opaque white in ARGB form.
        fixLocation.setBackgroundColor(0xFFFFFFFF);
        fixLocation.setOnClickListener(onMapChange);

        // Both zoom buttons share onMapChange, which branches on the view id.
        view.findViewById(R.id.zoom_in).setOnClickListener(onMapChange);
        view.findViewById(R.id.zoom_out).setOnClickListener(onMapChange);

        // The banner starts hidden. onShowLoadingProblem makes it visible when it slides it in.
        dataProblemIndicator.setVisibility(View.GONE);
        Drawable refreshDrawable = ContextCompat.getDrawable(getContext(), R.drawable.refresh);
        // Wrapping through DrawableCompat lets the black tint apply on older platform versions
        // too.
        refreshDrawable = DrawableCompat.wrap(refreshDrawable);
        DrawableCompat.setTint(refreshDrawable, ContextCompat.getColor(getContext(), R.color.black));
        dataProblemIndicator.setCompoundDrawablesWithIntrinsicBounds(null, null, refreshDrawable, null);
        dataProblemIndicator.setOnClickListener(onRefreshClickListener);

        // Runs last because setupMap puts the MapView into mapContainer at index 0, so the
        // container's other children draw over it.
        setupMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getUserOverlay turns location tracking back on after onPause switched it off.
        mapHelper.resume();
        getUserOverlay().enableMyLocation();
        GA.screen(R.string.ga_screen_map);
    }

    /**
     * Returns true when coarse location is already granted. Otherwise it starts a request tagged
     * with reqCode and returns false, and the caller must then wait for
     * onRequestPermissionsResult.
     */
    private boolean checkLocationPermission(int reqCode) {
        boolean result;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, reqCode);
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant for the fix-location request the map recentres on the user, and on a denial a
        // toast is shown. An empty grantResults array, which is what an interrupted request
        // returns, does nothing.
        switch (requestCode) {
            case FIX_LOCATION_PERMISSION_REQ:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        fixLocation();
                    } else {
                        Toast.makeText(getContext(), R.string.cant_detect_location_permission, Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_open_filter:
                // Any open bubble is closed before the filter screen is opened.
                onHideBubble();
                onOpenLayerFilterListener.onOpenLayerFilter();
                result = true;
        }
        return result;
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the helper is paused and location updates stop before the superclass
        // call.
        mapHelper.pause();
        userOverlay.disableMyLocation();
        super.onPause();
    }

    /**
     * Creates the MapView on the first call only and then resets its overlays. Order of addition:
     * user location, click overlay, POI collectors (through the click overlay), ferries, and the
     * selected-marker overlay added after all the others.
     */
    private void setupMap() {
        if (map == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            map = new MapView(getContext());
            mapContainer.addView(map, 0, lp);
        }
        map.setDiskCacheEnabled(true);

        // Clearing stops a second call on the same MapView from stacking duplicate overlays.
        map.getOverlays().clear();
        map.addListener(mMapListener);

        // The tile source supplies the scroll bounds, the zoom range and the start centre, so
        // panning and zooming stay within its area.
        HybridTileSource source = new HybridTileSource();
        map.getTileProvider().setTileSource(source);
        map.setScrollableAreaLimit(source.getBoundingBox());
        map.setMinZoomLevel(source.getMinimumZoomLevel());
        map.setMaxZoomLevel(source.getMaximumZoomLevel());

        addUserOverlay(map);

        // One click overlay is shared: taps on bare map go to onMapClickListener, and both cluster
        // click handlers and the collectors overlay are registered with it.
        MapClickOverlay clickOverlay = new MapClickOverlay(onMapClickListener);
        map.addOverlay(clickOverlay);

        addUsersOverlay(map, clickOverlay);
        addPoiOverlay(map, clickOverlay);
        addFerriesOverlay(map);

        // Holds only selectedMarker, which starts parked at ZERO_POINT until a POI or user is
        // selected.
        selectedOverlay = new ItemizedIconOverlay(getContext(), new ArrayList<Marker>(), null);
        selectedMarker = new Marker(map, "", "", ZERO_POINT);
        selectedOverlay.addItem(selectedMarker);
        map.addOverlay(selectedOverlay);

        // The start position uses the hybrid source's centre and a default zoom taken from another
        // tile source class.
        map.setCenter(source.getCenterCoordinate());
        map.setZoom(VlCrimeaOnlineTileSource.DEFAULT_ZOOM);
    }

    private void addFerriesOverlay(MapView map) {
        ferriesOverlay = new FerriesOverlay(map, onFerryClickListener);
        map.addOverlay(ferriesOverlay);
    }

    private void addPoiOverlay(MapView map, MapClickOverlay clickOverlay) {
        // Collectors are never clustered. They live in their own overlay, registered with the
        // click overlay, and use the same pin listener as the clustered POIs.
        poiClusterManager = new ClusterManager<>(map, new ClusterClickHandler(clickOverlay, onPoiPinClickListener, onPoiClusterClickListener), new PoiIconRender(getContext()));
        collectorsOverlay = new CollectorsOverlay(map, onPoiPinClickListener);
        clickOverlay.addOverlay(collectorsOverlay);
    }

    private void addUsersOverlay(MapView map, MapClickOverlay clickOverlay) {
        usersClusterManager = new ClusterManager<>(map, new ClusterClickHandler(clickOverlay, onUserPinClickListener, onUsersClusterClickListener), new UsersIconRender(getContext()));
    }

    private void addUserOverlay(MapView map) {
        map.addOverlay(getUserOverlay());
    }

    /**
     * Builds the overlay on a GPS provider once. Every call also turns on accuracy drawing and
     * location tracking, which is why onResume calls it.
     */
    public UserLocationOverlay getUserOverlay() {
        if (userOverlay == null) {
            userOverlay = new UserLocationOverlay(new GpsLocationProvider(getContext()), map);
        }
        userOverlay.setDrawAccuracyEnabled(true);
        userOverlay.enableMyLocation();
        return userOverlay;
    }

    /**
     * Replaces every POI: both POI stores are cleared, then only POIs whose typeId is among the
     * selected layers are added back. Example: with layers {collector, gas}, a collector goes to
     * collectorsOverlay, a gas station becomes a ClusterItem and a port is dropped.
     */
    public void onShow(Poi[] pois) {
        Set<Integer> selectedLayers = SettingsManager.getInstance().getSelectedLayers();
        poiClusterManager.clearItems();
        collectorsOverlay.removeAllItems();

        List<ClusterItem> toCluster = new ArrayList<>();

        for (Poi p : pois) {
            if (selectedLayers.contains(p.typeId)) {
                switch (p.typeId) {
                    case Pin.COLLECTOR_TYPE_ID:
                        collectorsOverlay.add(p);
                        break;
                    default:
                        ClusterItem item = new ClusterItem(map, new LatLng(p.lat, p.lng));
                        // The Poi is stored as item data, and onPoiPinClickListener casts it back.
                        item.setData(p);
                        toCluster.add(item);
                }
            }
        }

        // The items are added in one batch and then clustered once.
        poiClusterManager.addItems(toCluster);
        poiClusterManager.updateClusters();
    }

    /**
     * The overlay is cleared on every update and refilled only while the ferry layer is selected,
     * so turning the layer off empties it on the next update.
     */
    public void onMove(Ferry[] ferries) {
        ferriesOverlay.clear();
        if (SettingsManager.getInstance().getSelectedLayers().contains(Pin.FERRY_TYPE_ID)) {
            ferriesOverlay.move(ferries);
        }
    }

    /**
     * Users are always cleared and refilled only while the user layer is on. Every user becomes a
     * ClusterItem carrying the User, which the user pin and cluster listeners cast back.
     */
    public void onShow(User[] users) {
        usersClusterManager.clearItems();
        if (SettingsManager.getInstance().getSelectedLayers().contains(Pin.USER_TYPE_ID)) {
            List<ClusterItem> toCluster = new ArrayList<>();

            for (User u : users) {
                ClusterItem item = new ClusterItem(map, new LatLng(u.lat, u.lng));
                item.setData(u);

                toCluster.add(item);
            }

            usersClusterManager.addItems(toCluster);
            usersClusterManager.updateClusters();
        }
    }

    /**
     * Returns true only if a bubble was open. It slides that bubble down by its measured height
     * over 200 ms, brings the map container and fix-location button back to 0, slides the zoom
     * buttons from their width back to 0, then clears the selection.
     */
    public boolean onHideBubble() {
        boolean result = false;
        if (bubbleView != null) {
            final View oldBubble = bubbleView;
            // bubbleView is cleared at once, so a new bubble can be shown while the old one is
            // still leaving.
            bubbleView = null;

            if (bubbleAnim != null && bubbleAnim.isRunning()) {
                bubbleAnim.cancel();
            }
            if (zoomContainerAnimator != null && zoomContainerAnimator.isRunning()) {
                zoomContainerAnimator.cancel();
            }
            // Example with a 400 px bubble: at value 200 the bubble sits at +200, mapContainer at
            // (200-400)/2 = -100 and fixLocation at -200. At 400 both of them reach 0.
            bubbleAnim = ValueAnimator.ofInt(0, oldBubble.getMeasuredHeight());
            bubbleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer value = (Integer) animator.getAnimatedValue();
                    oldBubble.setTranslationY(value);
                    mapContainer.setTranslationY((value - oldBubble.getHeight()) / 2);
                    fixLocation.setTranslationY(value - oldBubble.getHeight());
                }
            });
            bubbleAnim.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The old view leaves root only when the slide finishes.
                    root.removeView(oldBubble);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            bubbleAnim.setDuration(200);
            bubbleAnim.setInterpolator(new DecelerateInterpolator());
            bubbleAnim.start();

            zoomContainerAnimator = ValueAnimator.ofInt(zoomContainer.getWidth(), 0);
            zoomContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer value = (Integer) animator.getAnimatedValue();
                    zoomContainer.setTranslationX(value);
                }
            });
            zoomContainerAnimator.setDuration(200);
            zoomContainerAnimator.setInterpolator(INTERPOLATOR);
            zoomContainerAnimator.start();
            // No pin stays highlighted once the bubble is closing.
            resetSelectedPins();
            result = true;
        }
        return result;
    }

    public void navigateToPoi(int poiId) {
        mapHelper.navigateToPoi(poiId);
    }

    /**
     * A tap on bare map first closes an open bubble. Only when no bubble was open does it toggle
     * the controls, showing them when the zoom container is shifted right and hiding them
     * otherwise.
     */
    private final OnMapClickListener onMapClickListener = new OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            if (!onHideBubble()) {
                if (zoomContainer.getTranslationX() > 0) {
                    onShowControls();
                } else {
                    onHideControls();
                }
            }
        }
    };

    /**
     * Slides the zoom buttons right and the fix-location button down from 0 to 300 px, using the
     * default animator duration, and moves the toolbar up by the same amount. The banner follows
     * only while the value is within the toolbar height, then keeps the last offset it reached.
     */
    private void onHideControls() {
        if (controlHideAnimator != null && controlHideAnimator.isRunning()) {
            controlHideAnimator.cancel();
        }

        controlHideAnimator = ValueAnimator.ofFloat(0f, 300f);
        controlHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                zoomContainer.setTranslationX(value);
                fixLocation.setTranslationY(value);
                if (onToggleToolbarVisibilityListener != null) {
                    onToggleToolbarVisibilityListener.onMove(-value);
                    if (value <= onToggleToolbarVisibilityListener.getToolbarHeight()) {
                        dataProblemIndicator.setTranslationY(-value);
                    }
                }
            }
        });
        controlHideAnimator.setInterpolator(INTERPOLATOR);
        controlHideAnimator.start();
    }

    /**
     * Reverses onHideControls, but only when the zoom container is fully hidden at 300 or more. It
     * returns whether the slide started, and smaller offsets are left as they are.
     */
    public boolean onShowControls() {
        boolean result = false;
        if (zoomContainer.getTranslationX() >= 300) {
            result = true;
            if (controlHideAnimator != null && controlHideAnimator.isRunning()) {
                controlHideAnimator.cancel();
            }

            controlHideAnimator = ValueAnimator.ofFloat(300f, 0f);
            controlHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    zoomContainer.setTranslationX(value);
                    fixLocation.setTranslationY(value);
                    if (onToggleToolbarVisibilityListener != null) {
                        onToggleToolbarVisibilityListener.onMove(-value);
                        if (value < onToggleToolbarVisibilityListener.getToolbarHeight()) {
                            dataProblemIndicator.setTranslationY(-value);
                        }
                    }
                }
            });
            controlHideAnimator.setInterpolator(INTERPOLATOR);
            controlHideAnimator.start();
        }
        return result;
    }


    /**
     * The zoom buttons act at once. The fix-location button first checks permission, and if it has
     * to ask, the move happens later in onRequestPermissionsResult.
     */
    private final View.OnClickListener onMapChange = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.zoom_in:
                    map.zoomIn();
                    break;
                case R.id.zoom_out:
                    map.zoomOut();
                    break;
                case R.id.fix_location:
                    if (checkLocationPermission(FIX_LOCATION_PERMISSION_REQ)) {
                        fixLocation();
                    }
                    break;
            }
        }
    };

    /**
     * Adds a POI bubble to root and animates it, then gives the selected marker the "on" icon for
     * the POI type, anchored at bottom centre. A typeId not in the switch leaves icon null.
     */
    public void onShowBubble(Poi poi, PinType pinType) {
        View poiBubbleView = PoiBubbleView.add(root, poi, pinType, onPinFixLocation);
        animateShowBubble(poiBubbleView, new LatLng(poi.lat, poi.lng));

        Drawable icon = null;
        switch (poi.typeId) {
            case Pin.PORT_TYPE_ID:
                icon = ContextCompat.getDrawable(getContext(), R.drawable.pin_marine_on);
                break;
            case Pin.COLLECTOR_TYPE_ID:
                icon = ContextCompat.getDrawable(getContext(), R.drawable.pin_yellow_on);
                break;
            case Pin.INFO_TYPE_ID:
                icon = ContextCompat.getDrawable(getContext(), R.drawable.pin_red_on);
                break;
            case Pin.ATTRACTIONS_TYPE_ID:
                icon = ContextCompat.getDrawable(getContext(), R.drawable.pin_wine_on);
                break;
            case Pin.GAS_TYPE_ID:
                icon = ContextCompat.getDrawable(getContext(), R.drawable.pin_blue_on);
                break;
            case Pin.OTHER_TYPE_ID:
                icon = ContextCompat.getDrawable(getContext(), R.drawable.pin_green_on);
                break;
        }
        // This must come after animateShowBubble, whose resetSelectedPins would otherwise move the
        // marker back to ZERO_POINT.
        selectedMarker.setAnchor(new PointF(0.5f, 1f));
        selectedMarker.setPoint(new LatLng(poi.lat, poi.lng));
        selectedMarker.setMarker(icon);
    }


    /**
     * Ferries are highlighted by their own overlay rather than selectedMarker. setSelected runs
     * after animateShowBubble has cleared the previous selection.
     */
    public void onShowBubble(Ferry ferry) {
        View ferryBubbleView = FerryBubbleView.add(root, ferry, onPinFixLocation);
        animateShowBubble(ferryBubbleView, new LatLng(ferry.approximatedLat, ferry.approximatedLng));

        ferriesOverlay.setSelected(ferry);
    }

    /**
     * Unlike POI pins, the user marker is anchored at its centre, (0.5, 0.5), over the point.
     */
    public void onShowBubble(User user) {
        View userBubbleView = UserBubbleView.add(root, user, onPinFixLocation, onUserChat);
        animateShowBubble(userBubbleView, new LatLng(user.lat, user.lng));

        Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.marker_userpoint_on);
        selectedMarker.setAnchor(new PointF(0.5f, 0.5f));
        selectedMarker.setPoint(new LatLng(user.lat, user.lng));
        selectedMarker.setMarker(icon);
    }

    /**
     * Used for a cluster in which every user is anonymous: the bubble gets no user, sits at the
     * cluster's position, and no marker is highlighted.
     */
    private void onShowAnonymousBubble(Cluster<ClusterItem> cluster) {
        View userBubbleView = UserBubbleView.add(root, null, onPinFixLocation, onUserChat);
        animateShowBubble(userBubbleView, cluster.getPosition());
    }

    private void onShowUserList(ArrayList<User> users) {
        Intent newIntent = UserListActivity.newIntent(getContext(), users);
        getContext().startActivity(newIntent);
    }

    /**
     * Clears the selection, cancels running bubble and zoom animators, pans to the position and
     * resets the toolbar and banner offsets. With no bubble open, the new one rises from its
     * measured height to 0. With one open, the old and new bubbles slide sideways together.
     */
    private void animateShowBubble(final View bubbleView, LatLng position) {
        resetSelectedPins();
        // True when the point is left of the map's centre, and then the bubbles move right.
        // Example: width 1080, x 300 gives true and end 1080, so the old bubble goes from 0 to
        // 1080 while the new one goes from -1080 to 0.
        boolean isMapRight = map.getProjection().toPixels(position, null).x < map.getWidth() / 2;

        if (bubbleAnim != null && bubbleAnim.isRunning()) {
            bubbleAnim.cancel();
        }
        if (zoomContainerAnimator != null && zoomContainerAnimator.isRunning()) {
            zoomContainerAnimator.cancel();
        }

        map.getController().animateTo(position);
        // Called without a null check, so the toolbar listener must be set before any bubble
        // opens.
        onToggleToolbarVisibilityListener.onMove(0);
        dataProblemIndicator.setTranslationY(0);

        if (this.bubbleView == null) {
            this.bubbleView = bubbleView;
            // Measuring before layout gives getMeasuredHeight a starting value for the slide.
            this.bubbleView.measure(-1, -1);
            bubbleAnim = ValueAnimator.ofInt(this.bubbleView.getMeasuredHeight(), 0);
            bubbleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer value = (Integer) animator.getAnimatedValue();
                    // getHeight can still be 0 before layout, and then the min keeps the map from
                    // moving down. Example, height 400: value 400 gives offset 0; value 0 gives
                    // offset -200 and fixLocation -400.
                    float offset = Math.min((value - MapFragment.this.bubbleView.getHeight()) / 2, 0);
                    MapFragment.this.bubbleView.setTranslationY(value);
                    mapContainer.setTranslationY(offset);
                    fixLocation.setTranslationY(value - MapFragment.this.bubbleView.getHeight());
                }
            });
            bubbleAnim.setDuration(200);
            bubbleAnim.setInterpolator(INTERPOLATOR);
            bubbleAnim.start();

            // The zoom buttons slide away only if they rest at 0. Hidden controls (300) are left
            // alone.
            if (zoomContainer.getTranslationX() == 0) {
                zoomContainerAnimator = ValueAnimator.ofInt(0, zoomContainer.getWidth());
                zoomContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        Integer value = (Integer) animator.getAnimatedValue();
                        zoomContainer.setTranslationX(value);
                    }
                });
                zoomContainerAnimator.setDuration(200);
                zoomContainerAnimator.setInterpolator(INTERPOLATOR);
                zoomContainerAnimator.start();
            }
        } else {
            // slide the old bubble out sideways and the new one in
            final View oldBubble = this.bubbleView;
            this.bubbleView = bubbleView;
            final int end = (isMapRight ? 1 : -1) * map.getWidth();
            bubbleAnim = ValueAnimator.ofInt(0, end);
            bubbleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                // Per-animation flag so that the fix-location follow-up starts once, on the first
                // frame after the new bubble has a laid-out height.
                private boolean isStartedFixLocationAnim;

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer value = (Integer) animator.getAnimatedValue();
                    oldBubble.setTranslationX(value);
                    MapFragment.this.bubbleView.setTranslationX(value + end * -1);

                    if (MapFragment.this.bubbleView.getHeight() > 0 && !isStartedFixLocationAnim) {
                        // Moves the button from its current offset to the new bubble's height in
                        // 150 ms, and the map by half that. Example: old bubble 400, new bubble
                        // 300, so fixLocation goes from -400 to -300 and the map from -200 to
                        // -150.
                        ValueAnimator fixLocationAnimator = ValueAnimator.ofFloat(fixLocation.getTranslationY(), -MapFragment.this.bubbleView.getHeight());
                        fixLocationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                Float diff = (Float) animator.getAnimatedValue();
                                fixLocation.setTranslationY(diff);
                                mapContainer.setTranslationY(diff / 2);
                            }
                        });
                        fixLocationAnimator.setDuration(150);
                        fixLocationAnimator.setInterpolator(INTERPOLATOR);
                        fixLocationAnimator.start();
                        isStartedFixLocationAnim = true;
                    }
                }
            });
            bubbleAnim.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // The old bubble is removed on both end and cancel, so a quick further
                    // selection that cancels this slide still removes it.
                    root.removeView(oldBubble);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    root.removeView(oldBubble);
                }
            });
            bubbleAnim.setDuration(200);
            bubbleAnim.setInterpolator(INTERPOLATOR);
            bubbleAnim.start();
        }
    }

    /**
     * Clears both highlight forms: the ferry overlay's selection and the shared marker, which is
     * parked at ZERO_POINT.
     */
    private void resetSelectedPins() {
        ferriesOverlay.setSelected(null);
        selectedMarker.setPoint(ZERO_POINT);
    }

    /**
     * Recentres on the pin MapHelper holds as selected, after matching its type against the entity
     * TYPE constants. No selection or an unmatched type does nothing, and ferries use their
     * approximated coordinates, as the bubble does.
     */
    private final View.OnClickListener onPinFixLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MapObject object = mapHelper.getSelectedPin();

            if (object != null) {

                // type codes: 1001 - poi, 1003 - ferry, 1002 - user
                LatLng location = null;
                if (object.type == Poi.TYPE) {
                    GA.event(R.string.ga_category_map, R.string.ga_map_poi);
                    final Poi poi = (Poi) object;
                    location = new LatLng(poi.lat, poi.lng);
                } else if (object.type == Ferry.TYPE) {
                    GA.event(R.string.ga_category_map, R.string.ga_map_poi);
                    final Ferry ferry = (Ferry) object;
                    location = new LatLng(ferry.approximatedLat, ferry.approximatedLng);
                } else if (object.type == User.TYPE) {
                    GA.event(R.string.ga_category_map, R.string.ga_map_user);
                    final User user = (User) object;
                    location = new LatLng(user.lat, user.lng);
                }

                if (location != null) {
                    map.getController().animateTo(location);
                }
            }
        }
    };

    /**
     * Opens the chat with a mention of the selected user's profile id, name and car number. Pins
     * with another typeId are ignored, and the host activity must be MainActivity.
     */
    private View.OnClickListener onUserChat = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Pin pin = (Pin) mapHelper.getSelectedPin();
            if (pin.typeId == Pin.USER_TYPE_ID) {
                final User user = (User) pin;
                GA.event(R.string.ga_category_map, R.string.ga_map_mention);
                ((MainActivity) getActivity()).navigateToChatWithMention(user.profileId, user.name, user.carNumber);
            }
        }
    };

    /**
     * Each pin listener casts its data back to the entity type that onShow stored.
     */
    private OnPinClickListener onPoiPinClickListener = new OnPinClickListener() {
        @Override
        public void onPinClick(MapPin marker) {
            mapHelper.poiClick((Poi) marker.getData());
        }
    };

    private OnPinClickListener onUserPinClickListener = new OnPinClickListener() {
        @Override
        public void onPinClick(MapPin marker) {
            mapHelper.userClick((User) marker.getData());
        }
    };

    /**
     * Zooms in by two levels around the cluster, animated, while the map is below its maximum
     * zoom. Example: from 12 with a maximum of 18, it goes to 14.
     */
    private OnClusterClickListener onPoiClusterClickListener = new OnClusterClickListener() {
        @Override
        public void onClusterClick(final Cluster<ClusterItem> cluster) {
            if (map.getZoomLevel() < map.getMaxZoomLevel()) {
                float newZoom = map.getZoomLevel() + 2;
                map.getController().setZoomAnimated(newZoom, cluster.getPosition(), true, false);
            }
        }
    };

    /**
     * Collects the users in reverse item order, counting those whose profileId is 0 or less.
     * Example: three users all at 0 gives count 3 == size, so the anonymous bubble opens; if one
     * has profileId 42, the list of all three opens, anonymous users included.
     */
    private OnClusterClickListener onUsersClusterClickListener = new OnClusterClickListener() {
        @Override
        public void onClusterClick(final Cluster<ClusterItem> cluster) {
            List<ClusterItem> items = (List<ClusterItem>) cluster.getItems();
            ArrayList<User> users = new ArrayList<>();
            int count = 0;
            int size = items.size();
            for (int i = size - 1; i > -1; i--) {
                User user = (User) items.get(i).getData();
                users.add(user);
                if (user.profileId <= 0) {
                    count++;
                }
            }

            // every user in the cluster is anonymous
            if (count == size) {
                onShowAnonymousBubble(cluster);
            } else {
                onShowUserList(users);
            }
        }
    };

    /**
     * Starts a reload and slides the banner up from 0 to -300 px. The banner stays VISIBLE and
     * simply moves out of view.
     */
    private View.OnClickListener onRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mapHelper.reload();
            if (problemAnimator != null && problemAnimator.isRunning()) {
                problemAnimator.cancel();
            }
            problemAnimator = ValueAnimator.ofInt(0, -300);
            problemAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    dataProblemIndicator.setTranslationY((Integer) animator.getAnimatedValue());
                }
            });
            problemAnimator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                }
            });
            problemAnimator.start();
        }
    };

    public void setOnOpenLayerFilterListener(OnOpenLayerFilterListener onOpenLayerFilterListener) {
        this.onOpenLayerFilterListener = onOpenLayerFilterListener;
    }

    public void setOnToggleToolbarVisibilityListener(OnToggleToolbarVisibilityListener onToggleToolbarVisibilityListener) {
        this.onToggleToolbarVisibilityListener = onToggleToolbarVisibilityListener;
    }

    public void refresh() {
        // Same reload as a banner tap, without moving the banner.
        mapHelper.reload();
    }

    /**
     * Centres on the user only when a location fix exists and lies inside the tile source's scroll
     * bounds. Otherwise a toast is shown.
     */
    private void fixLocation() {
        final LatLng myLocation = userOverlay.getMyLocation();
        if (myLocation != null && map.getScrollableAreaBoundingBox().contains(myLocation)) {
            map.getController().animateTo(myLocation, true);
        } else {
            Toast.makeText(getContext(), R.string.cant_detect_location, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels a running hide, then slides the banner from -300 down to 0. It sets VISIBLE at the
     * start, since onViewCreated left it GONE, and again at the end.
     */
    public void onShowLoadingProblem() {
        if (problemAnimator != null && problemAnimator.isRunning()) {
            problemAnimator.cancel();
        }
        problemAnimator = ValueAnimator.ofInt(-300, 0);
        problemAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                dataProblemIndicator.setTranslationY((Integer) animator.getAnimatedValue());
            }
        });
        problemAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                dataProblemIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                dataProblemIndicator.setVisibility(View.VISIBLE);
            }
        });
        problemAnimator.start();

    }
}
