package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvivo.neomobile.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher starts the app on a device with Google Play services; prints each web
 * view's bridge name and loaded URL, and the overlays shown. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        ViewGroup content = activity.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            WebView webView = (WebView) content.getChildAt(i);
            System.out.println("web view " + bridge(webView, "executeSync", "multiview", "[\"__name\"]")
                    + ": " + shadowOf(webView).getLastLoadedUrl());
        }
        ViewGroup overlays = activity.findViewById(R.id.overlay);
        for (int i = 0; i < overlays.getChildCount(); i++) {
            View overlay = overlays.getChildAt(i);
            int art = overlay.getBackground() != null ? shadowOf(overlay.getBackground()).getCreatedFromResId() : 0;
            System.out.println("overlay: " + (overlay instanceof TextView ? ((TextView) overlay).getText()
                    : art > 0 ? activity.getResources().getResourceEntryName(art) : overlay.getClass().getSimpleName()));
        }
    }
}
