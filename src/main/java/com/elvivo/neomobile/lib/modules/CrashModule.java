/*
 * When executed, throws a RuntimeException on the activity's UI thread, which crashes the app. It
 * returns null before the throw runs.
 */
package com.elvivo.neomobile.lib.modules;

import com.elvivo.neomobile.lib.NeoBridgeModule;

import org.json.JSONArray;

public class CrashModule extends NeoBridgeModule.Base implements NeoBridgeModule.SyncExec {
    public JSONArray execute (JSONArray args) throws Exception {
        session.getActivity().runOnUiThread(() -> {
            throw new RuntimeException("Crash™ Module");
        });
        return null;
    }
}
