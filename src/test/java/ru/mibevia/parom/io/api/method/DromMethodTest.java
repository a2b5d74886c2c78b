/*
 * Checks that DromMethod.makeQueryWithSalt signs its parameters. The test recomputes the expected
 * secret as the SHA-256 of the values, concatenated in sorted key order, followed by the salt,
 * then compares the whole query string.
 */
package ru.mibevia.parom.io.api.method;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import ru.mibevia.parom.io.api.SortedParams;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DromMethodTest {

    /** The secret signs the values in key order, multi-values comma-joined, then the manifest's salt. */
    @Test
    public void signsSortedValuesWithManifestSalt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // ids is added as 2 and then 1, and the expected "2,1" shows that values under one key
        // keep their insertion order. The keys themselves sort as app_id, ids, timestamp.
        final SortedParams params = new SortedParams()
                .param("timestamp", 1500L).param("app_id", DromMethod.getAppId(context))
                .param("ids", 2).param("ids", 1);
        final String query = DromMethod.makeQueryWithSalt(params, context);
        final String expected = sha256("parom-app" + "2,1" + "1500" + "parom-stub-salt");
        // The multi-value key repeats as ids[]. The secret takes its alphabetical slot between ids
        // and timestamp, and every pair, the last included, ends with &.
        assertEquals("app_id=parom-app&ids[]=2&ids[]=1&secret=" + expected + "&timestamp=1500&", query);
    }

    private static String sha256(String s) throws Exception {
        final StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
