/*
 * Tests the remote assets flow end to end against a local HTTP server. serve plants an old
 * home.html and a stored last-download value, builds a two-entry zip and starts a server that
 * redirects /download to a signed /assets.zip link. It then points the assets module at that
 * server, and each test starts the launcher activity. One test expects the zip to be installed and
 * local pages to be served from the assets folder. The other expects a digest mismatch to leave
 * the files and the stored value unchanged.
 */
package com.elvivo.neomobile;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.elvivo.neomobile.ui.WebViewActivity;
import com.elvivo.neomobile.utils.string.StringUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * Stored last-download value planted before each start. The tests compare both the request and
     * the preference against it.
     */
    private static final String OLD_DATE = "20261201120000";
    private HttpServer server;
    private String request;
    private File assets;

    /**
     * Old assets on the device, and a server on this machine that redirects the download to a
     * signed link, which sends a zip with digest.
     */
    private void serve(String digest, boolean checkIntegrity) throws Exception {
        assets = new File(app().getExternalFilesDir(null), "remote_assets");
        // Old content whose digest the download request should carry, and which a rejected
        // download must leave in place.
        write(new File(assets, "assets/home.html"), "old");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("assets_last_download", OLD_DATE).commit();

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the zip stream with try-with-resources writes the archive's central directory;
        // without that, the bytes are not a complete zip.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("assets/case-detail.html"));
            out.write("case".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/home.html"));
            out.write("new".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free port, which is read back through getAddress() below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download", exchange -> {
            // Kept so the tests can check the query the app sent; it stays null if no download was
            // attempted.
            request = exchange.getRequestURI().toString();
            exchange.getResponseHeaders().add("Location", "/assets.zip?signature=a%2Bb%3D");
            // A 302 with length -1 sends the redirect with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/assets.zip", exchange -> {
            // The raw query must match byte for byte, so the redirect link has to be followed
            // without decoding or re-encoding its percent escapes. Any other query gets a 403.
            if (!"signature=a%2Bb%3D".equals(exchange.getRequestURI().getRawQuery())) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            // Digest header the app checks when check_integrity is true; each test chooses whether
            // it matches the zip.
            exchange.getResponseHeaders().add("X-NM-Digest", digest);
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();

        // The app fills the two %s placeholders. The first test expects the stored date and the
        // SHA-256 of the old content, in that order.
        assets(LOCAL + ":" + server.getAddress().getPort() + "/download?date=%s&digest=%s", checkIntegrity);
    }

    @After
    public void stopServer() {
        // Both tests call serve first, so server is set by the time this runs.
        server.stop(0);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Hashes the texts as one concatenated UTF-8 stream and returns lower-case hex. For example,
     * sha256("case", "new") equals the hash of "casenew", which is the zip entries' contents in
     * order.
     */
    private static String sha256(String... texts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String text : texts) {
            digest.update(text.getBytes(StandardCharsets.UTF_8));
        }
        return StringUtils.bytesToHexString(digest.digest());
    }

    @Test
    public void downloadsInstallsAndServesTheLocalCopy() throws Exception {
        serve(sha256("case", "new"), true);
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        // Base file URL of the installed folder, ending with a separator.
        String local = "file:///" + assets.getAbsolutePath() + File.separator;

        assertEquals("/download?date=" + OLD_DATE + "&digest=" + sha256("old"), request);
        assertEquals("new", read(new File(assets, "assets/home.html")));
        assertNotEquals(OLD_DATE, PreferenceManager.getDefaultSharedPreferences(app()).getString("assets_last_download", null));
        // The start page is the installed home.html rather than a remote URL.
        assertEquals(local + "assets/home.html", shadowOf(main).getLastLoadedUrl());
        assertFalse(main.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(main.getSettings().getAllowUniversalAccessFromFileURLs());

        // A link whose path has a local page is overridden: "/case-detail?id=42&x=1" becomes
        // "/assets/case-detail.html?id=42&x=1" under the local folder, with the query kept.
        assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "https://www.customer.example/case-detail?id=42&x=1"));
        // Runs the looper for 100 ms so that any posted load happens before the check.
        idleFor(100);
        assertEquals(local + "/assets/case-detail.html?id=42&x=1", shadowOf(main).getLastLoadedUrl());

        // The assets module resolves a relative page name against the installed folder and answers
        // with a JSON array.
        assertEquals(local + "page.html", new JSONArray((String) bridge(main, "executeSync", "assets", "[\"page.html\"]")).getString(0));
    }

    @Test
    public void aZipWithAnotherDigestLeavesTheOldAssets() throws Exception {
        // Digest of other content, so the integrity check should reject the zip.
        serve(sha256("something else"), true);
        start(launcher());

        // The download was requested, so the unchanged files come from the rejection and not from
        // a skipped download.
        assertNotNull(request);
        assertEquals("old", read(new File(assets, "assets/home.html")));
        assertFalse(new File(assets, "assets/case-detail.html").exists());
        // The stored value is not advanced after a rejected zip.
        assertEquals(OLD_DATE, PreferenceManager.getDefaultSharedPreferences(app()).getString("assets_last_download", null));
    }
}
