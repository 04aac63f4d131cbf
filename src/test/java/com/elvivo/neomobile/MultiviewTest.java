/*
 * Tests the multiview module, which keeps named web views stacked in one WebViewActivity: push
 * opens one, post sends it data, and pop or Back returns to the one below. Each multiview call is
 * made from a separate thread, then the test idles for a second so the change is in place before
 * the asserts. The last two tests check how open and close options are parsed, and which width a
 * view reports before it is laid out.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvivo.neomobile.lib.NeoSession.Multiview.MultiviewCloseOption;
import com.elvivo.neomobile.lib.NeoSession.Multiview.MultiviewOpenOption;
import com.elvivo.neomobile.ui.WebViewActivity;
import com.elvivo.neomobile.utils.ViewUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiviewTest {
    private static final String SITE = "https://www.customer.example";

    /** The page's call comes on the web view's own thread, as on the phone. */
    private static void multiview(WebView from, String args, String callbackId) throws Exception {
        Thread javaBridge = new Thread(() -> {
            try {
                bridge(from, "executeAsync", "multiview", args, callbackId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        javaBridge.start();
        javaBridge.join();
        // Idles for a second so the change the call makes is in place before the caller reads the
        // current web view.
        idleFor(1000);
    }

    @Test
    public void pushPostPopAndBack() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        ready(main, SITE);

        // The args array is action, name, URL, options, data. Callback 5 is not completed by this
        // push; it completes only when the detail view is popped later.
        multiview(main, "[\"push\",\"detail\",\"" + SITE + "/detail\",null,{\"id\":7}]", "5");
        WebView detail = webView(activity);
        assertNotSame(main, detail);
        assertEquals(SITE + "/detail", shadowOf(detail).getLastLoadedUrl());
        assertEquals("[\"detail\"]", bridge(detail, "executeSync", "multiview", "[\"__name\"]"));
        ready(detail, SITE + "/detail");
        // The data object from the push reaches the new page as the multiview_open event's detail
        // once that page is ready.
        assertTrue(page(detail).ran("new CustomEvent('multiview_open', {\"detail\": {\"id\":7}})"));

        // Post needs only the target name and data; with a null callback id, no completion is
        // awaited.
        multiview(main, "[\"post\",\"detail\",null,null,{\"text\":\"hi\"}]", null);
        assertTrue(page(detail).ran("new CustomEvent('multiview_post', {\"detail\": {\"text\":\"hi\"}})"));

        // Popping from the detail view brings main back, and only now is main's callback 5 run.
        multiview(detail, "[\"pop\",null,null,null,null]", null);
        assertSame(main, webView(activity));
        assertTrue(page(main).ran("__neobridge.__callback(\"5\")"));

        multiview(main, "[\"push\",\"help\",\"" + SITE + "/help\",null,null]", null);
        WebView help = webView(activity);
        ready(help, SITE + "/help");
        // Back on a pushed view returns to main, as pop does.
        activity.onBackPressed();
        idleFor(1000);
        assertSame(main, webView(activity));

        multiview(main, "[\"push\",\"kept\",\"" + SITE + "/kept\",{\"keep\":true},null]", null);
        ready(webView(activity), SITE + "/kept");
        // Pop with all set to true goes straight back to main, even from a view pushed with keep
        // set to true.
        multiview(webView(activity), "[\"pop\",null,null,{\"all\":true},null]", null);
        assertSame(main, webView(activity));
    }

    @Test
    public void pushingALoadedWebViewClearsItsHistoryOnlyWhenAsked() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        ready(main, SITE);
        multiview(main, "[\"push\",\"detail\",\"" + SITE + "/a\",null,null]", null);
        WebView detail = webView(activity);
        ready(detail, SITE + "/a");

        // A push with a null name loads into the current view. Because that view is already
        // loaded, about:blank is loaded first, and /b follows only after the blank page has
        // finished.
        multiview(detail, "[\"push\",null,\"" + SITE + "/b\",{\"clearHistory\":false},null]", null);
        assertEquals("about:blank", shadowOf(detail).getLastLoadedUrl());
        load(detail, "about:blank");
        assertEquals(SITE + "/b", shadowOf(detail).getLastLoadedUrl());
        load(detail, SITE + "/b");
        assertFalse(shadowOf(detail).wasClearHistoryCalled());

        // With clearContent set to false there is no blank step, so /c loads at once. clearHistory
        // set to true then clears the history after the page has loaded.
        multiview(detail, "[\"push\",null,\"" + SITE + "/c\",{\"clearContent\":false,\"clearHistory\":true},null]", null);
        assertEquals(SITE + "/c", shadowOf(detail).getLastLoadedUrl());
        load(detail, SITE + "/c");
        assertTrue(shadowOf(detail).wasClearHistoryCalled());
    }

    /** The slide measures the container when it is not laid out yet. */
    @Test
    public void aViewNotLaidOutMeasuresToItsLayoutSize() {
        View view = new View(app());
        view.setLayoutParams(new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The width comes from the layout params, 320, because the view was never measured.
        assertEquals(320, ViewUtils.getMeasuredWidth(view));
    }

    @Test
    public void openAndCloseOptions() throws Exception {
        // With no options, content is cleared and history is kept, while keep and swipe refresh
        // stay null.
        MultiviewOpenOption defaults = new MultiviewOpenOption(null, null);
        assertTrue(defaults.needClearContent());
        assertFalse(defaults.needClearHistory());
        assertNull(defaults.isKeepContent());
        assertNull(defaults.isSwipeRefreshAllowed());
        // Here clear set to false outweighs clearContent set to true, so needClearContent is
        // false; clearHistory is still false.
        MultiviewOpenOption clear = new MultiviewOpenOption(new JSONObject("{\"clear\":false,\"clearContent\":true,\"keep\":true}"), null);
        assertFalse(clear.needClearContent());
        assertFalse(clear.needClearHistory());
        assertTrue(clear.isKeepContent());

        MultiviewCloseOption all = new MultiviewCloseOption(new JSONObject("{\"all\":true,\"keep\":false}"));
        assertTrue(all.isCloseAll());
        assertFalse(all.isKeepContent());
        // A JSON null for all counts as false.
        assertFalse(new MultiviewCloseOption(new JSONObject("{\"all\":null}")).isCloseAll());
    }
}
