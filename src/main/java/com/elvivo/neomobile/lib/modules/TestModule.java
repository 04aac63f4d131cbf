/*
 * Synchronous bridge module that, on each call, dispatches a "test" event and asks the bridge to
 * execute "test" with the argument array [true]. It then returns the received arguments unchanged.
 */
package com.elvivo.neomobile.lib.modules;

import com.elvivo.neomobile.lib.NeoBridge;
import com.elvivo.neomobile.lib.NeoBridgeModule;

import org.json.JSONArray;

public class TestModule extends NeoBridgeModule.Base implements NeoBridgeModule.SyncExec {
	@Override
	public void onBridgeResume(NeoBridge bridge) {
		super.onBridgeResume(bridge);
	}

	@Override
	public JSONArray execute(JSONArray values) {
		bridge.dispatchEvent("test", null);
		bridge.executeJavascript("test", new JSONArray().put(true), null);

		return values;
	}
}
