/*
 * Tests how Handshake describes a TLS session, both from an SSLSession and from values passed in
 * directly. The first test runs a real TLS handshake over loopback using a PKCS12 key store from
 * the test resources. It then checks each field against the live session. The second test feeds
 * proxy sessions with missing values, checks that they are refused, and checks that an unverified
 * peer yields empty certificate lists. The last test checks value equality.
 */
package handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;

import org.junit.Test;

public class HandshakeTest {

    /**
     * This password both opens server.p12 and unlocks its private key, so the resource must use
     * the same password for both.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Test
    public void describesARealTlsSession() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream stream = getClass().getResourceAsStream("server.p12")) {
            store.load(stream, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store is also used as the trust store, so the client trusts the server's own
        // certificate and the handshake succeeds without any authority.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort; the backlog of 1 fits the single client.
        try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            // The server side swallows its IO errors, so any handshake failure surfaces in the
            // client's startHandshake instead.
            Thread peer = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    // The read blocks until the client closes its socket, which keeps the server
                    // end open while the client inspects the session.
                    socket.getInputStream().read();
                } catch (IOException ignored) {
                }
            });
            peer.start();
            try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                client.startHandshake();
                SSLSession session = client.getSession();

                Handshake handshake = Handshake.get(session);

                assertEquals(session.getProtocol(), handshake.getTlsVersion().javaName());
                assertEquals(session.getCipherSuite(), handshake.getCipherSuite().javaName());
                assertEquals(Arrays.asList(session.getPeerCertificates()), handshake.getPeerCertificates());
                // The server never asks for client authentication, so the client sends no
                // certificate and the local list is empty.
                assertTrue(handshake.getLocalCertificates().isEmpty());
            }
            // Closing the client socket ends the peer's read; the five-second limit stops a stuck
            // peer from hanging the test.
            peer.join(5000);
        }
    }

    /**
     * Every other method returns null, so getLocalCertificates gives null, and any method with a
     * primitive result would fail with NullPointerException when unboxed.
     */
    private static SSLSession session(String cipherSuite, String protocol) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] { SSLSession.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCipherSuite":
                            return cipherSuite;
                        case "getProtocol":
                            return protocol;
                        case "getPeerCertificates":
                            // This is how an unverified peer reports itself, and Handshake.get
                            // must turn it into an empty list rather than fail.
                            throw new SSLPeerUnverifiedException("no peer");
                        default:
                            return null;
                    }
                });
    }

    @Test
    public void incompleteSessionsAndValuesAreRefused() {
        // The messages are compared exactly, so changing the text in Handshake breaks these
        // assertions.
        assertEquals("cipherSuite == null",
                assertThrows(IllegalStateException.class, () -> Handshake.get(session(null, "TLSv1.3"))).getMessage());
        assertEquals("tlsVersion == null",
                assertThrows(IllegalStateException.class, () -> Handshake.get(session("TLS_AES_128_GCM_SHA256", null))).getMessage());
        Handshake unverified = Handshake.get(session("TLS_AES_128_GCM_SHA256", "TLSv1.3"));
        // Both lists come out empty: the thrown SSLPeerUnverifiedException and the null local
        // certificates each end as an empty list.
        assertTrue(unverified.getPeerCertificates().isEmpty() && unverified.getLocalCertificates().isEmpty());

        List<Certificate> none = Collections.emptyList();
        // Unlike get, which reports IllegalStateException, create rejects a null version or suite
        // with NullPointerException.
        assertThrows(NullPointerException.class, () -> Handshake.create(null, CipherSuite.TLS_AES_128_GCM_SHA256, none, none));
        assertThrows(NullPointerException.class, () -> Handshake.create(TlsVersion.TLS_1_3, null, none, none));
    }

    @Test
    public void equalValuesMakeEqualHandshakes() {
        List<Certificate> none = Collections.emptyList();
        Handshake one = Handshake.create(TlsVersion.TLS_1_3, CipherSuite.TLS_AES_128_GCM_SHA256, none, none);
        Handshake same = Handshake.create(TlsVersion.TLS_1_3, CipherSuite.TLS_AES_128_GCM_SHA256, none, none);
        Handshake other = Handshake.create(TlsVersion.TLS_1_3, CipherSuite.TLS_AES_256_GCM_SHA384, none, none);

        assertEquals(one, same);
        // Equal handshakes must also share a hash code, or they would misbehave as keys in
        // hash-based collections.
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, other);
        // Comparing with an object of another type must return false rather than throw.
        assertFalse(one.equals("handshake"));
    }
}
