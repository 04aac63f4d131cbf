/*
 * Opens this app's own store page when the bridge calls it, then completes with null once the
 * launched activity reports a result. With no activity attached, it returns without ever
 * completing.
 */
package com.elvivo.neomobile.lib.modules;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elvivo.neomobile.lib.NeoBridgeModule;
import com.elvivo.neomobile.lib.NeoJsonCompletion;
import com.elvivo.neomobile.ui.BaseActivity;

import org.json.JSONArray;

public class RateModule extends NeoBridgeModule.Base implements NeoBridgeModule.AsyncExec {
	@Override
	public void execute(JSONArray values, NeoJsonCompletion completion) {
		final BaseActivity activity = session.getActivity();
		if (activity == null) {
			return;
		}
		final String packageName = activity.getPackageName();
		String url = "market://details?id=";
		// getPackageInfo throws NameNotFoundException when com.android.vending is not installed,
		// which switches the prefix from the market link to the https link. For package p, the
		// intent opens the chosen prefix followed by p.
		try {
			activity.getPackageManager().getPackageInfo("com.android.vending", 0);
		} catch (PackageManager.NameNotFoundException e) {
			url = "https://play.google.com/store/apps/details?id=";
		}

		activity.startActivityForResult(
			new Intent(Intent.ACTION_VIEW, Uri.parse(url + packageName)),
			(resultCode, data) -> {
				completion.complete(null);
			}
		);
	}
}
