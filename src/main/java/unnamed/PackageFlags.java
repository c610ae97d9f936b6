package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {

    private PackageFlags() {
    }

    // The PackageInfoFlags form (API 33+) of the plain flags value 0.
    public static PackageManager.PackageInfoFlags defaultFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
