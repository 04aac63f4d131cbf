/*
 * Keeps a downloaded copy of web assets in external storage and serves pages from it. onLoad
 * starts a background task that asks a configured server for an update, sending the last download
 * time and a hash of the installed files. The task unpacks the returned zip into a temporary
 * folder, optionally checks it against a digest header, swaps it into place and records the new
 * time. The cancelled flag set by onCancel stops it between steps. Afterwards onStart, the bridge
 * call and the redirect rules turn paths into file URLs inside that folder, and each falls back
 * when the folder is absent.
 */
package com.elvivo.neomobile.lib.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.elvivo.neomobile.lib.NeoBridge;
import com.elvivo.neomobile.lib.NeoBridgeModule;
import com.elvivo.neomobile.lib.NeoConfiguration;
import com.elvivo.neomobile.lib.NeoSession;
import com.elvivo.neomobile.lib.NeoSessionModule;
import com.elvivo.neomobile.utils.FileUtils;
import com.elvivo.neomobile.utils.IOUtils;
import com.elvivo.neomobile.utils.ObjectUtils;
import com.elvivo.neomobile.utils.URLUtils;
import com.elvivo.neomobile.utils.ZipUtils;
import com.elvivo.neomobile.utils.string.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AssetsModule extends NeoSessionModule.BaseModule
  implements NeoBridgeModule.SyncExec {

  /**
   * The same algorithm hashes the installed assets for the request and the unpacked update for the
   * integrity check.
   */
  private static final String HASH_ALGORITHM = "SHA-256";

  /**
   * When true, verbose logs list each hashed file and both digests being compared.
   */
  private static final boolean DEBUG_DIGEST = true;
  private static final String DEBUG_DIGEST_TAG = "assets.DIGEST";

  private static final boolean DEBUG_DOWNLOAD = true;
  private static final String DEBUG_DOWNLOAD_TAG = "assets.DOWNLOAD";

  private File assetsDir;
  private TimeZone timeZone;
  private String indexPath;
  private String assetsDownloadUrl;
  private boolean checkIntegrity;
  /**
   * Each pair holds a regular expression matched against the page path and the replacement used to
   * build the local asset path.
   */
  private List<Pair<String, String>> redirectRules;
  /**
   * Written by onCancel on the caller's thread and polled by the background task; volatile makes
   * the write visible there.
   */
  private volatile boolean cancelled;

  @Override
  public void onInitialize(NeoSession session, Map<String, Object> config) {
    super.onInitialize(session, config);

    indexPath = NeoConfiguration.getString(config, "index_path", "index.html");
    assetsDir = new File(session.getContext().getExternalFilesDir(null), "remote_assets");

    assetsDownloadUrl = NeoConfiguration.getString(config, "assets_download_url", null);

    checkIntegrity = NeoConfiguration.getBoolean(config, "check_integrity", false);

    // Each entry must resolve to "from" and "to" strings; the casts throw if either holds another
    // type.
    List<Object> redirects = NeoConfiguration.resolveList(config, "redirect");

    redirectRules = new ArrayList<>();

    for (Object redirect : redirects) {
      String from = (String) NeoConfiguration.resolve(redirect, "from");
      String to = (String) NeoConfiguration.resolve(redirect, "to");

      redirectRules.add(new Pair<>(from, to));
    }

    // Used to format the timestamp stored after each install.
    timeZone = session.getConfiguration().getTimeZone();
  }

  /**
   * Constructing one starts the work immediately; nothing else is called on it.
   */
  private class DownloadTask {

    private static final String TAG = "Download Task";

    private final NeoSessionModule.Loader loader;
    private final Context context;
    private final String downloadUrl;
    private final File destFolder;
    private final File destFile;

    public DownloadTask(NeoSessionModule.Loader loader,
                        String downloadUrl,
                        final File destFolder,
                        final File destFile) {

      this.loader = loader;
      this.context = loader.getSession().getContext();
      this.downloadUrl = downloadUrl;
      this.destFolder = destFolder;
      this.destFile = destFile;

      new DownloadingTask().execute();

    }

    private class DownloadingTask extends AsyncTask<Void, Void, Void> {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      /**
       * Every return in doInBackground yields null, so finishLoad runs whether the update was
       * installed, failed or was cancelled.
       */
      @Override
      protected void onPostExecute(Void result) {
        loader.finishLoad();
      }

      @Override
      protected Void doInBackground(Void... arg0) {

        byte[] remoteDigest = null;

        try {

          // Delete previous zip file if existing
          FileUtils.deleteIfExists(destFile);

          // Get last download date
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          // Holds the timestamp stored after the last install, or an empty value before any
          // install has succeeded.
          String lastDownload = prefs.getString("assets_last_download", "");

          // Get assets digest
          byte[] digest = getIntegrityDigest(assetsDir, HASH_ALGORITHM);
          // With no installed folder, the hash step hits an IOException and yields an empty
          // digest.
          String localDigest = StringUtils.bytesToHexString(digest);

          // Build url from base url
          String url = String.format(Locale.US, downloadUrl, lastDownload, localDigest);

          if (DEBUG_DOWNLOAD) {
            Log.v(DEBUG_DOWNLOAD_TAG, String.format("Start downloading with url : %s", url));
          }

          for (;;) {
            URL downloadUrl = new URL(url);

            // Open connection
            HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();

            urlConnection.setRequestMethod("GET");
            // Redirects are followed by hand so each hop is logged and a relative Location is
            // resolved against the current URL.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();

            // Are we being redirected ?
            switch (urlConnection.getResponseCode()) {
              case HttpURLConnection.HTTP_MOVED_PERM:
              case HttpURLConnection.HTTP_MOVED_TEMP:
                final String location = urlConnection.getHeaderField("Location");

                // For example, a current URL ending in "/v1/assets" with Location "latest.zip"
                // resolves to the same host's "/v1/latest.zip".
                URL base = new URL(url);
                URL next = new URL(base, location);
                url = next.toExternalForm();
                Log.e(TAG, "Server redirected " + downloadUrl.toString() + " to " + url);
                continue;
            }

            // Any other status stops the task and leaves the installed assets untouched.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
              Log.e(TAG, "Server returned HTTP " + urlConnection.getResponseCode()
                + " " + urlConnection.getResponseMessage());
              return null;
            }

            // This is the server's hex digest of the archive contents. It is read before the body
            // and used only when integrity checking is on.
            remoteDigest = StringUtils.hexStringToBytes(urlConnection.getHeaderField("X-NM-Digest"));

            // Create an empty file
            destFile.getParentFile().mkdirs();
            destFile.createNewFile();

            Log.e(TAG, "File Created");

            InputStream in = null;
            FileOutputStream out = null;

            try {
              out = new FileOutputStream(destFile);
              in = urlConnection.getInputStream();

              // Cancellation is checked after each chunk of up to 1 KB; a partial zip left behind
              // is deleted at the start of the next run.
              byte buffer[] = new byte[1024];
              int n;

              while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (cancelled) {
                  return null;
                }
              }
            }
            finally {
              IOUtils.closeQuietly(out);
              IOUtils.closeQuietly(in);
            }

            if (DEBUG_DOWNLOAD) {
              Log.v(DEBUG_DOWNLOAD_TAG, String.format("Finish downloading at file : %s", destFile));
            }

            break;
          }
        }
        catch (Exception e) {
          Log.e(TAG, "Download Error Exception " + e.getMessage(), e);
          return null;
        }

        if (cancelled) {
          return null;
        }

        try {
          // Try to unzip file in temporary
          FileUtils.deleteIfExists(destFolder);

          if (destFile.length() == 0) {
            throw new IllegalStateException("Zip file is empty");
          }

          // The lambda gives ZipUtils a condition that turns false once onCancel is called. The
          // check after it leaves a partly extracted folder uninstalled.
          ZipUtils.unzip(destFile, destFolder, () -> !cancelled);

          if (cancelled) {
            return null;
          }

          // list() returns null if the folder was never created, so both null and empty count as
          // an archive with no files.
          String[] subfolders = destFolder.list();

          if (subfolders == null || subfolders.length == 0) {
            throw new IllegalStateException("Zip contains no file");
          }

          if (DEBUG_DOWNLOAD) {
            Log.v(DEBUG_DOWNLOAD_TAG, "Unzipped downloaded file");
          }
        }
        catch (Exception e) {
          Log.e("", "", e);
          return null;
        }

        try {
          // Skipped when integrity checking is off or the response carried no digest. On a
          // mismatch, only the temporary folder is deleted and the installed assets stay as they
          // were.
          if (checkIntegrity && remoteDigest != null &&
            !checkIntegrityDigest(destFolder, remoteDigest, HASH_ALGORITHM)) {

            FileUtils.deleteIfExists(destFolder);

            throw new IllegalStateException("Integrity error: Digests are not equals");
          }
        }
        catch (Exception e) {
          Log.e("", "", e);
          return null;
        }

        try {
          // The old assets are removed first so the unpacked folder can take their path. The
          // timestamp is stored only after this swap.
          FileUtils.deleteIfExists(assetsDir);
          destFolder.renameTo(assetsDir);

          if (DEBUG_DOWNLOAD) {
            Log.v(DEBUG_DOWNLOAD_TAG, "Assets updated");
          }

          // Store new date in preferences
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

          Date currentDate = new Date();
          // The date becomes fourteen digits from year to second, in the configured time zone, and
          // is sent with the next request.
          SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
          format.setTimeZone(timeZone);

          String lastDownload = format.format(currentDate);
          prefs.edit().putString("assets_last_download", lastDownload).commit();

          if (DEBUG_DOWNLOAD) {
            Log.v(DEBUG_DOWNLOAD_TAG, String.format("New date saved : %s", lastDownload));
          }
        }
        catch (Exception e) {
          Log.e("", "", e);
        }

        // Unzip and install the downloaded file once more
        try {
          if (destFile.length() > 0) {
            ZipUtils.unzip(destFile, destFolder);
            FileUtils.deleteIfExists(assetsDir);
            destFolder.renameTo(assetsDir);

            // Store new date in preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Date currentDate = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(timeZone);

            String lastDownload = format.format(currentDate);
            prefs.edit().putString("assets_last_download", lastDownload).commit();
          }
        }
        catch(Exception e) {
          e.printStackTrace();
          try {
            FileUtils.delete(assetsDir);
          } catch (IOException ignored) {

          }
          Log.e("", "", e);
        }

        return null;
      }
    }
  }

  @Override
  public void onLoad(final Loader loader) {
    Context context = loader.getSession().getContext();

    // The temporary folder and the zip both sit beside remote_assets in the app's external files
    // directory.
    File destFolder = new File(session.getContext().getExternalFilesDir(null), "remote_assets_tmp");

    File destFile = new File(context.getExternalFilesDir(null), "assets.zip");

    new DownloadTask(loader, assetsDownloadUrl, destFolder, destFile);
  }

  @Override
  public void onCancel() {
    // Only raises the flag; the task notices it at its next check and still calls finishLoad.
    cancelled = true;
  }

  @Override
  public void onStart(final StartingOptions options, final Chain chain) {
    // With installed assets, the session's default URL points at the local index page; otherwise
    // the default is left as it was.
    String local = buildLocalUrl(indexPath);

    if (local != null) {
      options.setDefaultUrl(local);
    }

    chain.continueChain();
  }

  @Override
  public JSONArray execute(JSONArray args) throws Exception {
    // Argument 0 is a path relative to the assets folder, such as "index.html". The reply is a
    // one-element array holding the file URL, or null when no assets are installed.
    String url = args.optString(0, "");
    String result = buildLocalUrl(url);

    return new JSONArray().put(result);
  }

  private String buildLocalUrl(String url) {
    String local = null;

    if (assetsDir.exists()) {
      local = "file:///" + assetsDir.getAbsolutePath() + File.separator + url;
    }

    return local;
  }

  @Override
  public boolean onBridgeShouldStart(NeoBridge bridge, String url) {
    if (url == null) {
      return true;
    }

    // Without a configured main URL, or for a host other than the main URL's, no rule is tried.
    String mainUrl = session.getConfiguration().getMainUrl();

    if (mainUrl == null) {
      return true;
    }

    Uri mainUri = Uri.parse(mainUrl);
    Uri uri = Uri.parse(url);
    String fullPath = URLUtils.getCompletePath(uri);

    // Rules run in configuration order and use find, so a pattern may match anywhere in the path.
    // The first rule whose rewritten path yields a local URL wins; while no assets are installed,
    // every match falls through.
    if (ObjectUtils.equals(mainUri.getHost(), uri.getHost())) {
      for (Pair<String, String> rule : redirectRules) {
        Pattern pattern = Pattern.compile(rule.first);
        Matcher matcher = pattern.matcher(fullPath);

        if (matcher.find()) {
          String assetsUrl = buildLocalUrl(StringUtils.replaceFirst(matcher, rule.second));

          if (assetsUrl != null) {
            // The bridge is sent to the local file in place of the requested URL.
            bridge.executeUrl(assetsUrl);

            // Canceling the execution
            return false;
          }
        }
      }
    }

    return super.onBridgeShouldStart(bridge, url);
  }

  // Returns true if the digest of dir equals the remote digest, or if the algorithm is unavailable
  private static boolean checkIntegrityDigest(File dir, byte[] remoteDigest, String hashAlgorithm) {
    byte[] localDigest = getIntegrityDigest(dir, hashAlgorithm);

    if (localDigest == null) {
      return true;
    }
    else if (localDigest.length == 0) {
      return false;
    }

    if (DEBUG_DIGEST) {
      Log.v(DEBUG_DIGEST_TAG, "Local: " + StringUtils.bytesToHexString(localDigest));
      Log.v(DEBUG_DIGEST_TAG, "Remote: " + StringUtils.bytesToHexString(remoteDigest));
    }

    return Arrays.equals(remoteDigest, localDigest);
  }

  /**
   * Returns null when the algorithm is unavailable and an empty array when any file read fails, so
   * checkIntegrityDigest can tell the two apart.
   */
  private static byte[] getIntegrityDigest(File dir, String hashAlgorithm) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance(hashAlgorithm);
    }
    catch (NoSuchAlgorithmException e) {
      // No digest
      return null;
    }

    try {
      digest(dir, digest);
    }
    catch (IOException e) {
      return new byte[0];
    }

    return digest.digest();
  }

  private static void digest(File file, MessageDigest digest) throws IOException {
    Collator collator = Collator.getInstance(Locale.US);

    if (file.isDirectory()) {
      // Children are hashed in US-collated name order, so the result does not depend on listing
      // order. Only file contents feed the hash, so a digest made elsewhere matches only if it
      // walks the tree in the same order.
      List<File> files = Arrays.asList(file.listFiles());

      Collections.sort(files, (f1, f2) -> collator.compare(f1.getName(), f2.getName()));

      for (File subFile : files) {
        digest(subFile, digest);
      }
    }
    else {
      if (DEBUG_DIGEST) {
        Log.v(DEBUG_DIGEST_TAG, file.toString());
      }

      InputStream in = null;

      try {
        in = new FileInputStream(file);

        byte[] buffer = new byte[8 * 1024];
        int read;

        // Each chunk is added until read returns -1, so an empty file adds nothing to the hash.
        do {
          read = in.read(buffer);

          if (read >= 0) {
            digest.update(buffer, 0, read);
          }
        }
        while (read >= 0);
      }
      finally {
        IOUtils.closeQuietly(in);
      }
    }
  }

  @Override
  public boolean needLoading() {
    // Overrides BaseModule's false to mark this module as having loading work in onLoad.
    return true;
  }
}
