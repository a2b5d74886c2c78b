package retrofit2;

import b.ab;
import b.ac;
import b.s;
import b.t;
import b.w;

/**
 * Each create() call returns a new adapter, and every instance ignores all per-parameter
 * callbacks.
 */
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
            public void addPart(s headers, ac body) {

            }

            @Override
            public void addPart(w.b_2 body) {

            }

            @Override
            public void setBody(ac body) {

            }

            @Override
            public ab build(ab.a_2 requestBuilder, t url, String method, ac body) {
                // The request comes only from the passed url, method and body. Anything sent to
                // the add or set methods is dropped.
                return requestBuilder
                        .a(url)
                        .a(method, body)
                        .a();
            }
        };
    }

}
