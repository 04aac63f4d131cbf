package com.elvivo.neomobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvivo.neomobile.lib.NeoMobile;
import com.elvivo.neomobile.lib.modules.AssetsModule;
import com.elvivo.neomobile.ui.WebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the phone around the app: its launcher, its packages, the main thread and the pages that
 * the web views load, which call the bridge as page scripts do.
 */
public final class Device {
    public static final String PLAY_SERVICES = "com.google.android.gms";
    public static final String LOCAL = "http://127.0.0.1";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    public static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Gives the assets module these parameters, as the configuration would. */
    public static void assets(String downloadUrl, boolean checkIntegrity) throws Exception {
        NeoMobile neoMobile = App.getNeoMobile(app());
        Map<String, Object> parameters = neoMobile.getConfiguration().getParametersForModule("assets");
        parameters.put("assets_download_url", downloadUrl);
        parameters.put("check_integrity", String.valueOf(checkIntegrity));
        Field coordinators = NeoMobile.class.getDeclaredField("coordinators");
        coordinators.setAccessible(true);
        for (Object module : (List<?>) coordinators.get(neoMobile)) {
            if (module instanceof AssetsModule) {
                ((AssetsModule) module).onInitialize(neoMobile, parameters);
            }
        }
    }

    /**
     * Starts the activity for intent on a device with Play services, until a web view shows. The
     * assets download goes to this machine: a closed port unless the test serves it.
     */
    public static ActivityController<WebViewActivity> start(Intent intent) throws Exception {
        if (!App.getNeoMobile(app()).getConfiguration().getParametersForModule("assets").get("assets_download_url").toString().startsWith(LOCAL)) {
            assets(LOCAL + ":1/download?date=%s&digest=%s", false);
        }
        install(PLAY_SERVICES);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(R.id.content);
        for (int i = 0; i < 500 && content.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The web view on screen: the last one shown in the content. */
    public static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof WebView && child.getVisibility() == View.VISIBLE) {
                return (WebView) child;
            }
        }
        return null;
    }

    public static PageShadow page(WebView webView) {
        return Shadow.extract(webView);
    }

    /**
     * The web view loads url: the client sees the request (none for about:blank, which needs no
     * request), then the page start and finish.
     */
    public static void load(WebView webView, String url) {
        page(webView).navigate(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (!url.startsWith("about:")) {
            client.shouldInterceptRequest(webView, request(url));
        }
        client.onPageStarted(webView, url, null);
        client.onPageCommitVisible(webView, url);
        client.onPageFinished(webView, url);
        idle();
    }

    /** The web view fails to load url, as when the network is down. */
    public static void fail(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldInterceptRequest(webView, request(url));
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        idle();
    }

    /** Loads url, then the bridge script tells it is loaded and the page answers bridge_ready. */
    public static void ready(WebView webView, String url) throws Exception {
        load(webView, url);
        bridge(webView, "bridgeLoaded");
        page(webView).answer("null");
        idle();
    }

    /** A call from the page's script to window.__neointerface; on the main thread it idles after. */
    public static Object bridge(WebView webView, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("__neointerface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        try {
            Object result = m.invoke(bridge, (Object[]) args);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                idle();
            }
            return result;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
