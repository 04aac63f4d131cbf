/*
 * Tests the connection-lost overlay. A failed main-frame load swaps in about:blank, shows the
 * overlay and reloads the site after a delay. With the connectivity monitor enabled, losing the
 * network also shows the overlay.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvivo.neomobile.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static final String SITE = "https://www.customer.example";

    /**
     * True when the overlay container holds a TextView with the connection_lost text; other
     * overlay views are ignored.
     */
    private static boolean connectionLostShows(Activity activity) {
        ViewGroup overlays = activity.findViewById(R.id.overlay);
        for (int i = 0; i < overlays.getChildCount(); i++) {
            if (overlays.getChildAt(i) instanceof TextView
                    && ((TextView) overlays.getChildAt(i)).getText().toString().equals(activity.getString(R.string.connection_lost))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aFailedPageShowsTheOverlayAndReloadsUntilTheBridgeComesBack() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);

        fail(main, SITE);
        assertEquals("about:blank", shadowOf(main).getLastLoadedUrl());
        // Cleared so the check below sees only the scripts run for the blank page.
        page(main).scripts.clear();
        load(main, "about:blank");
        // The bridge is played only if the blank page got the bridge injection, as a real page
        // would then answer.
        if (page(main).ran("window.__neointerface.bridgeLoaded()")) {
            bridge(main, "bridgeLoaded");
        }
        assertTrue(connectionLostShows(activity));

        // The reload is expected at 5000 ms of looper time: the view is still blank at 4900 ms and
        // shows the site at 5000 ms.
        idleFor(4900);
        assertEquals("about:blank", shadowOf(main).getLastLoadedUrl());
        idleFor(100);
        assertEquals(SITE, shadowOf(main).getLastLoadedUrl());

        // A ready page with a working bridge removes the overlay.
        ready(main, SITE);
        assertFalse(connectionLostShows(activity));
    }

    @Test
    public void withMonitorLosingTheNetworkShowsTheOverlay() throws Exception {
        // Set before start so that the activity sees the monitor enabled.
        App.getNeoMobile(app()).getConfiguration().getParametersForModule("connectivity").put("monitor", "true");
        WebViewActivity activity = start(launcher()).get();
        ready(webView(activity), SITE);
        assertFalse(connectionLostShows(activity));

        // Clearing the active network and sending the connectivity broadcast simulates losing the
        // connection.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(connectionLostShows(activity));
    }
}
