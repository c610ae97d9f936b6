package unnamed;

import android.view.Window;

public final class WindowSecureSupport {

    private WindowSecureSupport() {
    }

    // API 31 (S) and above: hides non-system overlay windows while this window is shown. Needs
    // the HIDE_OVERLAY_WINDOWS permission.
    public static void applySecureWindow(Window window) {
        window.setHideOverlayWindows(true);
    }
}
