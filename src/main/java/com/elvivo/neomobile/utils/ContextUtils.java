/*
 * Wraps a callback in a broadcast receiver and registers it with the context for a set of actions.
 */
package com.elvivo.neomobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ContextUtils {
	/**
	 * Registers the function for the given broadcast actions.
	 */
	public static void registerBroadcast(Context context, BroadcastReceiverFunction function, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Each matching intent is passed straight to function. With no actions, the filter matches
		// no intent, so function is never called.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				function.onReceive(context, intent);
			}
		}, filter);
	}
}
