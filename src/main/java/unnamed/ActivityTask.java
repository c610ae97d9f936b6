/*
 * Runnable run on the activity's UI thread that does work chosen by a numeric code. For code 19 it
 * takes the activity's speech recognizer, clears the field, then cancels and destroys the old
 * instance; any other code does nothing.
 */
package unnamed;

import android.speech.SpeechRecognizer;

import com.example.cide_x_app.MainActivity;

/**
 * UI-thread work on the activity. Code 19 cancels and destroys the speech recognizer.
 */
public final class ActivityTask implements Runnable {

    public final int code;
    public final MainActivity activity;

    public ActivityTask(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (code == 19) {
            SpeechRecognizer recognizer = activity.speechRecognizer;
            // The field is cleared before cancel and destroy, so the activity never keeps pointing
            // at a recognizer being torn down, even when either call throws.
            activity.speechRecognizer = null;
            if (recognizer != null) {
                try {
                    recognizer.cancel();
                    recognizer.destroy();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
