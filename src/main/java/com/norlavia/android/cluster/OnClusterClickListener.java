/*
 * Callback that ClusterClickHandler calls with the tapped cluster pin.
 */
package com.norlavia.android.cluster;

public interface OnClusterClickListener {
    void onClusterClick(Cluster<ClusterItem> cluster);
}
