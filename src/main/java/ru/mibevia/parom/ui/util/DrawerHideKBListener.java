package ru.mibevia.parom.ui.util;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

import com.norlavia.android.commons.util.Utils;

/**
 * Hides the soft keyboard as soon as the drawer starts to move, so it does not cover the drawer.
 */
public class DrawerHideKBListener extends DrawerLayout.SimpleDrawerListener {

    private final Activity activity;

    public DrawerHideKBListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState != DrawerLayout.STATE_IDLE) {
            Utils.hideKeyboard(activity);
        }
    }
}
