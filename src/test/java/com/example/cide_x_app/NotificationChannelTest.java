/*
 * Calls the notifications channel through the DartSide host and checks the effect on Robolectric's
 * shadow NotificationManager. One test shows a notification and then cancels it by id. The other
 * covers a blank title, disabled notifications and an unknown method, and checks that none of them
 * posts anything.
 */
package com.example.cide_x_app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.example.cide_x_app.SecurityChannelTest.args;
import static com.example.cide_x_app.SecurityChannelTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications channel, through Robolectric's NotificationManager. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChannelTest {

    static final String CHANNEL = "com.cidenetwork.cidex/notifications";

    /**
     * Every answer here is read as a map, both on success and on refusal, where it carries a code
     * entry.
     */
    static Map<?, ?> call(MainActivity activity, String method, Object... keysAndValues) {
        return (Map<?, ?>) DartSide.call(activity, CHANNEL, method, args(keysAndValues)).value;
    }

    @Test
    public void notificationIsShownThenCancelled() {
        MainActivity activity = start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reply echoes the caller's id, and that same id keys the posted notification in the
        // shadow manager.
        assertEquals(7, call(activity, "showNotification", "id", 7, "title", "Received", "body", "1 CIDE").get("id"));
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Received", shadowOf(shown).getContentTitle());
        assertEquals("1 CIDE", shadowOf(shown).getContentText());
        // The small icon is expected to be the application's own icon resource.
        assertEquals(activity.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertEquals(Boolean.TRUE, call(activity, "cancelNotification", "id", 7).get("ok"));
        // Cancelling by id leaves no notification behind.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void blankOrDisabledNotificationsAreRefused() {
        MainActivity activity = start();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A title made only of whitespace counts as empty.
        assertEquals("EMPTY_NOTIFICATION", call(activity, "showNotification", "id", 1, "title", " ").get("code"));
        // With notifications switched off, the call is refused with its own code before anything
        // is posted.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals("NOTIFICATIONS_DISABLED", call(activity, "showNotification", "id", 1, "title", "t").get("code"));
        assertEquals(0, shadowOf(manager).size());
        // An unknown method is reported as not implemented instead of being answered with a map.
        assertTrue(DartSide.call(activity, CHANNEL, "nope", args()).notImplemented);
    }
}
