package com.elvivo.neomobile;

import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's browser: keeps every script the app runs, answers those waiting for a value
 * as a page would, and keeps a history of the loaded URLs.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> waiting = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            waiting.add(callback);
        }
    }

    /** The scripts that wait for a value return value, the page's JSON, in order. */
    public void answer(String value) {
        List<ValueCallback<String>> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (ValueCallback<String> callback : callbacks) {
            callback.onReceiveValue(value);
        }
    }

    public boolean ran(String part) {
        return scripts.stream().anyMatch(s -> s.contains(part));
    }

    /** A navigation to another page than the current one adds it to the history. */
    public void navigate(String url) {
        if (!url.equals(getOriginalUrl())) {
            pushEntryToHistory(url);
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        navigate(url);
        super.loadUrl(url, headers);
    }

    @Implementation
    protected boolean canGoBackOrForward(int steps) {
        WebBackForwardList history = copyBackForwardList();
        int index = history.getCurrentIndex() + steps;
        return index >= 0 && index < history.getSize();
    }
}
