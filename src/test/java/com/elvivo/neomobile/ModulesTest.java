/*
 * Drives the share, rate, test and crash modules through the page bridge of a launched
 * WebViewActivity. Async calls carry a callback id, and each test reads the scripts run on the
 * page to see whether that id's callback came back. Share and rate start an activity for a result
 * and complete only when that result returns. Test and crash must first be put in the
 * configuration's module list.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elvivo.neomobile.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    @Test
    public void shareOpensTheChooserAndCompletesOnReturn() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        bridge(main, "executeAsync", "share", "[{\"url\":\"https://www.customer.example/a\",\"text\":\"Look\",\"subject\":\"News\"}]", "1");

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Text comes first, and the URL is joined to it with one space, giving the single
        // EXTRA_TEXT value.
        assertEquals("Look https://www.customer.example/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // While the chooser is still open, call 1 has not completed.
        assertFalse(page(main).ran("__neobridge.__callback(\"1\")"));

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(page(main).ran("__neobridge.__callback(\"1\")"));
    }

    @Test
    public void rateOpensTheStorePageAndCompletesOnReturn() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        // No store app is installed yet, so the store's web page is opened.
        bridge(main, "executeAsync", "rate", "[]", "2");
        Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://play.google.com/store/apps/details?id=com.elvivo.neomobile", web.getDataString());

        // With the store package present, the next call uses the market: scheme.
        install("com.android.vending");
        bridge(main, "executeAsync", "rate", "[]", "3");
        Intent market = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.elvivo.neomobile", market.getDataString());

        // Even a cancelled result completes call 3; call 2 never got a result of its own, so its
        // callback has not run.
        shadowOf(activity).receiveResult(market, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(page(main).ran("__neobridge.__callback(\"3\")"));
        assertFalse(page(main).ran("__neobridge.__callback(\"2\")"));
    }

    @Test
    public void testModuleEchoesAndCrashModuleThrowsWhenConfigured() throws Exception {
        // Both names go into the module list before the activity starts.
        App.getNeoMobile(app()).getConfiguration().getModules(null).add("test");
        App.getNeoMobile(app()).getConfiguration().getModules(null).add("crash");
        WebView main = webView(start(launcher()).get());

        assertEquals("[1,\"a\"]", bridge(main, "executeSync", "test", "[1,\"a\"]"));
        assertTrue(page(main).ran("new CustomEvent('test')"));
        assertTrue(page(main).ran("__neobridge.__execute(\"test\", [true])"));

        // The page's calls come on the web view's own thread, as on the phone.
        Thread javaBridge = new Thread(() -> {
            try {
                bridge(main, "executeAsync", "crash", "[]", "4");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        try {
            idle();
            fail("the crash module did not throw");
        } catch (RuntimeException e) {
            // The message must match exactly, including the ™ sign.
            assertEquals("Crash™ Module", e.getMessage());
        }
    }
}
