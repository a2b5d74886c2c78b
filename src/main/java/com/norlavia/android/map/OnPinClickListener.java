/*
 * Callback for a tap on a map pin; it receives the tapped MapPin.
 */
package com.norlavia.android.map;

import com.norlavia.android.cluster.MapPin;

public interface OnPinClickListener {
    void onPinClick(MapPin pin);
}
