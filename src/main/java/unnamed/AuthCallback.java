/*
 * Holds what a signing request needs while the device-credential prompt is open: the channel
 * result, the message, the private key and a replied flag shared with the rest of the call. When
 * the prompt reports back, invoke either hands all four to MainActivity.signAfterAuth or answers a
 * map with ok false and a cancellation code.
 */
package unnamed;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.security.PrivateKey;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The outcome of the device-credential prompt: confirmed signs the message, anything else answers
 * DEVICE_CREDENTIAL_CANCELLED.
 */
public final class AuthCallback {

    public final MethodChannel.Result result;
    public final String message;
    public final PrivateKey privateKey;
    public final AtomicBoolean replied;

    public AuthCallback(MethodChannel.Result result, String message, PrivateKey privateKey, AtomicBoolean replied) {
        this.result = result;
        this.message = message;
        this.privateKey = privateKey;
        this.replied = replied;
    }

    /**
     * Every outcome that is not a confirmation, including a dismissed prompt, takes the else
     * branch.
     */
    public void invoke(boolean confirmed) {
        if (confirmed) {
            MainActivity.signAfterAuth(message, privateKey, replied, result, null);
        } else {
            // The same replied flag goes into both branches, so both answers for one request share
            // a single per-call guard.
            MainActivity.replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.FALSE),
                    new KeyValuePair("errorCode", "DEVICE_CREDENTIAL_CANCELLED")));
        }
    }
}
