package com.example.cide_x_app;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** onCreate and onNewIntent: the window protections and the deep-link filter. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void startProtectsTheWindowAndKeepsOnlyAcceptedLinks() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("CIDEWALLET://tx/abc"));
        ActivityController<MainActivity> controller = DartSide.start(launch);
        MainActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(activity.getWindow().getDecorView().getFilterTouchesWhenObscured());
        assertEquals(Uri.parse("CIDEWALLET://tx/abc"), activity.getIntent().getData());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cidewallet://settings")));
        assertNull(activity.getIntent().getData());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wc:abc@2?relay=x&symKey=1")));
        assertEquals("wc", activity.getIntent().getData().getScheme());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallet-links.example/settings")));
        assertNull(activity.getIntent().getData());
    }
}
