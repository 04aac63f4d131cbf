/*
 * Builds a plain-text share from the first bridge argument and shows it through a system chooser.
 * The call completes with null when the chooser returns. A missing activity, or a JSONException
 * while reading the arguments, ends the call without completing it.
 */
package com.elvivo.neomobile.lib.modules;

import android.content.Intent;
import android.util.Log;

import com.elvivo.neomobile.R;
import com.elvivo.neomobile.lib.NeoBridgeModule;
import com.elvivo.neomobile.lib.NeoJsonCompletion;
import com.elvivo.neomobile.ui.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareModule extends NeoBridgeModule.Base implements NeoBridgeModule.AsyncExec {
	@Override
	public void execute(JSONArray values, NeoJsonCompletion completion) {
		final BaseActivity activity = session.getActivity();
		if (activity == null) {
			return;
		}

		Intent shareIntent = null;
		JSONObject json;
		try {
			json = values.getJSONObject(0);
			// isNull is true both for an absent key and for JSON null, so each of url, subject and
			// text may be null here.
			final String url = json.isNull("url") ? null : json.getString("url");
			final String subject = json.isNull("subject") ? null : json.getString("subject");
			final String text = json.isNull("text") ? null : json.getString("text");

			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			if (subject != null) {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			// Text and url are joined by one space, so text "Look" and url "u" give "Look u". When
			// both are null the intent carries no EXTRA_TEXT at all.
			if (url != null && text != null) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
			} else if (url != null) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
			} else if (text != null) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			}
		} catch (JSONException e) {
			Log.e("JSON", "", e);
		}
		// shareIntent is still null only when a JSONException was caught, for example when values
		// has no object at index 0.
		if (shareIntent == null) {
			return;
		}

		Intent chooser = Intent.createChooser(shareIntent, session.getContext().getString(R.string.open_file_chooser));

		activity.startActivityForResult(
			chooser,
			(resultCode, data) -> {
				completion.complete(null);
			}
		);
	}
}
