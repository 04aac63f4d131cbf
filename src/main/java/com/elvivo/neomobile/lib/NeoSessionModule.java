/*
 * Sets the lifecycle contract a session module follows. needLoading tells whether the module has
 * loading work, onLoad reports completion through Loader.finishLoad, and onCancel interrupts that
 * work. onStart receives mutable StartingOptions and passes control on with Chain.continueChain or
 * ends it with stopChain. BaseModule and Base supply pass-through defaults that finish loading and
 * continue the chain at once.
 */
package com.elvivo.neomobile.lib;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.elvivo.neomobile.ui.BaseActivity;

import java.util.Map;

public interface NeoSessionModule extends NeoModule {

  /**
   * The loadMode field of StartingOptions starts at 0, which is LOAD_MODE_ALWAYS, because int
   * fields default to zero.
   */
  int LOAD_MODE_ALWAYS = 0;
  int LOAD_MODE_NEVER = 1;
  int LOAD_MODE_REFRESH = 2;

  boolean needLoading();

  /**
   * @param loader a certain implementation of this interface
   * @see Loader
   */
  void onLoad(Loader loader);

  void onCancel();

  /**
   * @param chain a certain implementation of this interface
   * @see Chain
   */
  void onStart(StartingOptions options, Chain chain);

  interface Loader {
    NeoSession getSession();

    void finishLoad();

    Handler getHandler();
  }

  interface Chain {
    NeoSession getSession();

    void continueChain();

    void stopChain();
  }

  /**
   * Activity and intent are fixed at construction, which only code in this package can do. URL,
   * default URL, load mode and webview name are volatile, so a value set on one thread is seen by
   * a module reading on another.
   */
  class StartingOptions {

    private final BaseActivity activity;
    private final Intent intent;

    private volatile String url;
    private volatile String defaultUrl;
    private volatile int loadMode;
    private volatile String webviewName;

    StartingOptions(BaseActivity activity, Intent intent) {
      this.activity = activity;
      this.intent = intent;
    }

    public String getDefaultUrl() {
      return defaultUrl;
    }

    public void setDefaultUrl(String defaultUrl) {
      this.defaultUrl = defaultUrl;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getWebviewName() {
      return webviewName;
    }

    public void setWebviewName(String webviewName) {
      this.webviewName = webviewName;
    }

    public int getLoadMode() {
      return loadMode;
    }

    public void setLoadMode(int loadMode) {
      this.loadMode = loadMode;
    }

    /**
     * The stored BaseActivity is returned widened to AppCompatActivity.
     */
    public AppCompatActivity getActivity() {
      return activity;
    }

    public Intent getIntent() {
      return intent;
    }
  }

  abstract class BaseModule extends NeoBridgeModule.Base implements NeoSessionModule {
    @Override
    public boolean needLoading() {
      return false;
    }

    /**
     * Finishing at once keeps a module with nothing to load from holding up the loader.
     */
    @Override
    public void onLoad(Loader loader) {
      loader.finishLoad();
    }

    @Override
    public void onCancel() {
      // nothing to do
    }

    @Override
    public void onStart(StartingOptions options, Chain chain) {
      chain.continueChain();
    }
  }

  /**
   * Holds the session from onInitialize until onUninitialize sets it back to null, so subclasses
   * must not use it outside that span. Base leaves onCancel unimplemented, so each concrete
   * subclass must supply it.
   */
  abstract class Base implements NeoSessionModule {
    protected NeoSession session;

    @Override
    public void onInitialize(NeoSession session, Map<String, Object> config) {
      this.session = session;
    }

    @Override
    public void onUninitialize(NeoSession session) {
      this.session = null;
    }

    @Override
    public boolean needLoading() {
      return false;
    }

    @Override
    public void onLoad(Loader loader) {
      loader.finishLoad();
    }

    @Override
    public void onStart(StartingOptions options, Chain chain) {
      chain.continueChain();
    }
  }
}
