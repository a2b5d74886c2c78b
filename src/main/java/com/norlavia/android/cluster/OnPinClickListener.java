package com.norlavia.android.cluster;

/**
 * The same pin tap as com.norlavia.android.map.OnPinClickListener, so one listener serves single
 * pins and clustered ones.
 */
public interface OnPinClickListener extends com.norlavia.android.map.OnPinClickListener {
}
