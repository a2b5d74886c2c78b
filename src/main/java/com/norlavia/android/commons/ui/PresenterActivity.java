/*
 * Activity that forwards each lifecycle callback, after the framework's super call, to its
 * registered presenters through one controller, and gives subclasses a background caller and a
 * typed view lookup. Presenters must be added before onCreate reaches the controller, because
 * create only visits presenters already in the list.
 */
package com.norlavia.android.commons.ui;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.norlavia.android.commons.background.BackgroundCaller;
import com.norlavia.android.commons.background.BackgroundContext;

public class PresenterActivity extends AppCompatActivity {

    private PresenterController presenterController = new PresenterController();

    protected BackgroundCaller bg;

    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the presenters are created, so it exists for every later callback.
        bg = new BackgroundCaller(getBgInstance());

        presenterController.create(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        presenterController.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        presenterController.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        presenterController.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        presenterController.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        presenterController.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        presenterController.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar Up arrow closes this screen rather than navigating to a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Override point for supplying a different background context; the default is the shared
     * instance.
     */
    protected BackgroundContext getBgInstance() {
        return BackgroundContext.getInstance();
    }

    public <T extends Presenter> T addPresenter(T presenter) {
        return presenterController.add(presenter);
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails at the caller's assignment.
     */
    public <T extends View> T findView(@IdRes int id) {
        return (T) findViewById(id);
    }
}
