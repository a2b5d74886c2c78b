package ru.mibevia.parom.io.api.method;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import ru.mibevia.parom.AppRun;
import ru.mibevia.parom.io.api.SortedParams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DromMethodTest {

    /** The secret signs the values in key order, multi-values comma-joined, then the manifest's salt. */
    @Test
    public void signsSortedValuesWithManifestSalt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SortedParams params = new SortedParams()
                .param("timestamp", 1500L).param("app_id", DromMethod.getAppId(context))
                .param("ids", 2).param("ids", 1);
        final String query = DromMethod.makeQueryWithSalt(params, context);
        final String expected = sha256("parom-app" + "2,1" + "1500" + "parom-stub-salt");
        assertEquals("app_id=parom-app&ids[]=2&ids[]=1&secret=" + expected + "&timestamp=1500&", query);
    }

    /** The stub server checks the signature as the app makes it: the app's news request is
     * answered, the same request with a signed value changed is refused. */
    @Test
    public void stubAcceptsSignedRequestAndRefusesChangedOne() throws Exception {
        AppRun.stub();
        final Context context = RuntimeEnvironment.getApplication();
        assertTrue(new DromNewsApiMethod(context).execute().body.contains("\"success\":true"));
        final Request signed = new DromNewsApiMethod(context).makeNewRequest().build();
        final Request changed = signed.newBuilder().url(signed.urlString().replace("is_test=0", "is_test=1")).build();
        final String body = new OkHttpClient().newCall(changed).execute().body().string();
        assertTrue(body, body.contains("\"success\":false") && body.contains("\"code\":401"));
    }

    private static String sha256(String s) throws Exception {
        final StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
