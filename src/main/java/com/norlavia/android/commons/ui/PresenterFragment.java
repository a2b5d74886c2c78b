/*
 * Fragment counterpart of the presenter activity: each lifecycle callback runs the framework's
 * super first and then the controller, so presenters see the state the framework has just set. It
 * also keeps the bundle from onCreate for later reads and offers a typed lookup inside its root
 * view.
 */
package com.norlavia.android.commons.ui;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlavia.android.commons.background.BackgroundCaller;
import com.norlavia.android.commons.background.BackgroundContext;

public class PresenterFragment extends Fragment {

    private PresenterController presenterController = new PresenterController();

    private Bundle savedState;

    protected BackgroundCaller bg;

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bg = new BackgroundCaller(getBgInstance());

        // Kept for getSavedState; it is null on a first creation, because Android passes no bundle
        // then.
        savedState = savedInstanceState;
        // Only presenters added before this point receive create.
        presenterController.create(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns whatever the base fragment gives, which is null unless a subclass inflates its
        // own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();

        presenterController.start();
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        presenterController.resume();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();

        presenterController.pause();
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();

        presenterController.stop();
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        presenterController.saveState(outState);
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();

        presenterController.destroy();
    }

    protected BackgroundContext getBgInstance() {
        return BackgroundContext.getInstance();
    }

    public <T extends Presenter> T addPresenter(T presenter) {
        return presenterController.add(presenter);
    }

    /**
     * Searches only inside the fragment's root view, so onCreateView must already have returned a
     * view.
     */
    public <T extends View> T findView(@IdRes int id) {
        return (T) getView().findViewById(id);
    }

    /**
     * True only while attached to a running host: added, not detached, and with an activity
     * present.
     */
    public boolean isAlive() {
        return isAdded() && !isDetached() && getActivity() != null;
    }

    @Nullable
    public Bundle getSavedState() {
        return savedState;
    }
}
