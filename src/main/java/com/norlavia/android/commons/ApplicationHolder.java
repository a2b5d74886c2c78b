/*
 * Keeps one process-wide Application in a static field. setApplication must run before either
 * getter is called, or both getters return null.
 */
package com.norlavia.android.commons;

import android.app.Application;

public class ApplicationHolder {
    private static Application application;

    @Deprecated
    public static Application getApplication() {
        return application;
    }

    public static Application requireApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        ApplicationHolder.application = application;
    }
}
