/*
 * Declares the steps that collect the pieces of an HTTP request: relative URL, headers, path and
 * query values, form fields, multipart parts and body. The build step then turns an OkHttp
 * builder, base URL, method and body into the request.
 */
package retrofit2;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public interface RequestAdapter {

    void setRelativeUrl(String value);

    void addHeader(String name, String value);

    void addPathParam(String name, String value, boolean encoded);

    void addQueryParam(String name, String value, boolean encoded);

    void addFormField(String name, String value, boolean encoded);

    void addPart(Headers headers, RequestBody body);

    void addPart(MultipartBody.Part part);

    void setBody(RequestBody body);

    Request build(Request.Builder requestBuilder, HttpUrl baseUrl,
             String method, RequestBody body);

}
