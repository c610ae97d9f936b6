package unnamed;

import com.example.cide_x_app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a PBKDF2WithHmacSHA256 key on the executor thread and answers on the UI thread with
 * bits / 8 bytes, or with the PBKDF2_FAILED error.
 */
public final class Pbkdf2Task implements Runnable {

    public final String password;
    public final byte[] salt;
    public final int iterations;
    public final int bits;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public Pbkdf2Task(String password, byte[] salt, int iterations, int bits, MainActivity activity,
            MethodChannel.Result result) {
        this.password = password;
        this.salt = salt;
        this.iterations = iterations;
        this.bits = bits;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        char[] chars = password.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, bits);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            activity.runOnUiThread(() -> result.success(key));
        } catch (Exception exception) {
            activity.runOnUiThread(() -> result.error("PBKDF2_FAILED", exception.getMessage(), null));
        } finally {
            // PBEKeySpec keeps its own copy of the password; both copies are wiped.
            spec.clearPassword();
            Arrays.fill(chars, '\0');
        }
    }
}
