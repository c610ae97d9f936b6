/*
 * Checks that starting MainActivity through the DartSide test host protects its window, that later
 * links sent over the host's newIntent call are filtered, and that the manifest's intent filters
 * send the accepted link kinds to MainActivity. Each test starts its own activity.
 */
package com.example.cide_x_app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** onCreate and onNewIntent: the window protections and the deep-link filter. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void startProtectsTheWindowAndKeepsOnlyAcceptedLinks() {
        // The launch link has an upper-case scheme and is still kept as the activity's intent
        // data.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("CIDEWALLET://tx/abc"));
        MainActivity activity = DartSide.start(launch).get();
        // Both protections are read back from the live window: FLAG_SECURE in its attributes and
        // touch filtering while obscured on its decor view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(activity.getWindow().getDecorView().getFilterTouchesWhenObscured());
        assertEquals(Uri.parse("CIDEWALLET://tx/abc"), activity.getIntent().getData());

        // A settings link and an https settings path are dropped, while a wc link comes back
        // unchanged.
        assertNull(newIntent(activity, "cidewallet://settings"));
        assertEquals("wc:abc@2?relay=x&symKey=1", newIntent(activity, "wc:abc@2?relay=x&symKey=1"));
        assertNull(newIntent(activity, "https://wallet-links.example/settings"));
    }

    /**
     * Returns the reply value, which is the accepted link, or null when the link was refused.
     */
    static Object newIntent(MainActivity activity, String data) {
        return DartSide.call(activity, "host", "newIntent", SecurityChannelTest.args("data", data)).value;
    }

    @Test
    public void theManifestHandsAcceptedLinksToMainActivity() {
        MainActivity activity = DartSide.start(new Intent()).get();
        for (String link : new String[] {"cide-qr://exchange/1", "wc:abc@2?symKey=1", "https://wallet-links.example/wallet/x"}) {
            // The BROWSABLE category is added, as on a link opened from a browser; each link must
            // resolve to MainActivity, and the link itself is the failure message.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
            assertEquals(link, MainActivity.class.getName(), target.activityInfo.name);
        }
        // An https link on another host, without the category, resolves to no activity.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/wallet/x"));
        assertNull(activity.getPackageManager().resolveActivity(other, 0));
    }
}
