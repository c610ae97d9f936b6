/*
 * Builds an SSLContext from a PEM CA list, the AndroidKeyStore private key under an alias, and a
 * client chain taken from the call or from shared preferences. Failures come back as a code string
 * instead of a context. run uses that context for a raw socket handshake. MtlsRequestTask calls
 * the same sslContext and isRevoked for HTTPS. Both tasks check the peer's certificate
 * fingerprints against a set of revoked ones. Both tasks build a reply map and post it to the
 * channel result through runOnUiThread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Opens a TLS connection to host:port that trusts only the given CA and presents the device's
 * AndroidKeyStore key with its enrolled chain, then answers, once and on the UI thread, with the
 * negotiated protocol and cipher suite. The static helpers are shared with MtlsRequestTask.
 */
public final class MtlsHandshakeTask implements Runnable {

    public final String trustedCaCertPem;
    public final String host;
    public final int port;
    public final MainActivity activity;
    /**
     * Lowercase hex SHA-256 fingerprints of the certificates' DER. A peer certificate in this set
     * makes the reply MTLS_SERVER_CERT_REVOKED.
     */
    public final Set<String> revokedFpSet;
    public final MethodChannel.Result result;

    public MtlsHandshakeTask(String trustedCaCertPem, String host, int port, MainActivity activity,
            Set<String> revokedFpSet, MethodChannel.Result result) {
        this.trustedCaCertPem = trustedCaCertPem;
        this.host = host;
        this.port = port;
        this.activity = activity;
        this.revokedFpSet = revokedFpSet;
        this.result = result;
    }

    @Override
    public void run() {
        Map<String, Object> reply;
        try {
            // The alias is fixed, and the empty client PEM makes sslContext read the chain
            // enrolled in shared preferences for that alias.
            Object context = sslContext(activity, trustedCaCertPem, "cide_mtls_device_key", "");
            // A String result is one of sslContext's failure codes, passed through unchanged as
            // "code".
            if (context instanceof String) {
                reply = MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"), PairFactory.pair(context, "code"));
            } else {
                // try-with-resources closes the socket on every path, including a handshake that
                // throws.
                try (SSLSocket socket = (SSLSocket) ((SSLContext) context).getSocketFactory().createSocket(host, port)) {
                    // The 15 second read timeout is set before the handshake, so a server that
                    // stops answering mid-handshake makes startHandshake throw. The catch below
                    // turns that into MTLS_HANDSHAKE_FAILED.
                    socket.setSoTimeout(15000);
                    socket.startHandshake();
                    // The revocation check runs on the full peer chain only after the handshake
                    // succeeds. A chain that passes trust validation can still be refused here.
                    if (isRevoked(socket.getSession().getPeerCertificates(), revokedFpSet)) {
                        reply = MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                                PairFactory.pair("MTLS_SERVER_CERT_REVOKED", "code"));
                    } else {
                        reply = MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                                PairFactory.pair(socket.getSession().getProtocol(), "protocol"),
                                PairFactory.pair(socket.getSession().getCipherSuite(), "cipherSuite"));
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable covers errors as well as exceptions. The detail is only the
            // simple class name, for example SSLHandshakeException, never the message.
            reply = MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                    PairFactory.pair("MTLS_HANDSHAKE_FAILED", "code"),
                    PairFactory.pair(t.getClass().getSimpleName(), "detail"));
        }
        // A copy that is effectively final, because reply is assigned on several paths and the
        // lambda cannot capture it directly.
        Map<String, Object> answer = reply;
        // The result is answered on the UI thread, exactly once, after every path above has set
        // reply.
        activity.runOnUiThread(() -> result.success(answer));
    }

    /**
     * The SSLContext for the alias, or the code of the reason it cannot be built: MTLS_CA_INVALID
     * for an empty or unparsable CA, MTLS_CLIENT_KEY_NOT_FOUND, MTLS_CLIENT_CERT_MISSING. The
     * client chain is clientCertPem when not empty, else the one storeEnrolledCertificateChain
     * saved for the alias.
     */
    static Object sslContext(MainActivity activity, String trustedCaCertPem, String alias, String clientCertPem)
            throws Exception {
        // The CA is checked first, so an invalid CA is reported even when the key or chain is also
        // absent.
        List<X509Certificate> trusted = certificates(trustedCaCertPem);
        if (trusted.isEmpty()) return "MTLS_CA_INVALID";
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no stream or password. load(null) only opens it.
        ks.load(null);
        // A missing alias gives null, and a key of another kind is not a PrivateKey. Both fail the
        // next check.
        Object key = ks.getKey(alias, null);
        if (!(key instanceof PrivateKey)) return "MTLS_CLIENT_KEY_NOT_FOUND";
        List<X509Certificate> chain;
        // A non-empty clientCertPem is used alone, with no fallback to preferences. If that text
        // fails to parse, the chain is empty and the result is MTLS_CLIENT_CERT_MISSING.
        if (clientCertPem.length() != 0) {
            chain = certificates(clientCertPem);
        } else {
            SharedPreferences prefs = activity.getSharedPreferences("cide_mtls_enrolled_certs", Context.MODE_PRIVATE);
            // Preference keys append a suffix to the alias. The alias cide_mtls_device_key reads
            // cide_mtls_device_key_client_pem, then cide_mtls_device_key_ca_pem.
            chain = certificates(prefs.getString(alias + "_client_pem", ""));
            // The enrolled CA certificates are appended after the client certificate, only when
            // one was found, so the leaf stays first in the chain.
            if (!chain.isEmpty()) chain.addAll(certificates(prefs.getString(alias + "_ca_pem", "")));
        }
        if (chain.isEmpty()) return "MTLS_CLIENT_CERT_MISSING";

        // A fresh, empty in-memory store. Only the CAs from trustedCaCertPem are trusted, not the
        // platform's default roots.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);
        for (int i = 0; i < trusted.size(); i++) {
            // Entry names only need to be distinct: ca0, ca1, and so on in PEM order.
            trustStore.setCertificateEntry("ca" + i, trusted.get(i));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // The single DeviceKeyManager supplies the client identity. A null SecureRandom lets the
        // context use its default.
        context.init(new KeyManager[]{new DeviceKeyManager(alias, (PrivateKey) key,
                chain.toArray(new X509Certificate[0]))}, tmf.getTrustManagers(), null);
        return context;
    }

    // Every certificate in the PEM text; an empty list when the text is empty or unparsable.
    static List<X509Certificate> certificates(String pem) {
        List<X509Certificate> list = new ArrayList<>();
        // Empty text returns at once without parsing, and callers read an empty list as absent or
        // invalid.
        if (pem.length() == 0) return list;
        try {
            for (Certificate certificate : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(pem.getBytes(TextEncodings.UTF_8)))) {
                list.add((X509Certificate) certificate);
            }
        } catch (Exception exception) {
            // Any parse failure discards certificates already read, so a half-valid PEM counts the
            // same as an unparsable one.
            list.clear();
        }
        return list;
    }

    // True when the SHA-256 fingerprint of a certificate's DER, in lowercase hex, is in the set.
    static boolean isRevoked(Certificate[] certificates, Set<String> revokedFpSet) throws Exception {
        for (Certificate certificate : certificates) {
            // Every certificate in the chain is hashed, CA certificates included, so revoking an
            // intermediate's fingerprint blocks the whole chain.
            byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            // A 32-byte digest becomes 64 lowercase hex characters, which must match the set
            // entries exactly, case included.
            if (revokedFpSet.contains(HexEncoder.encode(fingerprint, new HexFormatter(9)))) return true;
        }
        return false;
    }

    /**
     * Presents the one keystore key and its chain, whatever the server asks for.
     */
    static final class DeviceKeyManager implements X509KeyManager {

        /**
         * The one alias this manager answers to. Lookups under any other name get null.
         */
        final String alias;
        final PrivateKey key;
        final X509Certificate[] chain;

        DeviceKeyManager(String alias, PrivateKey key, X509Certificate[] chain) {
            this.alias = alias;
            this.key = key;
            this.chain = chain;
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            // keyTypes and issuers are ignored, so the key is offered even if the server names
            // other CAs or key types.
            return alias;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{alias};
        }

        @Override
        public X509Certificate[] getCertificateChain(String requested) {
            // Returns the stored array itself for the matching alias.
            return alias.equals(requested) ? chain : null;
        }

        @Override
        public PrivateKey getPrivateKey(String requested) {
            return alias.equals(requested) ? key : null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            // Null means no server aliases. This manager only serves the client side of a
            // handshake.
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
