/*
 * Describes the GET request for the update rule of one app name and version. The two @Path fields
 * fill the matching placeholders in the route, and the inherited dev flag picks the host. The
 * constructor is private, so instances come only from VersionInfoMethodBuilder.
 */
package com.norlavia.android.versiontracker;

import android.support.annotation.Keep;

import com.norlavia.android.annotations.Path;
import com.norlavia.android.annotations.GET;

@GET("/api/v1/{appName}/android/version/{version}/updaterule")
@Keep
public class VersionInfoMethod extends BaseVersionServiceMethod {

    @Path
    public final String appName;

    @Path
    public final String version;

    private VersionInfoMethod(boolean dev, String appName, String version) {
        super(dev);
        this.appName = appName;
        this.version = version;
    }

    public final static class VersionInfoMethodBuilder {
        private String appName;
        private String version;
        private boolean isDev;

        public VersionInfoMethodBuilder setDev(boolean dev) {
            this.isDev = dev;
            return this;
        }

        public VersionInfoMethodBuilder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public VersionInfoMethodBuilder setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Fields never set go in as null or false; build checks none of them.
         */
        public VersionInfoMethod build() {
            return new VersionInfoMethod(isDev, appName, version);
        }
    }

}
