package unnamed;

import android.security.keystore.KeyGenParameterSpec;

public final class StrongBoxSupport {

    private StrongBoxSupport() {
    }

    // API 28 (P) and above. Generation then throws StrongBoxUnavailableException on a device
    // without StrongBox.
    public static void applyStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
