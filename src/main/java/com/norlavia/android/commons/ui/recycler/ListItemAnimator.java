package com.norlavia.android.commons.ui.recycler;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Adds, removes and moves animate; a changed row is redrawn in place without the cross-fade.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
