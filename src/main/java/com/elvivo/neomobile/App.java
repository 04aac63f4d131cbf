/*
 * Application subclass whose onCreate builds a main-looper Handler and one NeoMobile bound to this
 * application. Static helpers then let any code reach that NeoMobile through a Context, and post
 * work to the UI thread or to AsyncTask's shared thread pool.
 */
package com.elvivo.neomobile;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.elvivo.neomobile.lib.NeoMobile;

import java.util.concurrent.atomic.AtomicReference;

public class App extends Application {

    private static final AtomicReference<Handler> mainHandler = new AtomicReference<>();
    private static final AtomicReference<Handler> backgroundHandler = new AtomicReference<>();

    private final AtomicReference<NeoMobile> neoMobile = new AtomicReference<>();

    @Override
    public void onCreate() {
        super.onCreate();

        mainHandler.set(new Handler(getMainLooper()));
        backgroundHandler.set(new Handler(getMainLooper()));

        neoMobile.set(new NeoMobile(this));
    }

    public static NeoMobile getNeoMobile(Context context) {
        return ((App) context.getApplicationContext()).neoMobile.get();
    }

    public static void runOnUiThread(Runnable runnable) {
        // Needs onCreate to have run first; before that the handler reference is null and post
        // throws.
        mainHandler.get().post(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
