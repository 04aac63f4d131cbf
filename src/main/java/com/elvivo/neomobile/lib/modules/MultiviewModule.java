/*
 * Lets web code drive a multi-webview session: it pushes, pops and posts messages to named
 * webviews, and reports the name of the calling bridge. The async execute parses the arguments,
 * builds one action, and dispatches it through the bridge instead of running it inline. The sync
 * execute answers only the name query.
 */
package com.elvivo.neomobile.lib.modules;

import android.util.Log;

import com.elvivo.neomobile.lib.NeoBridgeModule;
import com.elvivo.neomobile.lib.NeoJsonCompletion;
import com.elvivo.neomobile.lib.NeoSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiviewModule extends NeoBridgeModule.Base implements NeoBridgeModule.AsyncExec, NeoBridgeModule.SyncExec {

    /**
     * Arguments are [action, name, url, options, payload]. A null name means the calling bridge's
     * own webview, and the completion is handed only to the push options.
     */
    public void execute(JSONArray args, NeoJsonCompletion completion) {
        NeoSession.Multiview session = (NeoSession.Multiview) this.session;

        Runnable closure = null;

        try {
            final String action = args.getString(0);
            final String name = args.isNull(1) ? bridge.getName() : args.getString(1);
            final String url = args.isNull(2) ? null : args.getString(2);
            final JSONObject options = args.isNull(3) ? null : args.getJSONObject(3);
            final JSONObject payload = args.isNull(4) ? null : args.getJSONObject(4);

            // An unknown action, "debug" and a JSON parse error all leave closure null, so nothing
            // is dispatched.
            switch (action) {
                case "pop": {
                    final NeoSession.Multiview.MultiviewCloseOption popOptions = new NeoSession.Multiview.MultiviewCloseOption(options);

                    closure = () -> session.popWebview(name, popOptions);
                    break;
                }

                case "push": {
                    final NeoSession.Multiview.MultiviewOpenOption openOptions = new NeoSession.Multiview.MultiviewOpenOption(options, completion);

                    closure = () -> session.pushWebview(name, url, openOptions, payload);
                    break;
                }

                case "post": {
                    final NeoSession.Multiview.MultiviewPostOption postOption = new NeoSession.Multiview.MultiviewPostOption(options);

                    closure = () -> session.postMessage(name, postOption, payload);
                    break;
                }

                case "debug": {
                    Log.v ("MULTIVIEW", "session " + session + " args " + args);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e ("JSON" , "", e);
        }

        if (closure != null) {
            bridge.dispatchAsync(closure);
        }
    }

    /**
     * Only "__name" gets an answer, returned as a single-element array; any other request returns
     * null.
     */
    public JSONArray execute (JSONArray args) throws Exception {
        if ("__name".equals(args.getString(0))) {
            return new JSONArray().put(bridge.getName());
        }

        return null;
    }

}
