/*
 * Holds presenters in insertion order and passes each lifecycle call to all of them in that order.
 * Nothing removes presenters, and a presenter added twice receives every call twice.
 */
package com.norlavia.android.commons.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PresenterController {

    private List<Presenter> presenters = new ArrayList<>();

    /**
     * Returns its argument so callers can register and assign in one expression.
     */
    public <T extends Presenter> T add(T presenter) {
        presenters.add(presenter);
        return presenter;
    }

    public void create(@Nullable Bundle savedInstanceState) {
        for (Presenter presenter: presenters) {
            presenter.create(savedInstanceState);
        }
    }

    public void start() {
        for (Presenter presenter: presenters) {
            presenter.start();
        }
    }

    public void resume() {
        for (Presenter presenter: presenters) {
            presenter.resume();
        }

        for (Presenter presenter: presenters) {
            presenter.afterResume();
        }
    }

    public void pause() {
        for (Presenter presenter: presenters) {
            presenter.pause();
        }
    }

    public void stop() {
        for (Presenter presenter: presenters) {
            presenter.stop();
        }
    }

    public void saveState(Bundle outState) {
        for (Presenter presenter: presenters) {
            presenter.saveState(outState);
        }
    }

    public void destroy() {
        for (Presenter presenter: presenters) {
            presenter.destroy();
        }
    }
}
