/*
 * Supplies a request adapter that keeps no state: every add and set call returns without recording
 * anything. The finished request therefore depends only on what is passed to build. Each call to
 * create makes a new anonymous adapter, and its build hands the given URL, method and body to the
 * caller's OkHttp builder.
 */
package retrofit2;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

final class DefaultRequestAdapterFactory implements RequestAdapterFactory {

    @Override
    public RequestAdapter create() {
        return new RequestAdapter() {

            @Override
            public void setRelativeUrl(String value) {

            }

            @Override
            public void addHeader(String name, String value) {

            }

            @Override
            public void addPathParam(String name, String value, boolean encoded) {

            }

            @Override
            public void addQueryParam(String name, String value, boolean encoded) {

            }

            @Override
            public void addFormField(String name, String value, boolean encoded) {

            }

            @Override
            public void addPart(Headers headers, RequestBody body) {

            }

            @Override
            public void addPart(MultipartBody.Part body) {

            }

            @Override
            public void setBody(RequestBody body) {

            }

            @Override
            public Request build(Request.Builder requestBuilder, HttpUrl url, String method, RequestBody body) {
                // Headers, parts or fields given earlier are not applied here. OkHttp's own method
                // rules still hold, so a GET with a non-null body or a POST with a null body
                // throws.
                return requestBuilder
                        .url(url)
                        .method(method, body)
                        .build();
            }
        };
    }

}
