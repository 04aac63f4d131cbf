/*
 * Shows an error overlay when the device loses its network or the web bridge reports an error, and
 * removes it when the connection comes back. After a bridge error it keeps reloading the bridge
 * every five seconds while the activity is started, and stops when the bridge resumes or the
 * activity stops. The error and started flags are shared by these callbacks: error keeps the
 * overlay up after the network returns, and started decides whether a bridge error can schedule a
 * reload at once.
 */
package com.elvivo.neomobile.lib.modules;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.elvivo.neomobile.R;
import com.elvivo.neomobile.lib.NeoBridge;
import com.elvivo.neomobile.lib.NeoBridgeModule;
import com.elvivo.neomobile.lib.NeoConfiguration;
import com.elvivo.neomobile.lib.NeoSession;
import com.elvivo.neomobile.lib.NeoWebView;
import com.elvivo.neomobile.utils.ContextUtils;
import com.elvivo.neomobile.utils.ObjectUtils;

import java.util.Map;

/**
 * Connectivity Module.
 *
 * Module use to listen changes of connectivity and, display the overlay if bridge
 * error and removing that when reconnected.
 *
 */
public class ConnectivityModule extends NeoBridgeModule.Base implements NeoBridgeModule.Activity {
    private Handler handler;
    private NeoSession.Overlay session;
    private boolean started = false;
    private boolean error = false;

    private static final String ERROR_OVERLAY = "connectivity.error";

    public void onInitialize (NeoSession session, Map<String, Object> options) {
        super.onInitialize(session, options);
        this.session = (NeoSession.Overlay) session;
        // Reloads are posted to the looper of the thread that initialises the module.
        this.handler = new Handler(Looper.myLooper());

        // Monitoring starts only when the "monitor" option is "true".
        if (NeoConfiguration.getBoolean(options, "monitor", false)) {
            ContextUtils.registerBroadcast (this.session.getContext(), (context, intent) -> {
                if (ObjectUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
                    onConnectivityChange (cm.getActiveNetworkInfo());
                }
            }, ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

    /**
     * Having a connection again does not clear the overlay while a bridge error is outstanding;
     * only onBridgeResume clears it then.
     */
    private void onConnectivityChange (NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            session.addOverlayView(R.layout.connection_overlay, ERROR_OVERLAY);
        } else if (!error) {
            session.removeOverlayView(ERROR_OVERLAY);
        }
    }

    public void onBridgeStarted (NeoBridge bridge) {
        super.onBridgeStarted(bridge);
    }

    @Override
    public void onBridgeError(NeoWebView view) {
        super.onBridgeError(view);
        // Replaces the failed page with a blank one before a reload is scheduled.
        view.loadUrl("about:blank");
        error = true;

        // When the activity is stopped, only the flag is set, and onActivityStart schedules the
        // reload and shows the overlay later.
        if (started) {
            postReconnect ();
            session.addOverlayView(R.layout.connection_overlay, ERROR_OVERLAY);
        }
    }

    @Override
    public void onBridgeResume(NeoBridge bridge) {
        super.onBridgeResume(bridge);
        error = false;
        removeReconnect ();
        session.removeOverlayView(ERROR_OVERLAY);
    }

    public void onActivityStart() {
        if (error) {
            postReconnect ();
            session.addOverlayView(R.layout.connection_overlay, ERROR_OVERLAY);
        } else {
            removeReconnect ();
            session.removeOverlayView(ERROR_OVERLAY);
        }
        // Set after the branch, so an error arriving from now on schedules its reload directly.
        started = true;
    }

    public void onActivityStop() {
        removeReconnect ();
        started = false;
    }

    public final Runnable reconnect = () -> {
        bridge.reload();
    };

    /**
     * Removing first keeps at most one reload pending, and each call restarts the five-second
     * delay.
     */
    private void postReconnect () {
        handler.removeCallbacks(reconnect);
        handler.postDelayed(reconnect, 5000l);
    }

    private void removeReconnect () {
        handler.removeCallbacks(reconnect);
    }
}
