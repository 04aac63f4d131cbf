/*
 * Runs as a session start step that checks the launch intent for a Firebase Dynamic Link. When it
 * finds one, it sets the start URL, the webview name and an always-load mode, then stops the
 * chain. Otherwise, including on failure, it passes control to the next step.
 */
package com.elvivo.neomobile.lib.modules;

import android.net.UrlQuerySanitizer;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.elvivo.neomobile.lib.NeoSession;
import com.elvivo.neomobile.lib.NeoSessionModule;
import com.elvivo.neomobile.utils.ObjectUtils;

import java.util.Map;

public class DynamicLinkingModule extends NeoSessionModule.BaseModule {
    public void onInitialize(NeoSession session, Map<String, Object> options) {
        super.onInitialize(session, options);
    }

    @Override
    public void onStart(NeoSessionModule.StartingOptions options, NeoSessionModule.Chain chain) {
        AppCompatActivity activity = options.getActivity();

        if (options.getIntent() == null) {
            chain.continueChain();
            return;
        }

        // The success listener is scoped to the activity, so it is dropped if the activity stops
        // first. Failures are logged to Crashlytics without stopping the start sequence.
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(options.getIntent())
            .addOnSuccessListener(activity, data -> onDeepLink(options, chain, data))
            .addOnFailureListener (e -> {
                Crashlytics.logException(e);
                chain.continueChain();
            });
    }

    private void onDeepLink (NeoSessionModule.StartingOptions options, NeoSessionModule.Chain chain, PendingDynamicLinkData data) {
        // A null link, which covers both no link data and a null URI, lets the chain go on
        // unchanged.
        String link = data != null ? ObjectUtils.toString(data.getLink()) : null;

        if (link != null) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer (link);
            // Takes the webview name from the "nmwbn" query parameter; it can be null when the
            // link lacks that parameter.
            String webviewName = sanitizer.getValue("nmwbn");

            options.setUrl(link);
            options.setWebviewName(webviewName);
            options.setLoadMode(LOAD_MODE_ALWAYS);
            chain.stopChain();
        } else {
            chain.continueChain();
        }
    }
}
