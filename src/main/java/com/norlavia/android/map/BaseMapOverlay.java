package com.norlavia.android.map;

import com.mapbox.mapboxsdk.overlay.SafeDrawOverlay;

/**
 * Base for overlays that draw on the map's safe canvas.
 */
public abstract class BaseMapOverlay extends SafeDrawOverlay {
}
