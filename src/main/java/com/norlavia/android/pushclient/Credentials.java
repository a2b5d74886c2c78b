/*
 * Holds a user auth token and its provider name as one value. It is read from or written to shared
 * preferences under the keys auth_token and auth_provider. Equality covers both fields and allows
 * nulls, so the state store can compare a requested login against the one already registered.
 */
package com.norlavia.android.pushclient;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

@SuppressWarnings("SimplifiableIfStatement")
class Credentials {
    public final String token;
    public final String provider;

    public Credentials(SharedPreferences pref) {
        token = pref.getString("auth_token", null);
        provider = pref.getString("auth_provider", null);
    }

    public Credentials(String token, String provider) {
        this.token = token;
        this.provider = provider;
    }

    /**
     * Writes both keys on the caller's editor without applying it, so the caller can chain more
     * puts into one apply; a null argument writes null to both keys.
     */
    public static SharedPreferences.Editor saveTo(SharedPreferences.Editor editor, @Nullable Credentials credentials) {
        return editor
                .putString("auth_token", credentials == null ? null : credentials.token)
                .putString("auth_provider", credentials == null ? null : credentials.provider);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Credentials that = (Credentials) o;

        // Two null tokens count as equal, and likewise two null providers, so an empty saved state
        // equals a request made with nulls.
        if (token != null ? !token.equals(that.token) : that.token != null) return false;
        return provider != null ? provider.equals(that.provider) : that.provider == null;

    }

    @Override
    public int hashCode() {
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + (provider != null ? provider.hashCode() : 0);
        return result;
    }
}
