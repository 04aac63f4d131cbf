/*
 * Tests which link navigations stay in the web view and which leave it. Configured domains load in
 * place, while other hosts, plain http, configured external paths and intent links go out as view
 * intents. A redirectUrl parameter is rewritten on the way out.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvivo.neomobile.lib.NeoConfiguration;
import com.elvivo.neomobile.ui.WebViewActivity;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @Test
    public void configuredDomainsStayOthersOpenTheBrowser() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        ShadowActivity screen = shadowOf(activity);
        WebView main = webView(activity);
        WebViewClient client = shadowOf(main).getWebViewClient();

        // false means the web view loads the link itself, so no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(main, "https://shop.customer.example/cart"));
        assertNull(screen.getNextStartedActivity());

        // A redirect rule names it, but there is no local copy of the assets yet.
        assertFalse(client.shouldOverrideUrlLoading(main, "https://www.customer.example/case-detail?id=7"));
        // After the looper runs, the web view is still on the start page and no local page was
        // loaded.
        idleFor(10);
        assertEquals("https://www.customer.example", shadowOf(main).getLastLoadedUrl());
        assertNull(screen.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(main, "https://other.example/login?redirectUrl=abc&x=1"));
        Intent browser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the value of redirectUrl is replaced, with a percent-encoded value, and x=1 keeps
        // its place.
        assertEquals("https://other.example/login?redirectUrl=https%3A%2F%2Flink.example%2Fapp&x=1", browser.getDataString());

        // The same host over http still opens the browser.
        assertTrue(client.shouldOverrideUrlLoading(main, "http://shop.customer.example/cart"));
        assertEquals("http://shop.customer.example/cart", screen.getNextStartedActivity().getDataString());

        NeoConfiguration configuration = App.getNeoMobile(activity).getConfiguration();
        // Reflection sets externalUrls to one path fragment; a configured-domain link whose path
        // contains it then leaves the app.
        Field externalUrls = NeoConfiguration.class.getDeclaredField("externalUrls");
        externalUrls.setAccessible(true);
        externalUrls.set(configuration, Collections.singletonList("/blog/"));
        assertTrue(client.shouldOverrideUrlLoading(main, "https://www.customer.example/blog/1"));
        assertEquals("https://www.customer.example/blog/1", screen.getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(main,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end"));
        assertEquals("https://scanner.example/", screen.getNextStartedActivity().getDataString());
        // Without a fallback, and with no app here to handle it, the link is still consumed but
        // nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(main, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertNull(screen.getNextStartedActivity());
    }
}
