package retrofit2;

import b.ab;
import b.ac;
import b.s;
import b.t;
import b.w;

/**
 * Callbacks for each part of a request. build() produces the final request from the builder it is
 * given.
 */
public interface RequestAdapter {

    void setRelativeUrl(String value);

    void addHeader(String name, String value);

    void addPathParam(String name, String value, boolean encoded);

    void addQueryParam(String name, String value, boolean encoded);

    void addFormField(String name, String value, boolean encoded);

    void addPart(s headers, ac body);

    void addPart(w.b_2 part);

    void setBody(ac body);

    /**
     * baseUrl is the URL passed in by the caller. Implementations may ignore the other callbacks.
     */
    ab build(ab.a_2 requestBuilder, t baseUrl,
             String method, ac body);

}
