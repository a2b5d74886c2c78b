/*
 * Base for lifecycle-driven logic that a host screen forwards its callbacks to; create stores the
 * saved bundle and builds the background caller, and every other hook is an empty override point.
 */
package com.norlavia.android.commons.ui;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.norlavia.android.commons.background.BackgroundCaller;
import com.norlavia.android.commons.background.BackgroundContext;

public class Presenter {

    private Bundle savedState;

    public BackgroundCaller background;

    /**
     * Subclasses must call super so the background caller is built before they use it.
     */
    @CallSuper
    public void create(@Nullable Bundle savedInstanceState) {
        savedState = savedInstanceState;

        background = new BackgroundCaller(getBgInstance());
    }

    public void start() {
    }

    public void resume() {
    }

    public void afterResume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void saveState(Bundle outState) {
    }

    public void destroy() {
    }

    protected BackgroundContext getBgInstance() {
        return BackgroundContext.getInstance();
    }
}
