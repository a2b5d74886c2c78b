/*
 * A base class for signed API calls. makeNewRequest starts a parameter set with app_id and a
 * millisecond timestamp, lets the subclass add its own parameters through fill, then lets
 * makeQueryWithSalt append a secret and render the query. The app id and the salt token are read
 * from the application's manifest meta-data. The method code passed to the constructor decides
 * where the query goes: into the URL for GET and DELETE, or into a form-encoded body for POST and
 * for any other code, which is sent as PUT. Every request carries a build-version header and an OS
 * header.
 */
package ru.mibevia.parom.io.api.method;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.norlavia.android.commons.info.AppInfo;

import ru.mibevia.parom.io.api.Hex;
import ru.mibevia.parom.io.api.SortedParams;

public abstract class DromMethod extends OkHttpApiMethod {
    protected static final int GET = 0;
    protected static final int POST = 1;
    protected static final int PUT = 2;
    protected static final int DELETE = 3;
    /**
     * The application context is stored rather than the caller's context, so an activity passed in
     * is not kept alive by the method object.
     */
    protected final Context context;
    private final int method;

    public DromMethod(Context context, int method) {
        this.context = context.getApplicationContext();
        this.method = method;
    }

    /**
     * Builds the request to {@link #getBaseUrl()}: the signed parameters go into the query
     * for GET and DELETE and into a form body otherwise.
     *
     * @return request builder
     */
    @Override
    protected Request.Builder makeNewRequest() {
        final SortedParams sortedParams = new SortedParams();
        sortedParams.param("app_id", getAppId(context));
        // The timestamp changes on each call, so the secret differs from one request to the next.
        sortedParams.param("timestamp", System.currentTimeMillis());
        final String query = makeQueryWithSalt(fill(sortedParams), context);
        final Request.Builder builder;
        if (method == GET) {
            builder = new Request.Builder().url(getBaseUrl() + "?" + query).get();
        } else if (method == DELETE) {
            builder = new Request.Builder().url(getBaseUrl() + "?" + query).delete();
        } else {
            // The URL is logged only on the body-carrying branch, under OkHttpApiMethod's tag.
            Log.d(OkHttpApiMethod.class.getSimpleName(), getBaseUrl());
            final RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query);
            builder = new Request.Builder().url(getBaseUrl());
            // POST uses post; every other value, PUT included, uses put.
            if (method == POST) {
                builder.post(requestBody);
            } else {
                builder.put(requestBody);
            }
        }
        builder.addHeader("APP-BUILD-VERSION", AppInfo.getBuildVersion());
        builder.addHeader("OS", "android");
        return builder;
    }

    protected abstract String getBaseUrl();
    protected abstract SortedParams fill(SortedParams params);

    public static String makeQueryWithSalt(SortedParams model, Context context) {
        // The hash is computed before "secret" is added, so the secret never covers itself. The
        // input is every value in sorted key order, followed by the token: with app_id=[A],
        // is_test=[0] and timestamp=[T], the hashed string is "A0T" plus the token. The secret
        // then takes its sorted position in the query.
        model.param("secret", Hex.sha256(model.getParams().values(), getAppToken(context)));
        return model.toQuery();
    }

    /**
     * Reads the drom_token meta-data entry of the app's own package. A failed package lookup is
     * rethrown unchecked.
     */
    public static String getAppToken(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
            ).metaData.getString("drom_token");
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Uses the same meta-data lookup as getAppToken, with the drom_app_id key.
     */
    public static String getAppId(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
            ).metaData.getString("drom_app_id");
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
}
