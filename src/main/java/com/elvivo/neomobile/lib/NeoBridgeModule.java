/*
 * Defines a module that is notified as a bridge is created, started, loaded, resumed, paused or
 * fails, and may expose named sub-modules. Each sub-module handler answers a JSON-array call
 * either synchronously by returning an array or asynchronously through a NeoJsonCompletion. Base
 * keeps the session given at initialization and the bridge given at creation in protected fields
 * for subclasses, tracks loaded and resumed flags, and leaves the other hooks as no-ops that offer
 * no sub-modules and let every URL start.
 */
package com.elvivo.neomobile.lib;

import java.util.Map;

import org.json.JSONArray;

public interface NeoBridgeModule extends NeoModule {

    boolean onBridgeShouldStart(final NeoBridge bridge, final String url);
    void onBridgeError(final NeoWebView webView);
    void onBridgeCreated(final NeoBridge bridge);
    void onBridgeStarted(final NeoBridge bridge);
    void onBridgeLoaded(final NeoBridge bridge);
    void onBridgeResume(final NeoBridge bridge);
    void onBridgePause(final NeoBridge bridge);

    Map<String, Execute> getSubModules();

    /**
     * Empty marker so one map from getSubModules can hold both handler kinds.
     */
    interface Execute {}

    interface SyncExec extends Execute {
        JSONArray execute(final JSONArray params) throws Exception;
    }

    interface AsyncExec extends Execute {
        void execute(final JSONArray params, final NeoJsonCompletion sender) throws Exception;
    }

    interface Activity {
        void onActivityStart();
        void onActivityStop();
    }

    abstract class Base implements NeoBridgeModule {

        // name
        private final String name = NeoModule.Func.getName(getClass());

        // app
        protected NeoSession session;

        // bridge
        protected NeoBridge bridge;

        // state
        private boolean loaded = false;
        private boolean resumed = false;

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public void onInitialize(NeoSession session, final Map<String, Object> params) {
            // A subclass overriding this or onBridgeCreated must call super, or its session or
            // bridge field stays null.
            this.session = session;
        }

        @Override
        public void onUninitialize(NeoSession session) {
            this.session = null;
        }

        @Override
        public void onBridgeCreated(NeoBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public void onBridgeLoaded(NeoBridge bridge) {
            // Nothing in Base resets loaded, so it stays true once set; only resumed toggles.
            loaded = true;
        }

        @Override
        public void onBridgeResume(NeoBridge bridge) {
            resumed = true;
        }

        @Override
        public void onBridgePause(NeoBridge bridge) {
            resumed = false;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public boolean isResumed() {
            return resumed;
        }

        @Override
        public Map<String, Execute> getSubModules() {
            // Returns null rather than an empty map, so callers must handle null.
            return null;
        }

        @Override
        public void onBridgeError(NeoWebView webView) {}

        @Override
        public void onBridgeStarted(NeoBridge bridge) {}

        @Override
        public boolean onBridgeShouldStart(NeoBridge bridge, String url) {
            return true;
        }
    }
}
