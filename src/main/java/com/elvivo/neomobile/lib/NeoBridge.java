/*
 * Contract a web-content bridge offers to modules: its name, URLs and Context, reload, calls to
 * native code or JavaScript with JSON-array arguments answered through NeoJsonCompletion, event
 * dispatch, and running work asynchronously or synchronously, where the synchronous form returns
 * the callable's result or throws.
 */
package com.elvivo.neomobile.lib;

import android.content.Context;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NeoBridge {

    // info
    String getName();
    String getUrl();
    String getOriginalUrl();
    Context getContext();

    // base
    void reload();
    void executeNative(final String function, final JSONArray params, final NeoJsonCompletion onComplete);
    void executeJavascript(final String function, final JSONArray params, final NeoJsonCompletion onComplete);
    void executeUrl(final String url);
    void dispatchEvent(final String event, final JSONObject args);
    void dispatchEvent(final String event, final JSONObject args, final NeoJsonCompletion onResult);
    void dispatchAsync(final Runnable runnable);
    <T> T dispatchSync(final Callable<T> callable) throws Exception;
}
