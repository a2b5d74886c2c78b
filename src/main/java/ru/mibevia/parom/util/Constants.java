/*
 * Holds the app's shared string constants: at top level, the action strings, the sender id and the
 * helper app's package name; in the nested API class, the schedule and ferry service addresses, a
 * tracking prefix, the API version, the app's display name and two notification keys.
 */
package ru.mibevia.parom.util;

public class Constants {
    public static final String GAS_ACTION = "gas-app://app.gas.vendor.example";
    public static final String ACTION_MAIN = "ferry.vendor.example";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GAS_APP_PACKAGE = "ru.mibevia.gashelper";

    public static class API {
        public static final String SCHEDULE_URL = "http://ferry.vendor.example/schedule-mobile-app-js-links/";
        public static final String DROM_URL = "https://api.vendor.example/v1.1/ferry";
        public static final String TRACK_PREFIX = "cra";

        public static final String DROM_VERSION = "v1.1";
        public static final String APP_NAME = "Крым Паром";

        public static final String NOTIFICATION_DEBUG_KEY = "YOUR_NOTIFICATION_DEBUG_KEY";
        public static final String NOTIFICATION_PROD_KEY = "YOUR_NOTIFICATION_PROD_KEY";
    }

}
