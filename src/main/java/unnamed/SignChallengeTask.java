/*
 * Runnable for the UI thread that starts a signature needing user authentication. It loads the
 * AndroidKeyStore entry for the alias. A load failure or a missing private-key entry is answered
 * at once with an error code. A found entry goes to MainActivity.authenticateDeviceCredential
 * together with a new replied flag. The signature, or a cancellation, arrives later through that
 * prompt.
 */
package unnamed;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs on the UI thread: finds the auth-bound key and starts the device-credential prompt, which
 * signs once the user confirms.
 */
public final class SignChallengeTask implements Runnable {

    public final String alias;
    public final MainActivity activity;
    public final String title;
    public final String subtitle;
    public final MethodChannel.Result result;
    public final String message;
    public final int site;

    public SignChallengeTask(String alias, MainActivity activity, String title, String subtitle,
            MethodChannel.Result result, String message, int site) {
        this.alias = alias;
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.result = result;
        this.message = message;
        this.site = site;
    }

    @Override
    public void run() {
        // One flag per request, created here and passed down the whole call, so every reply for
        // this request shares a single guard.
        AtomicBoolean replied = new AtomicBoolean(false);
        KeyStore.PrivateKeyEntry entry;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore needs load(null) before entries can be read.
            ks.load(null);
            KeyStore.Entry rawEntry = ks.getEntry(alias, null);
            // An entry of another kind, such as a secret key, counts as absent and gives
            // HARDWARE_DEVICE_KEY_NOT_FOUND.
            entry = rawEntry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) rawEntry : null;
        } catch (Exception exception) {
            // A keystore that cannot be opened or read answers HARDWARE_DEVICE_KEY_UNAVAILABLE,
            // not NOT_FOUND.
            MainActivity.replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.FALSE),
                    new KeyValuePair("errorCode", "HARDWARE_DEVICE_KEY_UNAVAILABLE")));
            return;
        }
        // The key is not created here: getOrCreateHardwareDeviceKey must have made it.
        if (entry == null) {
            MainActivity.replyOnce(replied, result, MapFactory.mapOf(
                    new KeyValuePair("ok", Boolean.FALSE),
                    new KeyValuePair("errorCode", "HARDWARE_DEVICE_KEY_NOT_FOUND")));
            return;
        }
        // run returns without answering. The result stays pending until the prompt reports back.
        MainActivity.authenticateDeviceCredential(activity, result, title, subtitle, message,
                entry.getPrivateKey(), replied);
    }
}
