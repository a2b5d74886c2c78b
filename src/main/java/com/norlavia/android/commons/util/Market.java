/*
 * Builds the store page intent for a package through Utils.getStoreIntent.
 */
package com.norlavia.android.commons.util;

import android.content.Intent;

public class Market {

    public static Intent newAppPageIntent(String packageName) {
        return Utils.getStoreIntent(packageName);
    }
}
