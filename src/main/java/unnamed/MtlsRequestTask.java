/*
 * Sends one HTTPS request from a background task. It gets the mTLS SSLContext from
 * MtlsHandshakeTask.sslContext and opens an HttpsURLConnection with it. It connects and checks the
 * revoked fingerprints, then writes the optional body and reads the status and body text. Every
 * outcome becomes a map with ok, statusCode and either body or code, posted to the result on the
 * UI thread. statusCode is 0 whenever no HTTP response was read.
 */
package unnamed;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends one HTTPS request with the device's mTLS identity and answers, once and on the UI
 * thread, with the status code and the response body. The server's certificates are checked
 * against the revoked fingerprints right after the handshake, before any body is sent.
 */
public final class MtlsRequestTask implements Runnable {

    public final MainActivity activity;
    public final String trustedCaCertPem;
    public final String alias;
    public final String clientCertPem;
    public final String url;
    public final String httpMethod;
    public final String body;
    public final MethodChannel.Result result;
    public final Set<String> revokedFpSet;

    public MtlsRequestTask(MainActivity activity, String trustedCaCertPem, String alias, String clientCertPem,
            String url, String httpMethod, String body, MethodChannel.Result result, Set<String> revokedFpSet) {
        this.activity = activity;
        this.trustedCaCertPem = trustedCaCertPem;
        this.alias = alias;
        this.clientCertPem = clientCertPem;
        this.url = url;
        this.httpMethod = httpMethod;
        this.body = body == null || body.isEmpty() ? null : body; // an empty body is no body
        this.result = result;
        this.revokedFpSet = revokedFpSet;
    }

    @Override
    public void run() {
        Map<String, Object> reply;
        HttpsURLConnection connection = null;
        try {
            // The alias and client PEM come from the caller here, unlike the handshake task's
            // fixed alias and empty PEM.
            Object context = MtlsHandshakeTask.sslContext(activity, trustedCaCertPem, alias, clientCertPem);
            if (context instanceof String) {
                reply = MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                        PairFactory.pair(0, "statusCode"), PairFactory.pair(context, "code"));
            } else {
                // A URL that is not https gives a connection that fails this cast. The
                // ClassCastException is answered as MTLS_REQUEST_FAILED.
                connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setSSLSocketFactory(((SSLContext) context).getSocketFactory());
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(httpMethod);
                // setDoOutput must be set before connect. It is true only when there is a body to
                // write.
                connection.setDoOutput(body != null);
                // Connecting explicitly runs the TLS handshake, so the server certificates can be
                // checked before any body leaves the device.
                connection.connect();
                if (MtlsHandshakeTask.isRevoked(connection.getServerCertificates(), revokedFpSet)) {
                    reply = MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                            PairFactory.pair(0, "statusCode"),
                            PairFactory.pair("MTLS_SERVER_CERT_REVOKED", "code"));
                } else {
                    if (body != null) {
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(TextEncodings.UTF_8));
                        }
                    }
                    // getResponseCode sends the request and reads the status line.
                    int statusCode = connection.getResponseCode();
                    // A status of 400 or more has its body on the error stream, which can be null.
                    // A null stream gives an empty body string.
                    InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    if (in != null) {
                        try (InputStream stream = in) {
                            stream.transferTo(response);
                        }
                    }
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    reply = MapFactory.mapOf(PairFactory.pair(Boolean.TRUE, "ok"),
                            PairFactory.pair(statusCode, "statusCode"),
                            PairFactory.pair(response.toString(TextEncodings.UTF_8), "body"));
                }
            }
        } catch (Throwable t) {
            // Failures after a connection opened also report statusCode 0, even if a status was
            // already read.
            reply = MapFactory.mapOf(PairFactory.pair(Boolean.FALSE, "ok"),
                    PairFactory.pair(0, "statusCode"),
                    PairFactory.pair("MTLS_REQUEST_FAILED", "code"),
                    PairFactory.pair(t.getClass().getSimpleName(), "detail"));
        } finally {
            // Disconnect runs before the reply is posted, on success and failure alike.
            if (connection != null) connection.disconnect();
        }
        Map<String, Object> answer = reply;
        activity.runOnUiThread(() -> result.success(answer));
    }
}
