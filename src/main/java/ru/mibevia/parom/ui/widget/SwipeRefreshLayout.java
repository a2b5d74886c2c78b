package ru.mibevia.parom.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container, the support one under the app's package.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
