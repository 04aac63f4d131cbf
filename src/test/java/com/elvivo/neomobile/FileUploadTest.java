/*
 * Tests the file input path. The web chrome client opens a chooser for a page's file input, built
 * from the apps that can serve it, and sends the picked URIs, or null, back to the page callback.
 * Fake apps are registered with the shadow package manager before the activity starts, and each
 * chooser result is fed back through receiveResult.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elvivo.neomobile.ui.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /** A page's file input. */
    private static WebChromeClient.FileChooserParams input(String accept, int mode) {
        // Only the mode and accept types carry values; every other member returns null or false.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] { accept }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * This helper's name hides the statically imported Device.app(), so that method is called here
     * with its class name.
     */
    private static ComponentName app(String packageName, String action, String type) throws Exception {
        ComponentName activity = new ComponentName(packageName, packageName + ".MainActivity");
        ShadowPackageManager packages = shadowOf(Device.app().getPackageManager());
        packages.addActivityIfNotPresent(activity);
        // Each filter gets the default category, which implicit activity intents need in order to
        // resolve. For a MIME type it also gets CATEGORY_OPENABLE and the type, so an openable
        // GET_CONTENT request for that type can match.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            filter.addDataType(type);
        }
        packages.addIntentFilterForActivity(activity, filter);
        return activity;
    }

    @Test
    public void fileInputOpensAChooserAndSendsBackTheChosenFiles() throws Exception {
        ComponentName documents = app("com.example.documents", Intent.ACTION_GET_CONTENT, "image/*");
        ComponentName camera = app("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        List<Uri[]> sent = new ArrayList<>();

        // sent::add records each array passed back, with null for a cancel, so sent.get(n) holds
        // the result of the nth chooser.
        shadowOf(main).getWebChromeClient().onShowFileChooser(main, sent::add, input("image/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(documents, first.getComponent());
        assertTrue(first.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(2, others.length);
        assertEquals("image/*", ((Intent) others[0]).getType());
        assertEquals(camera, ((Intent) others[1]).getComponent());

        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        // Multiple picks come back as clip data, and the callback should get them in clip order, a
        // then b.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, chosen);
        assertArrayEquals(new Uri[] { a, b }, sent.get(0));

        shadowOf(main).getWebChromeClient().onShowFileChooser(main, sent::add, input("application/pdf", WebChromeClient.FileChooserParams.MODE_OPEN));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled chooser sends null rather than an empty array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(sent.get(1));

        // No app here opens text files: the chooser shows none.
        shadowOf(main).getWebChromeClient().onShowFileChooser(main, sent::add, input("text/plain", WebChromeClient.FileChooserParams.MODE_OPEN));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no handler for the type, the main intent has no action.
        assertNull(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(sent.get(2));
    }
}
