/*
 * Checks the first launch: the main site loads beneath a splash overlay that is removed once the
 * page has loaded. Without Play Services, an error dialog shows instead, and its button finishes
 * the activity.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvivo.neomobile.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherLoadsTheMainSiteBehindTheSplashUntilItShows() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        ViewGroup overlays = activity.findViewById(R.id.overlay);
        WebView main = webView(activity);

        // The single overlay child is the splash, still shown while the main URL loads.
        assertEquals(1, overlays.getChildCount());
        assertEquals("https://www.customer.example", shadowOf(main).getLastLoadedUrl());
        assertEquals("[\"main\"]", bridge(main, "executeSync", "multiview", "[\"__name\"]"));

        // Once the main URL finishes loading, the splash is removed.
        load(main, "https://www.customer.example");
        assertEquals(0, overlays.getChildCount());
    }

    @Test
    public void withoutPlayServicesAnErrorDialogFinishesTheActivity() {
        // This activity is built with Robolectric directly, unlike the other tests, which go
        // through start().
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, launcher()).setup().get();
        idle();

        // No web view is added to the content when the error dialog is shown.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
