/*
 * Callback through which FerriesOverlay reports the Ferry whose icon was tapped.
 */
package ru.mibevia.parom.ui.widget.map;

import ru.mibevia.parom.entity.Ferry;

public interface OnFerryClickListener {

    void onFerryClick(Ferry ferry);
}
