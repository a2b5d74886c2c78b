/*
 * Opens a TLS socket with the default SSL context after starting the stub server, then checks that
 * SSLUtils.NullHostNameVerifier returns false for a host name that the session's certificate does
 * not carry.
 */
package com.norlavia.android.comments.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import ru.mibevia.parom.AppRun;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SSLUtilsTest {

    /** The host name verifier refuses a host that the server's certificate does not name. */
    @Test
    public void hostNameVerifierRefusesHostNotInCertificate() throws Exception {
        AppRun.stub();
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("api.map.example", 443)) {
            // getSession performs the handshake if it has not happened yet, so the verifier sees
            // the server's certificate.
            assertFalse(new SSLUtils.NullHostNameVerifier().verify("other-host.example", socket.getSession()));
        }
    }
}
