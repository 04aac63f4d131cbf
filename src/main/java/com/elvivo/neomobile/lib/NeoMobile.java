/*
 * Runs one app session that hosts several named web views inside an activity's container, with
 * overlay views stacked above them. Starting has two phases. First, on the first start only,
 * Loader runs each session module that reports needLoading. Then FilterChain passes one
 * StartingOptions through every enabled session module, and finishChain creates or reuses the
 * chosen web view, shows it and decides whether to load a URL. Multiview calls push and pop named
 * web views through webViewStack, and changeWebview swaps the visible view, with or without a
 * slide. The transition flag blocks back, reload, push and pop while a swap runs.
 */
package com.elvivo.neomobile.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvivo.neomobile.App;
import com.elvivo.neomobile.R;
import com.elvivo.neomobile.ui.BaseActivity;
import com.elvivo.neomobile.ui.WebViewActivity;
import com.elvivo.neomobile.utils.AnimationUtils;
import com.elvivo.neomobile.utils.CollectionUtils;
import com.elvivo.neomobile.utils.DexUtils;
import com.elvivo.neomobile.utils.ObjectUtils;
import com.elvivo.neomobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NeoMobile implements NeoSession, NeoWebView.Listener
        , NeoSession.Multiview, NeoSession.Overlay {
    final static boolean DEBUG_VERBOSE = false;

    private static final String LOG_TAG = "NeoMobile";
    /**
     * Session modules that the classpath scan found and the configuration enables, kept in scan
     * order; FilterChain walks this list in that order.
     */
    private final List<NeoSessionModule> coordinators = new ArrayList<>();
    private final Context context;
    /**
     * Scanned once in the constructor. Used to create session modules a single time, and a fresh
     * set of bridge modules for every new web view.
     */
    private final List<Class<? extends NeoModule>> moduleClasses;
    private final NeoConfiguration configuration;
    private WebViewActivity activity;
    /**
     * True from startWithActivity until finishChain or cancelStarting. While it is true, back
     * cancels the start instead of navigating, and onActivityStart does not start again.
     */
    private boolean starting = false;
    /**
     * Stays true until the first finishChain. Until then it enables the splash and module loading,
     * makes the first loadUrl happen whatever the load mode, and makes onActivityStart rerun the
     * whole start.
     */
    private boolean firstStarting = true;
    /**
     * Non-null only while a chain is running, so cancelStarting can stop it.
     */
    private FilterChain filterChain;
    /**
     * Read by startChain to detect a deep link; it is null when onActivityStart restarts the
     * session.
     */
    private Intent lastIntent;
    // Format don't matter. it's on internal
    private static final String SPLASH_OVERLAY = "overlay.splash";
    private static final String LOADER_OVERLAY = "overlay.loader";
    private Loader loader;
    /**
     * Default URL as the chain modules left it; used when a push gives no URL and when a pop falls
     * back to the main web view.
     */
    private String defaultUrl;
    // Multiview
    private Map<String, NeoWebView> webViews = new HashMap<>();
    /**
     * Per-name open options; changeWebview passes them to the activity, and popWebview reads
     * keepContent from them.
     */
    private Map<String, NeoWebView.Options> webViewsOptions = new HashMap<>();
    /**
     * New entries go in at the head. Each pair holds the web view to return to when the view above
     * it closes, plus the callback completed at that moment.
     */
    private Deque<Pair<String, NeoJsonCompletion>> webViewStack = new LinkedList<>();
    private NeoWebView currentWebView;
    private String currentWebViewName;
    /**
     * Set by changeWebview; cleared at once on the direct path, or in the animation end callback;
     * stop also clears it.
     */
    private boolean transition;
    private ViewGroup container;
    private ViewGroup overlayContainer;
    private Map<String, View> overlays = new HashMap<>();
    // Animation
    private static final int ANIMATION_NONE = 0;
    private static final int ANIMATION_CLOSE = 1;
    private static final int ANIMATION_OPEN = 2;

    public NeoMobile(Context context) {
        // Keeps the application context, not the given one, so the session does not hold a
        // particular activity.
        this.context = context.getApplicationContext();
        this.moduleClasses = DexUtils.findSubclasses(context, NeoModule.class, "com.elvivo.neomobile.lib.modules");
        this.configuration = NeoConfiguration.createConfiguration();

        // Session modules exist from construction, before any activity is bound.
        addSessionModule();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public BaseActivity getActivity() {
        return activity;
    }

    @Override
    public NeoConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from a non-activity context needs a new task on Android.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Binds the session to an activity and its two containers, then starts. Only the first start
     * shows the splash and may wait for modules to load; later calls go straight to the filter
     * chain.
     */
    public void startWithActivity(WebViewActivity activity, ViewGroup container, ViewGroup overlayContainer, Intent intent) {
        this.activity = activity;
        this.container = container;
        this.overlayContainer = overlayContainer;
        lastIntent = intent;
        starting = true;
        if (firstStarting) {
            // Affichage splash uniquement au premier chargement.
            if (configuration.isSplashFirstLoading()) {
                View view = new View(activity);
                view.setBackgroundResource(R.drawable.splash_screen_without_statusbar);
                addOverlayView(view, SPLASH_OVERLAY);
            }

            // On vérifie si un module a besoin de s'initialiser, auquel cas, on laisse un loader patienter.
            Set<NeoSessionModule> moduleLoadingSet = new HashSet<>();
            for (NeoSessionModule neoSessionModule : coordinators) {
                if (neoSessionModule.needLoading()) {
                    moduleLoadingSet.add(neoSessionModule);
                }
            }

            if (moduleLoadingSet.size() > 0) {
                startLoading(moduleLoadingSet);
            } else {
                startChain();
            }
        } else {
            startChain();
        }
    }

    /**
     * Shows the loader overlay if configured. The Loader calls finishLoading on the UI thread
     * after the last module finishes.
     */
    private void startLoading(Set<NeoSessionModule> loadingList) {
        if (configuration.isSplashLoader()) {
            View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_overlay, null);
            addOverlayView(loadingView, LOADER_OVERLAY);
        }
        loader = new Loader();
        loader.start(loadingList);
    }

    /**
     * Drops the loader and continues into the filter chain, the same path as when no module needs
     * loading.
     */
    private void finishLoading() {
        if (configuration.isSplashLoader()) {
            removeOverlayView(LOADER_OVERLAY);
        }
        loader = null;
        startChain();
    }

    /**
     * Default options: the configured main URL, no explicit URL and the "main" web view. Chain
     * modules may change any of them before finishChain reads them.
     */
    private void startChain() {
        NeoSessionModule.StartingOptions startingOptions = new NeoSessionModule.StartingOptions(activity, lastIntent);
        startingOptions.setDefaultUrl(configuration.getMainUrl());
        startingOptions.setUrl(null);
        startingOptions.setWebviewName("main");

        // A browsable VIEW intent with data counts as a deep link: its URL is used and loading is
        // forced. Otherwise the session loads only when no web view exists yet, which gives ALWAYS
        // on the first start and NEVER on later restarts.
        if (lastIntent != null
                && Intent.ACTION_VIEW.equals(lastIntent.getAction())
                && lastIntent.hasCategory(Intent.CATEGORY_BROWSABLE)
                && lastIntent.getData() != null) {
            startingOptions.setUrl(lastIntent.getData().toString());
            startingOptions.setLoadMode(NeoSessionModule.LOAD_MODE_ALWAYS);
        } else {
            startingOptions.setLoadMode(currentWebView == null ? NeoSessionModule.LOAD_MODE_ALWAYS : NeoSessionModule.LOAD_MODE_NEVER);
        }

        this.filterChain = new FilterChain();
        this.filterChain.start(startingOptions);
    }

    /**
     * Applies the final options. The URL falls back to the default URL, and the web view name
     * falls back to "main". When the target differs from the current view, or nothing is shown
     * yet, the target goes on the stack with no callback and its options are reset.
     */
    private void finishChain(NeoSessionModule.StartingOptions startingOptions) {
        defaultUrl = startingOptions.getDefaultUrl();
        String startingUrl = startingOptions.getUrl() != null ? startingOptions.getUrl() : startingOptions.getDefaultUrl();
        String startingWebview = startingOptions.getWebviewName() != null ? startingOptions.getWebviewName() : "main";
        int startingLoadMode = startingOptions.getLoadMode();

        if (currentWebView == null || !ObjectUtils.equals(currentWebViewName, startingWebview)) {
            webViewStack.addFirst(new Pair<String, NeoJsonCompletion>(startingWebview, null));
            webViewsOptions.put(startingWebview, new NeoWebView.Options(null, null));
        }

        NeoWebView neoWebView = createWebview(startingWebview);
        neoWebView.setActivity(startingOptions.getActivity());

        // Slides only when leaving an existing, different web view; the first view appears without
        // animation.
        int animation = currentWebView != null && !ObjectUtils.equals(currentWebViewName, startingWebview) ? ANIMATION_OPEN : ANIMATION_NONE;
        changeWebview(startingWebview, animation);

        // Example: REFRESH reloads only if the starting URL equals the page already shown, and
        // NEVER loads nothing unless this is the first start.
        boolean shouldReload = startingLoadMode == NeoSessionModule.LOAD_MODE_ALWAYS // Forcé dans le StartingOptions, on m'ouvre une autre page que celle en cours.
                || (startingLoadMode == NeoSessionModule.LOAD_MODE_REFRESH && startingUrl.equals(neoWebView.getView().getUrl()));

        if (firstStarting || shouldReload) {
            neoWebView.loadUrl(startingUrl);
        }

        // Start state is cleared before the web views are told the activity started.
        starting = false;
        firstStarting = false;
        filterChain = null;

        // Skipped if another activity was bound to the session while the chain ran.
        if (activity == startingOptions.getActivity()) {
            for (NeoWebView webView : webViews.values()) {
                webView.onActivityStart();
            }
        }
    }

    /**
     * Can run when nothing is starting, since each part is cancelled only if present.
     * firstStarting is left as it is, so an interrupted first start runs again on the next
     * onActivityStart.
     */
    public void cancelStarting() {
        if (filterChain != null) {
            filterChain.cancel();
            filterChain = null;
        }
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        starting = false;
    }

    public void reload() {
        if (transition) {
            return;
        }

        if (currentWebView == null) {
            return;
        }
        currentWebView.reload();
    }

    public void stop(BaseActivity stoppedActivity) {
        // Detaches only if the stopped activity is the bound one. The web views stay in webViews
        // so a later start can attach them again; cancelStarting runs in every case.
        if (activity == stoppedActivity) {
            // remove view
            if (currentWebView != null) {
                if (container != null) {
                    container.removeView(currentWebView.getView());
                }
                currentWebView.setActivity(null);
            }
            overlayContainer = null;
            container = null;
            activity = null;
            Log.i("TEST", "stop: transition false");
            transition = false;
        }
        cancelStarting();
    }

    public void onActivityStart(WebViewActivity startedActivity) {
        // Ignored while a start is running. If the first start never finished, it reruns with the
        // saved containers and no intent. Otherwise it resumes the web views and makes the overlay
        // container match the overlay map.
        if (activity == startedActivity && !starting) {
            if (firstStarting) {
                startWithActivity(startedActivity, container, overlayContainer, null);
            } else {
                for (NeoWebView webView : webViews.values()) {
                    webView.onActivityStart();
                }
                currentWebView.getView().invalidate();
                updateOverlayViews();
            }
        }
    }

    public void onActivityStop(BaseActivity stoppedActivity) {
        // Web views are only told of stops once the first start has finished.
        if (activity == stoppedActivity && !firstStarting) {
            for (NeoWebView webView : webViews.values()) {
                webView.onActivityStop();
            }
        }
    }

    /**
     * Returns true when the press was used. A transition swallows it; a running start is cancelled
     * and false is returned; then web view history is tried; then a non-main view is popped; main
     * with no history returns false.
     */
    public boolean onBackPressed() {
        if (transition) {
            return true;
        }

        if (starting) {
            cancelStarting();
            return false;
        }
        if (currentWebView == null) {
            return false;
        }
        if (currentWebView.goBack()) {
            return true;
        } else if (!isMain()) {
            popWebview(null, DEFAULT_CLOSE_OPTIONS);
            return true;
        } else {
            return false;
        }
    }

    // Modules  ============================================================================================================================================

    private class FilterChain implements NeoSessionModule.Chain {
        /**
         * Module whose onStart is pending; cancel notifies it.
         */
        private NeoSessionModule current;
        private Iterator<NeoSessionModule> iterator;
        private NeoSessionModule.StartingOptions startingOptions;
        private boolean cancelled;

        /**
         * Each module gets the options and this chain in onStart. It calls continueChain to pass
         * to the next module, or stopChain to skip the rest and finish at once. After the last
         * module, finishChain runs. The methods synchronize on the chain, so cancel and callbacks
         * from other threads happen one at a time.
         */
        private synchronized void start(@NonNull NeoSessionModule.StartingOptions startingOptions) {
            this.startingOptions = startingOptions;
            cancelled = false;
            iterator = coordinators.iterator();
            continueChain();
        }

        @Override
        public NeoSession getSession() {
            return NeoMobile.this;
        }

        @Override
        public synchronized void continueChain() {
            // After cancel, late callbacks from a module do nothing.
            if (cancelled) {
                return;
            }

            if (iterator.hasNext()) {
                current = iterator.next();
                // If a module calls continueChain inside onStart, the chain advances as a nested
                // call.
                current.onStart(startingOptions, this);
            } else {
                current = null;
                finishChain(startingOptions);
            }
        }

        @Override
        public synchronized void stopChain() {
            if (cancelled) {
                return;
            }
            finishChain(startingOptions);
            iterator = null;
        }

        public synchronized void cancel() {
            cancelled = true;
            iterator = null;
            if (current != null) {
                current.onCancel();
                current = null;
            }
        }
    }

    /**
     * Runs only from the constructor. Each enabled session module is built with its public
     * no-argument constructor; a module that fails is logged and skipped.
     */
    private void addSessionModule() {
        for (Class<? extends NeoModule> cls : moduleClasses) {
            if (NeoSessionModule.class.isAssignableFrom(cls)) {
                try {
                    String moduleName = NeoModule.Func.getName(cls);
                    if (configuration.hasModules(moduleName)) {
                        NeoModule module = cls.getConstructor().newInstance();
                        module.onInitialize(this, configuration.getParametersForModule(moduleName));
                        coordinators.add((NeoSessionModule) module);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Impossible de charger le module " + cls.getName(), e);
                }
            }
        }
    }

    /**
     * Builds new instances on every call, keyed by module name, so each new web view gets its own
     * bridge module objects.
     */
    private Map<String, NeoBridgeModule> createBridgeModules() {
        Map<String, NeoBridgeModule> bridges = new HashMap<>();
        for (Class<? extends NeoModule> cls : moduleClasses) {
            if (NeoBridgeModule.class.isAssignableFrom(cls)) {
                try {
                    String moduleName = NeoModule.Func.getName(cls);
                    if (configuration.hasModules(moduleName)) {
                        NeoModule module = cls.getConstructor().newInstance();
                        module.onInitialize(this, configuration.getParametersForModule(moduleName));
                        bridges.put(moduleName, (NeoBridgeModule) module);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Impossible de charger le module " + cls.getName(), e);
                }
            }
        }
        return bridges;
    }

    /**
     * Calls onLoad on each module in turn; a module calls finishLoad to advance. Modules can post
     * background work through getHandler to a thread owned by this loader. After the last module,
     * the thread quits and finishLoading is posted to the UI thread.
     */
    private class Loader implements NeoSessionModule.Loader {
        private NeoSessionModule current;
        private Iterator<NeoSessionModule> iterator;
        private boolean cancelled;
        private HandlerThread loadingThread;
        private Handler loadingHandler;

        public Loader() {
            // The thread starts at construction, so the handler exists before the first onLoad.
            loadingThread = new HandlerThread("Loading");
            loadingThread.start();
            loadingHandler = new Handler(loadingThread.getLooper());
        }

        @Override
        public NeoSession getSession() {
            return NeoMobile.this;
        }

        private void start(Collection<NeoSessionModule> loadingList) {
            iterator = loadingList.iterator();
            nextLoad();
        }

        /**
         * May run on whatever thread a module calls finishLoad from, which is why finishLoading is
         * posted to the UI thread.
         */
        private synchronized void nextLoad() {
            if (cancelled) {
                return;
            }
            if (iterator.hasNext()) {
                current = iterator.next();
                current.onLoad(this);
            } else {
                current = null;
                loadingThread.quitSafely();
                App.runOnUiThread(() -> finishLoading());
            }
        }

        @Override
        public Handler getHandler() {
            return loadingHandler;
        }

        @Override
        public void finishLoad() {
            nextLoad();
        }

        /**
         * Marks the loader cancelled so later finishLoad calls are ignored, notifies the pending
         * module and stops the thread.
         */
        public synchronized void cancel() {
            cancelled = true;
            if (current != null) {
                current.onCancel();
                current = null;
            }
            loadingThread.quitSafely();
        }
    }

    // WEBVIEW =============================================================================================================================================


    private NeoWebView createWebview(String name) {
        // Returns the web view with this name, or creates one with fresh bridge modules. It uses
        // the bound activity if there is one, otherwise the application context.
        NeoWebView neoWebView = webViews.get(name);
        if (neoWebView == null) {
            if (activity != null) {
                neoWebView = new NeoWebView(name, this, activity, createBridgeModules());
            } else {
                neoWebView = new NeoWebView(name, this, context, createBridgeModules());
            }
            neoWebView.setListener(this);
            webViews.put(name, neoWebView);
        }
        return neoWebView;
    }

    private void changeWebview(String name, int animation) {
        // Makes the named web view the visible one; an unknown name does nothing.
        NeoWebView nextWebView = webViews.get(name);
        NeoWebView fromWebView = currentWebView;
        if (nextWebView == null) {
            return;
        }
        // The same view is only re-parented into the current container, for example after stop
        // removed it and a new activity gave a new container.
        if (fromWebView == nextWebView) {
            if (fromWebView.getView().getParent() != container) {
                ViewUtils.removeView(fromWebView.getView());
                container.addView(fromWebView.getView());
            }
            return;
        }

        transition = true;
        NeoWebView.Options options = webViewsOptions.get(name);
        if (options == null) {
            options = new NeoWebView.Options(null, null);
        }
        activity.onPrepareWebview(configuration, options);

        // Switches at once when there is no animation, no container or no previous view. The new
        // view takes a copy of the old view's layout params, and the old view is hidden but kept
        // attached.
        if (animation == ANIMATION_NONE || container == null || fromWebView == null) {
            RelativeLayout.LayoutParams newParams = null;
            // Hide old
            if (fromWebView != null) {
                RelativeLayout.LayoutParams oldParams = ViewUtils.getRelativeLayoutParams(fromWebView.getView());
                newParams = new RelativeLayout.LayoutParams(oldParams);
                fromWebView.getView().setVisibility(View.GONE);
            }
            // Show new
            if (nextWebView.getView().getParent() != null) {
                ViewUtils.removeView(nextWebView.getView());
            }
            currentWebView = nextWebView;
            currentWebViewName = name;
            if (container != null) {
                container.addView(nextWebView.getView(), newParams != null ? newParams : ViewUtils.getMatchParent());
            }
            transition = false;
        } else {
            // Animated path: currentWebView changes only in onEndAnimation, so transition stays
            // true for the whole slide.
            RelativeLayout.LayoutParams params = ViewUtils.getRelativeLayoutParams(fromWebView.getView());
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
            // Move fromWebView
            if (fromWebView.getView().getParent() != container) {
                ViewUtils.removeView(fromWebView.getView());
                container.addView(fromWebView.getView());
            }
            // Detach nextWebView from its current parent
            if (nextWebView.getView().getParent() != null) {
                ViewUtils.removeView(nextWebView.getView());
            }
            // complete
            Runnable onEndAnimation = () -> {
                currentWebView = nextWebView;
                currentWebViewName = name;
                AnimationUtils.reset(fromWebView.getView());
                AnimationUtils.reset(nextWebView.getView());
                fromWebView.getView().setVisibility(View.GONE);
                nextWebView.getView().bringToFront();
                transition = false;
            };
            nextWebView.getView().setVisibility(View.VISIBLE);
            if (animation == ANIMATION_OPEN) {
                container.addView(nextWebView.getView(), newParams);
                AnimationUtils.slide(container, fromWebView.getView(), nextWebView.getView(), 300, false, onEndAnimation);
            } else if (animation == ANIMATION_CLOSE) {
                // Placing the next view at the old view's index puts it below the old view, which
                // then slides away on top of it.
                int index = ViewUtils.indexOfView(fromWebView.getView());
                container.addView(nextWebView.getView(), index, newParams);
                AnimationUtils.slide(container, nextWebView.getView(), fromWebView.getView(), 300, true, onEndAnimation);
            }
        }
    }

    private void deleteWebview(String name) {
        // Destroys the view and forgets its options. popWebview calls this only for names that are
        // not main, not the next view and not still on the stack.
        NeoWebView neoWebView = webViews.remove(name);
        neoWebView.destroy();
        webViewsOptions.remove(name);
    }

    // MultiView ================================================

    public boolean isMain() {
        // Also true when no web view has been shown yet.
        return currentWebViewName == null || currentWebViewName.equals("main");
    }

    /**
     * Pushing the current name or null counts as self, and the target's options are replaced. A
     * background push for self stops there. A view that is already loaded is reloaded when the new
     * URL differs from its current one. Example: "detail" already shows A, and a push with B
     * reloads it even without refresh.
     */
    @Override
    public void pushWebview(String target, String url, MultiviewOpenOption openOptions, JSONObject data) {
        if (transition) {
            return;
        }

        boolean isSelf = target == null || target.equals(currentWebViewName);
        if (isSelf) {
            target = currentWebViewName;
        }

        boolean hasBeenLoaded = webViews.containsKey(target);
        boolean forceReload = openOptions.isRefresh();
        boolean background = openOptions.isBackground();

        // Update Options
        webViewsOptions.put(target, new NeoWebView.Options(openOptions.isKeepContent(), openOptions.isSwipeRefreshAllowed()));

        Pair<String, NeoJsonCompletion> lastItemInStack = CollectionUtils.getLast(webViewStack);
        NeoWebView targetWebView = createWebview(target);
        String targetCurrentUrl = targetWebView.getUrl();

        if (background && isSelf) {
            return;
        }

        // Load URL
        forceReload = hasBeenLoaded && url != null && !url.equals(targetCurrentUrl) ? true : forceReload;
        if (!hasBeenLoaded || forceReload) {
            // The main web view is loaded here only when it has no real page yet.
            if (!target.equals("main") || targetCurrentUrl == null || "about:blank".equals(targetCurrentUrl)) {
                int flag = 0;
                // Clear flags apply only to a view that already had content.
                if (hasBeenLoaded && openOptions.needClearContent()) {
                    flag |= NeoWebView.FLAG_CLEAR_CONTENT;
                }
                if (hasBeenLoaded && openOptions.needClearHistory()) {
                    flag |= NeoWebView.FLAG_CLEAR_HISTORY;
                }
                if (url != null) {
                    targetWebView.loadUrl(url, flag);
                } else {
                    targetWebView.loadUrl(defaultUrl, flag);
                }
            }
        }

        if (!background) {
            if (lastItemInStack == null || !ObjectUtils.equals(lastItemInStack.first, target)) {
                // Stores the name of the view being left, so a pop returns to it and completes the
                // callback.
                webViewStack.addFirst(new Pair<>(currentWebViewName, openOptions.getCallback()));
            }
            // Posted so the event reaches the web view through its own queue.
            targetWebView.post(() -> {
                targetWebView.dispatchEvent("multiview_open", data);
            });
        }

        if (!background) {
            changeWebview(target, ANIMATION_OPEN);
        }
    }

    /**
     * Closes a web view. Example: current "detail", stack holds (main, cb), no keepContent. Then
     * detail is marked for closing, (main, cb) is polled, main slides back, cb completes with
     * null, and detail is destroyed. keepContent comes from the close option, then the open
     * options, then false.
     */
    @Override
    public void popWebview(String target, MultiviewCloseOption multiviewCloseOption) {
        if (transition) {
            return;
        }

        if (target == null) {
            target = currentWebViewName;
        }
        boolean isCurrent = target.equals(currentWebViewName);

        // kill parent and child
        boolean isCloseAll = multiviewCloseOption.isCloseAll();

        // KeepContent Behaviour
        boolean keepContent = ObjectUtils.coalesce(
                // options.keepContent
                multiviewCloseOption.isKeepContent(),
                // Open options
                NeoWebView.Options.isKeepContent(webViewsOptions.get(target)),
                // defaultValue
                false
        );

        Set<String> closeWebViews = new HashSet<>();

        String nextWebView = null;
        NeoJsonCompletion nextCompletion = null;


        // Marks the target and every stacked name for closing and empties the stack. nextWebView
        // stays null, so closing the current view falls back to main.
        if (isCloseAll) {
            // Ferme toutes les webview, y compris les childs
            closeWebViews.add(target);
            for (Pair<String, NeoJsonCompletion> pair : webViewStack) {
                closeWebViews.add(pair.first);
            }
            webViewStack.clear();
        } else if (isCurrent) {
            if (!keepContent) {
                closeWebViews.add(target);
            }
            Pair<String, NeoJsonCompletion> first = webViewStack.pollFirst();
            if (first != null) {
                nextWebView = first.first;
                nextCompletion = first.second;
            }
        } else {
            if (!keepContent) {
                closeWebViews.add(target);
            }
            final String targetWebview = target;
            Pair<String, NeoJsonCompletion> popped = CollectionUtils.removeFirst(webViewStack, p -> ObjectUtils.equals(p.first, targetWebview));
            if (popped != null) {
                nextCompletion = popped.second;
            }
        }

        // forceFirstPage
        if (nextWebView == null && isCurrent) {
            // The main web view is created if needed and reloaded with the default URL.
            nextWebView = "main";
            createWebview("main").loadUrl(defaultUrl);
        }

        if (nextWebView != null) {
            changeWebview(nextWebView, ANIMATION_CLOSE);
        }

        if (nextCompletion != null) {
            nextCompletion.complete(null);
        }


        for (String name : closeWebViews) {
            // The main view, the view being shown and any name still on the stack survive.
            if (name != null && !ObjectUtils.equals(name, "main") && !ObjectUtils.equals(name, nextWebView)) {
                final String currentName = name;
                if (!CollectionUtils.contains(webViewStack, (i) -> ObjectUtils.equals(i.first, currentName))) {
                    deleteWebview(name);
                }
            }
        }

        // A view kept alive gets a close event instead of being destroyed.
        if (keepContent && webViews.containsKey(target)) {
            NeoWebView webView = webViews.get(target);
            webView.post(() -> {
                webView.dispatchEvent("multiview_close", null);
            });
        }
    }

    /**
     * Delivers to the named web view, or to the current one when the name is null; an unknown name
     * is ignored.
     */
    @Override
    public void postMessage(String target, MultiviewPostOption multiviewPostOption, JSONObject data) {
        if (target == null) {
            target = currentWebViewName;
        }
        NeoWebView neoWebView = webViews.get(target);
        if (neoWebView != null) {
            neoWebView.dispatchEvent("multiview_post", data);
        }
    }

    /// WebView Listener
    @Override
    public void onVisible(final NeoWebView neoWebview) {
        // The first visible web view removes the splash; removing it again is a no-op. During a
        // transition, the animating view is invalidated so it redraws.
        removeOverlayView(SPLASH_OVERLAY);
        if (transition) {
            AnimationUtils.invalidate(neoWebview.getView());
        }
    }

    @Override
    public void onFinish(NeoWebView neoWebview) {
        // Repeats onActivityStart once loading finishes, if both the web view and the bound
        // activity are started.
        if (neoWebview.isActivityStarted() && activity != null && activity.isStarted()) {
            neoWebview.onActivityStart();
        }
        if (transition) {
            AnimationUtils.invalidate(neoWebview.getView());
        }
    }

    // OVERLAY VIEW ========================================================================================================================================

    @Override
    public void addOverlayView(View view, String overlayId) {
        // Overlays fill the overlay container.
        addOverlayView(view, ViewUtils.getMatchParent(), overlayId);
    }

    @Override
    public void addOverlayView(int layoutID, String overlayId) {
        // Inflated against the container only for layout params; attaching is left to the
        // three-argument overload.
        View view = LayoutInflater.from(getActivity()).inflate(layoutID, overlayContainer, false);
        addOverlayView(view, ViewUtils.getMatchParent(), overlayId);
    }

    @Override
    public void addOverlayView(View view, ViewGroup.LayoutParams layoutParams, String overlayId) {
        ObjectUtils.requireNonNull(view);
        ObjectUtils.requireNonNull(overlayId);
        // The map is updated even with no container bound; updateOverlayViews attaches the view
        // later. Adding the same view again under the same id leaves the container unchanged.
        View old = overlays.put(overlayId, view);
        if (overlayContainer != null && old != view) {
            if (old != null) {
                overlayContainer.removeView(old);
            }
            overlayContainer.addView(view, layoutParams);
            view.bringToFront();
            overlayContainer.requestLayout();
        }
    }

    @Override
    public void removeOverlayView(String overlayId) {
        ObjectUtils.requireNonNull(overlayId);
        // Leaves the map correct even when no container is bound.
        View old = overlays.remove(overlayId);
        if (overlayContainer != null && old != null) {
            overlayContainer.removeView(old);
            overlayContainer.requestLayout();
        }
    }

    public void updateOverlayViews() {
        // Makes the overlay container's children match the overlay map. Children not in the map
        // are removed, and mapped views that are missing are added with default layout params.
        // Needs a bound overlay container.
        Set<View> toAdd = new HashSet<>(overlays.values());
        Set<View> toRemove = new HashSet<>();
        for (int i = 0; i < overlayContainer.getChildCount(); i++) {
            View child = overlayContainer.getChildAt(i);
            if (!toAdd.remove(child)) {
                toRemove.add(child);
            }
        }
        for (View view : toAdd) {
            overlayContainer.addView(view);
        }
        for (View view : toRemove) {
            overlayContainer.removeView(view);
        }
    }
}
