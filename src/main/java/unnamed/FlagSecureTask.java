/*
 * Runnable that turns screen-capture protection on or off for the activity's window.
 */
package unnamed;

import android.view.WindowManager;

import com.example.cide_x_app.MainActivity;

/**
 * Adds or clears FLAG_SECURE on the activity's window. Runs on the UI thread.
 */
public final class FlagSecureTask implements Runnable {

    public final boolean flagSecure;
    public final MainActivity activity;

    public FlagSecureTask(boolean flagSecure, MainActivity activity) {
        this.flagSecure = flagSecure;
        this.activity = activity;
    }

    @Override
    public void run() {
        // True adds FLAG_SECURE, which keeps the window out of screenshots and non-secure
        // displays. False clears it, so capture works again.
        if (flagSecure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
