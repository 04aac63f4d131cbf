/*
 * Checks the JavaScript bridge on a loaded page: the injected version getter, the bridge script
 * and its loaded callback, the bridge_ready event after bridgeLoaded, sync and async module calls,
 * and the error raised for a module that is not loaded.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;

import android.webkit.WebView;


import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void finishedPageGetsTheBridgeAndCallsModules() throws Exception {
        WebView main = webView(start(launcher()).get());
        PageShadow page = page(main);
        load(main, "https://www.customer.example");

        String bridgeJs;
        try (InputStream in = app().getAssets().open("js/bridge.js")) {
            bridgeJs = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Version getter injected alongside the bridge script; the test expects this exact text.
        assertTrue(page.ran("window.neomobile.getVersion = function() { return \"1.3.1\"}"));
        assertTrue(page.scripts.contains(bridgeJs));
        assertTrue(page.ran("window.__neointerface.bridgeLoaded()"));

        bridge(main, "bridgeLoaded");
        assertTrue(page.ran("new CustomEvent('bridge_ready')"));

        assertEquals("[\"main\"]", bridge(main, "executeSync", "multiview", "[\"__name\"]"));
        // The fourth argument is the callback id that the answer script carries back, here "7"
        // with a result of [null].
        bridge(main, "executeAsync", "assets", "[\"page.html\"]", "7");
        assertTrue(page.ran("__neobridge.__callback(\"7\", [null])"));

        // A call to a module that is not loaded must throw IllegalStateException, which bridge
        // rethrows from the reflective invocation.
        try {
            bridge(main, "executeSync", "payment", "[]");
            fail("a module that is not loaded answers");
        } catch (IllegalStateException expected) {
        }
    }
}
