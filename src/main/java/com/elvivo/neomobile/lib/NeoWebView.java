/*
 * Wraps an Android WebView that loads pages and injects a JavaScript bridge, so page scripts can
 * call native modules and native code can send events back to the page. loadUrl can first load a
 * blank page to clear content. The WebViewClient passes each main-frame navigation through the
 * modules and handleUrl. When a page finishes, it injects bridge.js and one script per module, and
 * the page then calls bridgeLoaded, which resumes modules, dispatches bridge_ready and runs the
 * runnables queued by post. Page calls arrive on the JavaScript interface as "module" or
 * "module.submodule" and run sync or async. Script evaluation goes through
 * getActivity().runOnUiThread, so a BaseActivity must be the wrapper's current base.
 */
package com.elvivo.neomobile.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elvivo.neomobile.R;
import com.elvivo.neomobile.ui.BaseActivity;
import com.elvivo.neomobile.utils.IntentUtils;
import com.elvivo.neomobile.utils.ObjectUtils;
import com.elvivo.neomobile.utils.ViewUtils;
import com.nguyenhoanglam.imagepicker.activity.ImagePicker;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoWebView implements NeoBridge {

    static final boolean DEBUG_VERBOSE = false;
    /**
     * Bit flags for loadUrl(String, int) that can be ORed together; for example 0x3 asks for both
     * a blank-page clear and a history clear.
     */
    public static final int FLAG_CLEAR_CONTENT = 0x1;
    public static final int FLAG_CLEAR_HISTORY = 0x2;
    private static final String LOG_TAG = "NeoWebView";

    private final String name;
    private final NeoSession session;
    /**
     * The WebView is built on this wrapper, so setActivity can switch its base between an activity
     * and the application context without recreating the view, and getActivity reads whichever
     * base is current.
     */
    private final MutableContextWrapper context;
    private final Map<String, NeoBridgeModule> modules;
    /**
     * Created lazily by getView and set back to null by destroy, so a later getView builds a fresh
     * view.
     */
    private WebView webView;

    /**
     * originalUrl is the last URL passed to loadUrl and is loaded again once the blank clearing
     * page finishes; url tracks main-frame navigations seen by the client and is what reload uses.
     */
    private String originalUrl = null;
    private String url = null;

    private Listener listener = null;
    /**
     * clearContent is true only while the about:blank page requested by FLAG_CLEAR_CONTENT is
     * loading; clearHistory stays pending until a page finishes with clearContent false.
     */
    private boolean clearContent = false;
    private boolean clearHistory = false;

    private boolean activitySet = false;
    private boolean activityStarted = false;
    /**
     * Lets the first doBridgeStart skip the pause call, since nothing has been resumed yet.
     */
    private boolean firstTime = true;
    /**
     * Per-page state: onPageStarted resets all four, and the finish and error callbacks set them
     * again for the new page.
     */
    private boolean pageVisible = false;
    private boolean pageFinished = false;
    private boolean pageError = false;
    private boolean bridgeStarted = false;
    /**
     * Set once the page reports bridgeLoaded; doBridgeReady does nothing until it is true.
     */
    private boolean bridgeLoaded = false;
    /**
     * Runnables given to post before the page finished; doBridgeReady drains them in FIFO order
     * after bridge_ready has been dispatched.
     */
    private Queue<Runnable> postRunnable = new LinkedList<>();

    /**
     * Holds nullable Booleans, so null means the caller left the option unspecified.
     */
    public static class Options {

        private final Boolean keepContent;
        private final Boolean swipeRefresh;

        public Options(Boolean keepContent, Boolean swipeRefresh) {
            this.keepContent = keepContent;
            this.swipeRefresh = swipeRefresh;
        }

        public Boolean isKeepContent() {
            return keepContent;
        }

        public Boolean isSwipeRefreshAllowed() {
            return swipeRefresh;
        }

        /**
         * Null-safe accessor: a null Options gives null rather than throwing.
         */
        public static Boolean isKeepContent(Options options) {
            return options == null ?  null : options.isKeepContent();
        }
    }

    /**
     * onVisible fires from onPageCommitVisible or, if that did not come, from onPageFinished;
     * onFinish fires after the page has loaded the bridge.
     */
    public interface Listener {

        void onVisible(NeoWebView webView);

        void onFinish(NeoWebView webView);

    }

    /**
     * Exposed to pages as __neointerface. Before KitKat, evaluateJavascript does not exist, so
     * script results come back through callback(), and the id counter and map hold the pending
     * completions; on newer systems both stay null.
     */
    private class NeoJavascriptInterface {

        private final AtomicInteger callbackIdGenerator;
        private final HashMap<Integer, NeoJsonCompletion> callbacks;

        NeoJavascriptInterface() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                callbackIdGenerator = new AtomicInteger(0);
                callbacks = new HashMap<>();
            } else {
                callbackIdGenerator = null;
                callbacks = null;
            }
        }

        /**
         * The page calls this once the injected scripts have run. The work moves to the UI thread,
         * and bridgeLoaded is set before doBridgeReady because that method checks it; doFinish
         * then tells the listener.
         */
        @JavascriptInterface
        public void bridgeLoaded() {
            getActivity().runOnUiThread(() -> {
                Log.v(LOG_TAG, "Bridge loaded");
                for (NeoBridgeModule module : modules.values()) {
                    module.onBridgeLoaded(NeoWebView.this);
                }
                bridgeLoaded = true;
                doBridgeReady();

                doFinish();
            });
        }

        /**
         * Runs the module found for a name such as "module.sub" with the JSON array arguments.
         * When the page passes a callbackId, the result goes back through __neobridge.__callback.
         * Errors are logged and rethrown to the caller.
         */
        @JavascriptInterface
        public void executeAsync(String name, String argsJson, String callbackId) throws Exception {
            try {
                JSONArray args = new JSONArray(argsJson);
                NeoBridgeModule.Execute execute = internFindExecute(name);
                internExecuteAsync(execute, args, callbackId != null ? r -> internExecuteCallback(r, callbackId) : null);
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("%s.executeAsync", name), e);
                throw e;
            }
        }

        /**
         * Runs a SyncExec module on the calling thread and returns its result array as a JSON
         * string; a module that is not a SyncExec makes internExecuteSync throw.
         */
        @JavascriptInterface
        public String executeSync(String name, String argsJson) throws Exception {
            try {
                JSONArray args = new JSONArray(argsJson);
                NeoBridgeModule.Execute execute = internFindExecute(name);
                return internExecuteSync(execute, args).toString();
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format("%s.executeSync", name), e);
                throw e;
            }
        }

        /**
         * Used only on the pre-KitKat path: the id matches the one registered by
         * internEvaluateJavascript with a completion. A null argsJson completes with null.
         */
        @JavascriptInterface
        public void callback(int callbackId, String argsJson) throws Exception {
            try {
                JSONArray args = argsJson != null ? new JSONArray(argsJson) : null;
                callbacks.get(callbackId).complete(args);
            } catch (Exception e) {
                Log.e(LOG_TAG, "callbacks", e);
                throw e;
            }
        }

    }

    /**
     * Exposed to pages as "device" so scripts can tell which platform they are running on.
     */
    private class DeviceJavascriptInterface {

        @JavascriptInterface
        public String OS() {
            return "android";
        }

    }

    private WebChromeClient chrome = new WebChromeClient() {
        private <T> void createFileChooser(ValueCallback<T> uploadMsg, final Class<T> returnClass, String acceptType, boolean multiple, boolean captureEnable) {
            // Sets up the camera output file in the app's external pictures directory, with a
            // timestamp in its name; its Uri is used when the result carries no data.
            File picturesDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (picturesDirectory == null) {
                throw new IllegalStateException("External directory for picture does not exist");
            }
            if (!picturesDirectory.exists()) {
                picturesDirectory.mkdirs();
            }
            String imageFilePath = picturesDirectory + File.separator + "IMG_"
                    + System.currentTimeMillis() + ".jpg";
            File imageFile = new File(imageFilePath);
            Uri imageUri = Uri.fromFile(imageFile);
            List<Intent> chooserIntents = new LinkedList<>();
            if (acceptType == null) {
                acceptType = "*/*";
            }
            String[] accepts = acceptType.replace('|', ',').replace(';', ',').split(",");
            // split drops trailing empty strings, so a value made only of separators, such as ",",
            // gives no entries and falls back to images. An empty string still gives one empty
            // entry and does not fall back.
            if (accepts.length == 0) {
                accepts = new String[] { "image/*" };
            }
            boolean containsImage = false;
            boolean containsApp = false;
            for (int i = 0; i < accepts.length; i++) {
                if (accepts[i] != null && !accepts[i].isEmpty()) {
                    if (accepts[i].contains("application/")) {
                        containsApp = true;
                    }
                    if (accepts[i].contains("image/")) {
                        containsImage = true;
                    }
                }
            }
            if (!captureEnable) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(acceptType);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && multiple) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                intent.putExtra("return-data", true);
                chooserIntents.add(intent);
            }
            // The image picker is offered only when picking from storage; the camera intent is
            // added below even in capture mode.
            if (!captureEnable && containsImage) {
                ImagePicker imagePicker = ImagePicker.create(getActivity())
                        .folderMode(false)
                        .showCamera(false);
                if (multiple) {
                    imagePicker.multi();
                } else {
                    imagePicker.single();
                }
                Intent imageIntent = imagePicker.getIntent(getActivity());
                imageIntent.putExtra(IntentUtils.EXTRA_CHOOSER_RESOLVE, false);
                chooserIntents.add(imageIntent);
            }
            if (containsImage) {
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                chooserIntents.add(captureIntent);
            }
            if (containsApp) {
                Intent intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(IntentUtils.EXTRA_CHOOSER_RESOLVE, false);
                chooserIntents.add(intent);
            }
            Intent chooserIntent = IntentUtils.createChooser(context, R.string.open_file_chooser, chooserIntents);
            // Uses BaseActivity's result overload with a lambda, so the upload callback is
            // answered right where the chooser was opened.
            getActivity().startActivityForResult(chooserIntent, (resultCode, data) -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Legacy single-Uri callback: with no result data, the camera is assumed to
                    // have written to imageUri.
                    if (returnClass.equals(Uri.class)) {
                        ((ValueCallback<Uri>) uploadMsg).onReceiveValue(data != null ? data.getData() : imageUri);
                    } else if (returnClass.equals(Uri[].class)) {
                        // Checked in order: a single data Uri, then ClipData from a
                        // multi-selection, then the image picker's "selectedImages" list of file
                        // paths. If data is present but matches none of these, the callback
                        // receives null.
                        Uri[] uris = null;
                        if (data != null) {
                            if (data.getData() != null) {
                                uris = new Uri[] { data.getData() };
                            } else if (data.getClipData() != null) {
                                ClipData clipData = data.getClipData();
                                uris = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    uris[i] = clipData.getItemAt(i).getUri();
                                }
                            } else if (data.hasExtra("selectedImages")) {
                                ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
                                uris = new Uri[images.size()];
                                for (int i = 0; i < images.size(); i++) {
                                    uris[i] = Uri.fromFile(new File(images.get(i).getPath()));
                                }
                            }
                        } else {
                            // No result data: the camera wrote the picture to imageUri
                            uris = new Uri[] { imageUri };
                        }
                        ((ValueCallback<Uri[]>) uploadMsg).onReceiveValue(uris);
                    } else {
                        uploadMsg.onReceiveValue(null);
                    }
                } else {
                    // The callback is answered with null on cancel as well, because the WebView
                    // does not open a new chooser while the previous callback is still pending.
                    uploadMsg.onReceiveValue(null);
                }
            });
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        // Hidden overloads called by older WebViews, which always pick a single file; any non-null
        // capture value turns on capture mode.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            boolean captureEnable = capture != null;
            createFileChooser(uploadMsg, Uri.class, acceptType, false, captureEnable);
        }

        @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            String acceptType = TextUtils.join(",", fileChooserParams.getAcceptTypes());
            boolean multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
            createFileChooser(filePathCallback, Uri[].class, acceptType, multiple, fileChooserParams.isCaptureEnabled());
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

    };

    private WebViewClient client = new WebViewClient() {

        // interceptUrl records the main-frame URL already checked in shouldInterceptRequest, so
        // shouldOverrideUrlLoading does not check it twice. currentUrl is compared with failing
        // URLs in onReceivedError.
        public String interceptUrl = null;
        public String currentUrl = null;

        //Only API >= 21
        @Nullable
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request.isForMainFrame()) {
                if (handleUrl(view, request.getUrl().toString())) {
                    getActivity().runOnUiThread(webView::stopLoading);
                } else {
                    currentUrl = interceptUrl = request.getUrl().toString();
                    // Here url is the outer field, not the request; it is overwritten unless it
                    // currently holds about:blank.
                    if (!"about:blank".equals(url)) {
                        url = currentUrl;
                    }
                }
            }
            return null;
        }

        // On Lollipop and later, a URL that matches the one just seen by shouldInterceptRequest
        // returns false without being checked again. interceptUrl is cleared on every call, so a
        // second override of the same URL goes through handleUrl.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Already handled by shouldInterceptRequest
                String urlIntercept = interceptUrl;
                interceptUrl = null;
                if (urlIntercept != null && urlIntercept.equals(url)) {
                    return  false;
                }
                currentUrl = url;
                if (!"about:blank".equals(url)) {
                    NeoWebView.this.url = currentUrl;
                }
                return handleUrl(view, url);
            } else {
                return handleUrl(view, url);
            }
        }

        // Returns true to cancel the navigation. Any module returning false from
        // onBridgeShouldStart cancels it. Otherwise about:blank and file URLs load, intent: URLs
        // open another app or their fallback, and unauthorized or external URLs go to the browser.
        // Everything else loads in place.
        public boolean handleUrl(WebView view, String url) {
            boolean cancel = false;
            for (NeoBridgeModule module : modules.values()) {
                if (!module.onBridgeShouldStart(NeoWebView.this, url)) {
                    cancel = true;
                    break;
                }
            }

            if (!cancel) {
                Context context = view.getContext();
                if (ObjectUtils.equals("about:blank", url)) {
                    return false;
                } else {
                    Uri uri = Uri.parse(url);
                    if (ObjectUtils.equals("intent", uri.getScheme())) {
                        try {
                            // Adding CATEGORY_BROWSABLE and clearing the component and selector
                            // means the intent can only reach activities that accept browsable
                            // links, not a component named in the URL.
                            Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (i != null) {
                                i.addCategory(Intent.CATEGORY_BROWSABLE);
                                i.setComponent(null);
                                i.setSelector(null);
                                PackageManager packageManager = context.getPackageManager();
                                ResolveInfo info = packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
                                if (info != null) {
                                    // Application is found, let's do the redirection
                                } else {
                                    // No application found, open the fallback URL instead
                                    String fallbackUrl = i.getStringExtra("browser_fallback_url");
                                    // With no matching app and no browser_fallback_url, the
                                    // navigation is cancelled and nothing is opened.
                                    if (fallbackUrl == null) {
                                        return true;
                                    }
                                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                                }
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.startActivity(i);
                                } else {
                                    // Starting an activity from a non-activity context requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                }
                                return true;
                            }
                        } catch (URISyntaxException e) {
                            Log.e(LOG_TAG, "Can't resolve intent://", e);
                        }
                    } else if (ObjectUtils.equals("file", uri.getScheme())) {
                        return false;
                    }

                    // Unauthorized or external URLs are opened in the browser
                    if (!session.getConfiguration().isAuthorizedDomain(uri.getHost(), "http".equals(uri.getScheme()))
                            || session.getConfiguration().isExternalUrl(url)) {
                        // Replaces the first redirectUrl value that is followed by "&" with a
                        // fixed encoded value. For example, "p?redirectUrl=x&b=1" becomes
                        // "p?redirectUrl=<fixed>&b=1", while a redirectUrl that is the last
                        // parameter is left unchanged.
                        Pattern pattern = Pattern.compile("redirectUrl=[^\\&]*&");
                        Matcher matcher = pattern.matcher(url);
                        url = matcher.replaceFirst("redirectUrl=" + "https%3A%2F%2Flink.example%2Fapp" + "&");
                        session.openBrowser(url);
                        return true;
                    }
                }
            }
            // Reached only when the URL loads in place or a module vetoed it, so this is true only
            // for a veto.
            return cancel;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base WebViewClient cancels the load on SSL errors; marking pageError makes
            // onPageFinished report a bridge error instead of injecting the bridge.
            super.onReceivedSslError(view, handler, error);
            pageError = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            bridgeStarted = false;
            pageFinished = false;
            pageError = false;
            pageVisible = false;
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The API 23 overload forwards to the older signature so both paths share the same
            // rules.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors from the blank clearing page are ignored. Only a failure of the tracked
            // main-frame URL, other than about:blank, marks the page as failed.
            if (clearContent) {
                return;
            }
            if (ObjectUtils.equals(currentUrl, failingUrl) && !ObjectUtils.equals(currentUrl, "about:blank")) {
                pageError = true;
                doBridgeError();
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);

            if (listener != null) {
                listener.onVisible(NeoWebView.this);
            }
            pageVisible = true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            if (!pageVisible) {
                if (listener != null) {
                    listener.onVisible(NeoWebView.this);
                }
                pageVisible = true;
            }

            pageFinished = true;

            if (!clearContent && clearHistory) {
                NeoWebView.this.webView.clearHistory();
                clearHistory = false;
            }
            if (clearContent) {
                // The blank page is loaded, now load the requested URL
                clearContent = false;
                NeoWebView.this.webView.loadUrl(originalUrl);
            } else {
                if (!pageError) {
                    if (!"about:blank".equals(url)) {
                        doBridgeStart();
                    }
                } else {
                    doBridgeError();
                }
            }
        }

    };

    /**
     * Without an activity, activitySet stays false, so bridge start and ready do not pause or
     * resume modules. Modules are notified before any WebView exists, because getView creates it
     * lazily.
     */
    public NeoWebView(String name, NeoSession session, Context context, Map<String, NeoBridgeModule> modules) {
        this.name = name;
        this.session = session;
        this.context = new MutableContextWrapper(context);
        activitySet = false;
        this.modules = modules;
        for (NeoBridgeModule module : modules.values()) {
            module.onBridgeCreated(this);
        }
    }

    public NeoWebView(String name, NeoSession session, AppCompatActivity activity, Map<String, NeoBridgeModule> modules) {
        this.name = name;
        this.session = session;
        this.context = new MutableContextWrapper(activity);
        this.activitySet = true;
        this.modules = modules;
        for (NeoBridgeModule module : modules.values()) {
            module.onBridgeCreated(this);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalUrl() {
        return originalUrl;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Switches the wrapper's base context. The WebView and modules are resumed or paused only when
     * the current page has finished; before that, doBridgeReady handles the resume.
     */
    public void setActivity(AppCompatActivity activity) {
        if (activity != null) {
            activitySet = true;
            context.setBaseContext(activity);
            if (pageFinished) {
                webView.onResume();
                doBridgeResume();
            }
        } else {
            activitySet = false;
            context.setBaseContext(context.getApplicationContext());
            if (pageFinished) {
                webView.onPause();
                doBridgePause();
            }
        }
    }

    /**
     * Returns null when the base is not a BaseActivity, for example after setActivity(null) or
     * when constructed with another context type.
     */
    public BaseActivity getActivity() {
        Context viewContext = context.getBaseContext();
        if (viewContext instanceof BaseActivity) {
            return (BaseActivity) viewContext;
        } else {
            return null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Notifies modules that implement NeoBridgeModule.Activity, then sends bridge_foreground to
     * the page; onActivityStop mirrors this with bridge_background.
     */
    public void onActivityStart() {
        activityStarted = true;
        for (NeoBridgeModule module : modules.values()) {
            if (module instanceof NeoBridgeModule.Activity) {
                ((NeoBridgeModule.Activity) module).onActivityStart();
            }
        }
        dispatchEvent("bridge_foreground", null);
    }

    public void onActivityStop() {
        activityStarted = false;
        for (NeoBridgeModule module : modules.values()) {
            if (module instanceof NeoBridgeModule.Activity) {
                ((NeoBridgeModule.Activity) module).onActivityStop();
            }
        }
        dispatchEvent("bridge_background", null);
    }

    public boolean isActivityStarted() {
        return activityStarted;
    }

    public void loadUrl(String url) {
        loadUrl(url, 0);
    }

    /**
     * Creates the view on first use. With FLAG_CLEAR_CONTENT, about:blank loads first and
     * onPageFinished then loads originalUrl. FLAG_CLEAR_HISTORY only takes effect once a non-blank
     * page has finished.
     */
    public void loadUrl(String url, int flags) {
        this.originalUrl = url;
        if ((flags & FLAG_CLEAR_HISTORY) != 0) {
            clearHistory = true;
        }
        if ((flags & FLAG_CLEAR_CONTENT) != 0) {
            clearContent = true;
            getView().loadUrl("about:blank");
        } else {
            getView().loadUrl(url);
        }
    }

    @Override
    public void reload() {
        webView.loadUrl(url);
    }

    public void invalidate() {
        webView.invalidate();
    }

    /**
     * Before the page finishes, runnables wait for bridge_ready. Once it has finished, they run on
     * the UI thread right away, even if the bridge has not reported ready yet.
     */
    public void post(Runnable runnable) {
        if (!pageFinished) {
            postRunnable.add(runnable);
        } else {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Refuses while a clear is still pending on an unfinished page. For example, with history [A,
     * blank, B] at B, offset -1 is blank and is skipped, so the view moves by -2 to A.
     */
    public boolean goBack() {
        if (pageFinished || !(clearContent || clearHistory)) {
            WebBackForwardList history = webView.copyBackForwardList();
            int index = -1;
            // Skip the blank pages used to clear the content
            while (webView.canGoBackOrForward(index)) {
                WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() + index);
                if (!item.getUrl().equals("about:blank")) {
                    webView.goBackOrForward(index);
                    return true;
                }
                index--;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs once per page, because onPageStarted resets bridgeStarted. On later pages with an
     * activity attached, modules are paused first, so the resume in doBridgeReady stays paired.
     * Scripts run in order on the UI thread: the window.neomobile getter, then bridge.js (failure
     * is fatal), then each module's script (a missing file is only logged), and finally the call
     * that makes the page invoke bridgeLoaded.
     */
    public void doBridgeStart() {
        if (!bridgeStarted) {
            if (!firstTime && activitySet) {
                doBridgePause();
            }
            firstTime = false;

            StringBuilder builder = new StringBuilder();

            builder.append("window.neomobile = {};");

            builder.append(internNeomobileGet("getVersion", "1.3.1"));

            internEvaluateJavascript(builder.toString());

            try {
                internLoadJSFile("bridge.js");
            } catch (Exception e) {
                throw new IllegalStateException("Bridge cannot be loaded", e);
            }

            for (NeoBridgeModule module : modules.values()) {
                module.onBridgeStarted(NeoWebView.this);
                try {
                    internLoadJSFile("modules/" + module.getName() + ".js");
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Modules " + module.getName() + " javascript cannt be loaded");
                }
            }

            internEvaluateJavascript("window.__neointerface.bridgeLoaded()");
            bridgeStarted = true;
        }
    }

    /**
     * Needs the page's bridgeLoaded call and no page error. Queued runnables are drained only
     * inside the completion of the bridge_ready dispatch, so they run after the page has received
     * that event.
     */
    public void doBridgeReady() {
        if (bridgeLoaded && !pageError) {
            if (activitySet) {
                doBridgeResume();
            }
            dispatchEvent("bridge_ready", null, result -> {
                if (postRunnable.size() > 0) {
                    do {
                        Runnable runnable = postRunnable.poll();
                        if (runnable == null) {
                            break;
                        }
                        getActivity().runOnUiThread(runnable);
                    } while (true);
                }
            });
        }
    }

    public void doBridgeError() {
        Log.v(LOG_TAG, "Bridge fail");
        for (NeoBridgeModule module : modules.values()) {
            module.onBridgeError(NeoWebView.this);
        }
    }

    private void doBridgeResume() {
        Log.v(LOG_TAG, "Bridge resume");
        for (NeoBridgeModule module : modules.values()) {
            module.onBridgeResume(NeoWebView.this);
        }
    }

    private void doBridgePause() {
        Log.v(LOG_TAG, "Bridge pause");
        for (NeoBridgeModule module : modules.values()) {
            module.onBridgePause(NeoWebView.this);
        }
    }

    /**
     * Tells the listener that the bridge finished loading for the current page.
     */
    public void doFinish() {
        if (listener != null) {
            listener.onFinish(this);
        }
    }

    /**
     * Builds the WebView once, on the mutable context wrapper. The client, chrome client and the
     * two interfaces whose names the bridge scripts use are attached here. Contents debugging is
     * enabled only for debuggable apps. File URLs may be loaded, but cannot reach other file or
     * universal origins.
     */
    @SuppressLint("SetJavaScriptEnabled") WebView getView() {
        if (webView == null) {
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            InternWebview webview = new InternWebview(context);
            webView = webview;
            webview.setLayoutParams(layoutParams);
            webview.setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);
            webview.setFilterTouchesWhenObscured(true);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setWebChromeClient(chrome);
            webview.setWebViewClient(client);
            webview.addJavascriptInterface(javascriptInterface, "__neointerface");
            webview.addJavascriptInterface(deviceInterface, "device");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (session.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            WebSettings webSettings = webview.getSettings();

            //Enable Javascript
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webview, true);
            }

            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(session.getContext().getCacheDir().getAbsolutePath());
        }

        return webView;
    }

    @Override
    public void executeUrl(String url) {
        // Can be called from any thread: the load is posted to the main looper after 10 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> webView.loadUrl(url), 10);
    }

    /**
     * For example, name "foo" with args [1,"a"] evaluates __neobridge.__execute("foo", [1,"a"]).
     * The name is inserted between double quotes as given.
     */
    @Override
    public void executeJavascript(String name, JSONArray args, NeoJsonCompletion completion) {
        String code;
        if (args != null) {
            String argsCode = args.toString();
            code = String.format(Locale.US, "__neobridge.__execute(\"%s\", %s)", name, argsCode);
        } else {
            code = String.format(Locale.US, "__neobridge.__execute(\"%s\")", name);
        }
        internEvaluateJavascript(code, completion);
    }

    @Override
    public void executeNative(String name, JSONArray args, NeoJsonCompletion completion) {
        internExecuteAsync(internFindExecute(name), args, completion);
    }

    /**
     * callbackName is the id string the page passed to executeAsync; it is sent back to
     * __neobridge.__callback together with the result array.
     */
    private void internExecuteCallback(JSONArray args, String callbackName) {
        String code;
        if (args != null) {
            String argsCode = args.toString();
            code = String.format(Locale.US, "__neobridge.__callback(\"%s\", %s)", callbackName, argsCode);
        } else {
            code = String.format(Locale.US, "__neobridge.__callback(\"%s\")", callbackName);
        }
        internEvaluateJavascript(code);
    }

    /**
     * Fire-and-forget evaluation. Before KitKat, a javascript: URL is the only way to run script,
     * and it returns no result.
     */
    private void internEvaluateJavascript(String script) {
        getActivity().runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        });
    }

    /**
     * On KitKat and later, the result must be a JSON array. Null or "null" completes with null,
     * and any other value that fails to parse is only logged, so the completion is never called.
     * Before KitKat, the script becomes a function body, so its value comes back through
     * callback() only if it contains a return statement.
     */
    private void internEvaluateJavascript(String script, NeoJsonCompletion completion) {
        getActivity().runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(
                        script,
                        completion != null ? (r) -> {
                            if (r == null || ObjectUtils.equals(r, "null")) {
                                completion.complete(null);
                            } else {
                                try {
                                    completion.complete(new JSONArray(r));
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "", e);
                                }
                            }
                        } : null);
            } else {
                if (completion != null) {
                    // The result is sent back through the javascript interface callback
                    int callbackId = javascriptInterface.callbackIdGenerator.getAndIncrement();
                    javascriptInterface.callbacks.put(callbackId, completion);
                    String callBackContent = String.format(Locale.US, "window.__neointerface.callback(%s, args)", callbackId);
                    webView.loadUrl("javascript:var args = JSON.stringify((function() {" + script + "})());\n" + callBackContent);
                } else {
                    webView.loadUrl("javascript:" + script + "\n");
                }
            }
        });
    }

    /**
     * Initialized alongside the other fields and attached to the view in getView, whose interface
     * names the bridge scripts rely on.
     */
    private NeoJavascriptInterface javascriptInterface = new NeoJavascriptInterface();
    private DeviceJavascriptInterface deviceInterface = new DeviceJavascriptInterface();

    /**
     * Reads assets/js/<fileName> and evaluates it in the page; open throws IOException when the
     * asset is missing.
     */
    private void internLoadJSFile(String fileName) throws IOException {
        InputStream inputStream = session.getContext().getAssets().open("js/" + fileName);
        String script = com.elvivo.neomobile.utils.IOUtils.toString(inputStream);
        internEvaluateJavascript(script);
    }

    /**
     * For example, ("getVersion", "1.3.1") gives window.neomobile.getVersion = function() { return
     * "1.3.1"};
     */
    private String internNeomobileGet(String name, String value) {
        return String.format(Locale.US, "window.neomobile.%s = function() { return \"%s\"};", name, value);
    }

    /**
     * "camera.photo" looks up submodule "photo" of module "camera", while "camera" returns the
     * module itself; segments after the second are ignored. It returns null only when the split
     * yields nothing, for example for ".". The module, or the submodule, must implement Execute
     * for the cast to succeed.
     */
    private NeoBridgeModule.Execute internFindExecute(String name) {
        String moduleName = null;
        String subModuleName = null;
        String[] split = name.split("\\.");
        if (split.length > 0) {
            moduleName = split[0];
        }
        if (split.length > 1) {
            subModuleName = split[1];
        }
        if (moduleName == null) {
            return null;
        }
        NeoBridgeModule module = modules.get(moduleName);
        if (subModuleName == null) {
            return (NeoBridgeModule.Execute) module;
        } else {
            return (NeoBridgeModule.Execute) module.getSubModules().get(subModuleName);
        }
    }

    /**
     * AsyncExec modules complete later through their own callback. SyncExec modules run inline,
     * and a thrown exception completes with null. Any other value, including null, throws
     * IllegalStateException.
     */
    private void internExecuteAsync(NeoBridgeModule.Execute execute, JSONArray args, NeoJsonCompletion completion) {
        if (execute instanceof NeoBridgeModule.AsyncExec) {
            NeoBridgeModule.AsyncExec asyncExec = (NeoBridgeModule.AsyncExec) execute;
            try {
                asyncExec.execute(args, result -> {
                    if (completion != null) {
                        completion.complete(result);
                    }
                });
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }
        } else if (execute instanceof NeoBridgeModule.SyncExec) {
            NeoBridgeModule.SyncExec syncExec = (NeoBridgeModule.SyncExec) execute;
            JSONArray result;
            try {
                result = syncExec.execute(args);
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
                result = null;
            }
            if (completion != null) {
                completion.complete(result);
            }
        } else {
            throw new IllegalStateException("Le module ne g\u00e9re pas l'appel asynchrone");
        }
    }

    /**
     * Only SyncExec modules are accepted. Their exceptions are wrapped in RuntimeException so the
     * page call fails.
     */
    private JSONArray internExecuteSync(NeoBridgeModule.Execute execute, JSONArray args) {
        if (execute instanceof NeoBridgeModule.SyncExec) {
            NeoBridgeModule.SyncExec syncExec = (NeoBridgeModule.SyncExec) execute;
            try {
                return syncExec.execute(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new IllegalStateException("Le module ne g\u00e9re pas l'appel synchrone");
        }
    }

    @Override
    public void dispatchEvent(String name, JSONObject object) {
        dispatchEvent(name, object, null);
    }

    @Override
    public void dispatchEvent(String name, JSONObject object, NeoJsonCompletion callback) {
        String script;
        if (object != null) {
            script =
                    String.format(Locale.US,
                            "var event = new CustomEvent('%s', {\"detail\": %s});" +
                                    "       var ret = document.dispatchEvent(event);                   ",
                            name, object.toString());
        } else {
            script =
                    String.format(Locale.US,
                            "var event = new CustomEvent('%s');                         var ret = document.dispatchEvent(event);                   ",
                            name);
        }
        internEvaluateJavascript(script, callback);
    }

    @Override
    public void dispatchAsync(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }

    @Override
    public <T> T dispatchSync(final Callable<T> function) {
        final AtomicBoolean waiting = new AtomicBoolean(true);
        final AtomicReference<T> response = new AtomicReference<T>();
        final AtomicReference<Exception> exp = new AtomicReference<Exception>();
        if (Looper.getMainLooper() != Looper.myLooper()) {
            getActivity().runOnUiThread(() -> {
                T fresponse = null;
                try {
                    fresponse = function.call();
                } catch (Exception e) {
                    exp.set(e);
                }
                response.set(fresponse);
                synchronized (waiting) {
                    waiting.set(false);
                    waiting.notify();
                }
            });
            synchronized (waiting) {
                while (waiting.get()) {
                    try {
                        waiting.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
            if (exp.get() != null) {
                throw new RuntimeException(exp.get());
            } else {
                return response.get();
            }
        } else {
            try {
                return function.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Destroys the view and detaches it from its parent; a later getView builds a new one.
     */
    public void destroy() {
        webView.destroy();
        ViewUtils.removeView(webView);
        webView = null;
    }

    /**
     * Lets a parent SwipeRefreshLayout refresh only when a touch's first movement overscrolls past
     * the top of the page.
     */
    private static class InternWebview extends WebView {

        private boolean firstMove = false;
        private boolean canSwipe = false;

        public InternWebview(Context context) {
            super(context);
        }

        public InternWebview(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public InternWebview(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public InternWebview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Deprecated
        public InternWebview(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
            super(context, attrs, defStyleAttr, privateBrowsing);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            SwipeRefreshLayout refreshLayout = ViewUtils.findParentByClass(this, SwipeRefreshLayout.class);
            if (refreshLayout != null) {
                // The callback returns true when the child can scroll up, which blocks the
                // refresh, so it returns !canSwipe. It is installed only when the view is
                // attached.
                refreshLayout.setOnChildScrollUpCallback((parent, child) -> !canSwipe);
            }
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

            // Swipe to refresh only when the first move of a touch hits the top
            if (firstMove) {
                // For example, pulling down on a page already at the top reports clampedY with
                // scrollY 0 on the first move, so canSwipe becomes true for that gesture.
                canSwipe = clampedY && scrollY == 0;
                firstMove = false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch starts with swiping off and waits for its first overscroll to
                    // decide.
                    canSwipe = false;
                    firstMove = true;
                    break;
            }
            return super.onTouchEvent(event);
        }

    }

}
