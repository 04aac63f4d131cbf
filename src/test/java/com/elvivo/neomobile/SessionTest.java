/*
 * Checks how WebViewActivity handles a dynamic link, the activity's stop and start, and swipe
 * refresh with Back. A link's deep link is loaded into a web view named by its nmwbn parameter.
 * Stop and start reach the page as events, and Back walks the page history before it moves the
 * task to the back.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.elvivo.neomobile.ui.WebViewActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private static final String SITE = "https://www.customer.example";

    @Test
    public void dynamicLinkOpensItsDeepLinkInTheNamedWebView() throws Exception {
        String deepLink = SITE + "/offer?nmwbn=offers";
        // The deep link travels URL-encoded in the link parameter of a browsable VIEW intent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.customer.example/?link=" + Uri.encode(deepLink)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        WebView webView = webView(start(link).get());

        assertEquals(deepLink, shadowOf(webView).getLastLoadedUrl());
        // The nmwbn value, offers, becomes the web view's multiview name.
        assertEquals("[\"offers\"]", bridge(webView, "executeSync", "multiview", "[\"__name\"]"));
    }

    @Test
    public void stopAndStartTellThePage() throws Exception {
        ActivityController<WebViewActivity> controller = start(launcher());
        WebView main = webView(controller.get());
        ready(main, SITE);

        controller.pause().stop();
        idle();
        assertTrue(page(main).ran("new CustomEvent('bridge_background')"));
        // The list is cleared so the foreground check sees only scripts run after the restart.
        page(main).scripts.clear();
        controller.restart().resume();
        idle();
        assertTrue(page(main).ran("new CustomEvent('bridge_foreground')"));
    }

    @Test
    public void swipeReloadsAndBackWalksThePageHistoryFirst() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        load(main, SITE);
        load(main, "about:blank");
        load(main, SITE + "/news");

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // Swipe refresh starts out disabled, so its private listener is read by reflection and
        // called directly.
        assertFalse(refresh.isEnabled());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(SITE + "/news", shadowOf(main).getLastLoadedUrl());

        // The history is SITE, about:blank, /news. The first Back lands on SITE, which shows that
        // the about:blank entry is passed over.
        activity.onBackPressed();
        assertEquals(SITE, main.getOriginalUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // With no earlier page left, Back moves the task to the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
