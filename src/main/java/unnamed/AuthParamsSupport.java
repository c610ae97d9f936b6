package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public final class AuthParamsSupport {

    private AuthParamsSupport() {
    }

    /**
     * API 30 (R) and above: the key stays usable for 1 second after the device credential or a
     * strong biometric was confirmed, the same window as the pre-R branch.
     */
    public static void applyAuthParams(KeyGenParameterSpec.Builder builder) {
        builder.setUserAuthenticationParameters(1,
                KeyProperties.AUTH_DEVICE_CREDENTIAL | KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
