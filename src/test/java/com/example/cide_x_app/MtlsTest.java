/*
 * Drives the two keystore-backed mTLS jobs against an in-process HTTPS server on the loopback
 * address: one is a full HTTP request and the other is a bare handshake. Before each test, a fresh
 * EC test CA signs a server certificate and a client certificate. The client certificate covers
 * the public key of a device key created over the security channel, and the resulting chain is
 * enrolled under ALIAS. The server trusts only that CA and demands a client certificate. The
 * request and handshake helpers fill in the connection arguments and let each test append or
 * override entries, so one setup covers success, an untrusted CA, revocation and missing key
 * material.
 */
package com.example.cide_x_app;

import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import static com.example.cide_x_app.SecurityChannelTest.map;
import static com.example.cide_x_app.SecurityChannelTest.start;
import static org.junit.Assert.assertEquals;

/** The two mTLS jobs against a local TLS server that requires a client certificate. */
@RunWith(RobolectricTestRunner.class)
public class MtlsTest {

    /**
     * Alias under which setup creates the device key and enrols its chain, and which the last test
     * revokes.
     */
    static final String ALIAS = "cide_mtls_device_key";

    MainActivity activity;
    HttpsServer server;
    /**
     * PEM of this run's CA, passed as caCertPem so the client can trust the server's chain.
     */
    String caPem;
    /**
     * SHA-256 of the server certificate's DER bytes as 64 lowercase hex digits, used by the
     * revocation test.
     */
    String serverFingerprint;

    static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca,
            boolean loopback) throws Exception {
        // Validity starts a minute before now so a freshly issued certificate is already valid
        // when used at once, and it ends an hour later.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 3600000), new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (loopback) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    /**
     * Base64.DEFAULT wraps long lines and ends with a newline, so the END marker lands on its own
     * line without adding one here.
     */
    static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----\n";
    }

    /**
     * A 256-bit EC key pair; the device key's public half is parsed as EC below too.
     */
    static KeyPair ecKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * A CA unrelated to the one the server chains to, used to show that a wrong trust anchor
     * fails.
     */
    static String selfSignedCaPem(KeyPair keys) throws Exception {
        return pem(issue("CN=Test CA", keys.getPublic(), "CN=Test CA", keys.getPrivate(), true, false));
    }

    @Before
    public void startServerAndEnrol() throws Exception {
        activity = start();
        KeyPair caKeys = ecKeys();
        X509Certificate ca = issue("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), true, false);
        caPem = pem(ca);
        KeyPair serverKeys = ecKeys();
        X509Certificate serverCert = issue("CN=127.0.0.1", serverKeys.getPublic(), "CN=Test CA",
                caKeys.getPrivate(), false, true);
        // %064x keeps leading zero bytes that a plain BigInteger hex string would drop, and the
        // sign argument 1 keeps the digest positive.
        serverFingerprint = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(serverCert.getEncoded())));

        // The device key, its client certificate issued by the CA, and the enrolled chain.
        Map<?, ?> key = map(activity, "ensureMtlsDeviceKey", "alias", ALIAS);
        // Only the SPKI-encoded public key comes back over the channel, as Base64; it is decoded
        // here so the test CA can certify it.
        PublicKey devicePublicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.decode((String) key.get("publicKeySpkiB64"), Base64.DEFAULT)));
        String clientPem = pem(issue("CN=device", devicePublicKey, "CN=Test CA", caKeys.getPrivate(), false, false));
        // The enrolled chain is the device certificate plus the CA, and setup fails unless the
        // channel reports ok.
        assertEquals(Boolean.TRUE, map(activity, "storeEnrolledCertificateChain", "alias", ALIAS,
                "clientCertPem", clientPem, "caCertPem", caPem).get("ok"));

        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null);
        // The server presents its own certificate followed by the CA; the password only locks the
        // in-memory entry and must be given again to the key manager.
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), "pw".toCharArray(), new X509Certificate[]{serverCert, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(serverStore, "pw".toCharArray());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null);
        // The server trusts only this run's CA, so only a client certificate issued by it passes.
        trustStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the OS pick a free port, which the helpers read back through getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Starting from the context defaults and requiring client authentication makes any
                // handshake without a client certificate fail.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        // Echoes the method, the request body and the peer's subject DN with status 201. For
        // example, POST with body hello from the device certificate yields "POST hello from
        // CN=device".
        server.createContext("/echo", exchange -> {
            byte[] response = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    "UTF-8") + " from " + ((com.sun.net.httpserver.HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName()).getBytes("UTF-8");
            exchange.sendResponseHeaders(201, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops without delay; setup gives each test a new server and port.
        server.stop(0);
    }

    /**
     * Base arguments describe a POST of hello to the echo path. Entries in more come after them,
     * and because args keeps the last value for a repeated key, they override the base values, as
     * method GET with an empty body does below.
     */
    Map<?, ?> request(String ca, Object... more) {
        Object[] args = {"url", "https://127.0.0.1:" + server.getAddress().getPort() + "/echo", "method", "post",
                "body", "hello", "caCertPem", ca};
        Object[] all = new Object[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return map(activity, "executeAndroidKeystoreMtlsRequest", all);
    }

    /**
     * Same scheme for the handshake job, which takes a host and port instead of a URL.
     */
    Map<?, ?> handshake(String ca, Object... more) {
        Object[] args = {"host", "127.0.0.1", "port", server.getAddress().getPort(), "caCertPem", ca};
        Object[] all = new Object[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return map(activity, "performAndroidKeystoreMtlsHandshake", all);
    }

    @Test
    public void requestReachesTheServerWithTheEnrolledIdentity() throws Exception {
        Map<?, ?> reply = request(caPem);
        assertEquals(Boolean.TRUE, reply.get("ok"));
        assertEquals(201, reply.get("statusCode"));
        assertEquals("POST hello from CN=device", reply.get("body"));
        // The empty body leaves two spaces between GET and from.
        assertEquals("GET  from CN=device", request(caPem, "method", "GET", "body", "").get("body"));
        // A freshly generated CA does not match the server's chain, so the request fails with
        // MTLS_REQUEST_FAILED. MTLS_CA_INVALID is returned only for text that does not parse as a
        // certificate.
        assertEquals("MTLS_REQUEST_FAILED", request(selfSignedCaPem(ecKeys())).get("code"));
        assertEquals("MTLS_CA_INVALID", request("not a certificate").get("code"));
        // Called without the helper: a plain http URL is refused with its own code.
        assertEquals("HTTP_FALLBACK_FORBIDDEN", map(activity, "executeAndroidKeystoreMtlsRequest",
                "url", "http://127.0.0.1/echo", "caCertPem", caPem).get("code"));
    }

    @Test
    public void handshakeNegotiatesWithTheTrustedCaOnly() throws Exception {
        Map<?, ?> reply = handshake(caPem);
        assertEquals(Boolean.TRUE, reply.get("ok"));
        // The negotiated protocol is reported, and this client and server settle on TLS 1.3.
        assertEquals("TLSv1.3", reply.get("protocol"));
        assertEquals("MTLS_HANDSHAKE_FAILED", handshake(selfSignedCaPem(ecKeys())).get("code"));
    }

    @Test
    public void revokedServerFingerprintEndsBothJobs() {
        // The fingerprint is padded with spaces and upper-cased, so the expected match shows that
        // revoked entries are compared after trimming and without regard to case.
        Object[] revoked = {"revokedFingerprints", Collections.singletonList(" " + serverFingerprint.toUpperCase() + " ")};
        assertEquals("MTLS_SERVER_CERT_REVOKED", request(caPem, revoked).get("code"));
        assertEquals("MTLS_SERVER_CERT_REVOKED", handshake(caPem, revoked).get("code"));
    }

    @Test
    public void missingKeyOrChainIsRefusedBeforeConnecting() {
        // A device key is created without naming an alias. The request then names a different
        // alias, which the test expects to find a key for but no enrolled chain.
        map(activity, "ensureMtlsDeviceKey");
        assertEquals("MTLS_CLIENT_CERT_MISSING", request(caPem, "alias", "cide_ag4_mtls_device_key_v1").get("code"));
        // After the enrolled key is revoked, the handshake with the default arguments finds no
        // client key.
        map(activity, "revokeMtlsDeviceKey", "alias", ALIAS);
        assertEquals("MTLS_CLIENT_KEY_NOT_FOUND", handshake(caPem).get("code"));
    }
}
