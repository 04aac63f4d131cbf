/*
 * Defines what a running session offers its modules: the Android context, the configuration, the
 * hosting activity and a way to open a URL in a browser. Multiview adds named webviews that can be
 * pushed, popped and sent messages. Its small option classes turn a caller's JSONObject into typed
 * flags once, at construction. Overlay adds views identified by a string tag.
 */
package com.elvivo.neomobile.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvivo.neomobile.ui.BaseActivity;
import com.elvivo.neomobile.utils.JSONUtils;

import org.json.JSONObject;

public interface NeoSession {

  Context getContext();

  NeoConfiguration getConfiguration();

  BaseActivity getActivity();

  void openBrowser(String url);

  interface Multiview extends NeoSession {

    /**
     * Built from null JSON, so each flag takes the fallback given in the constructor and no
     * callback is attached.
     */
    MultiviewOpenOption DEFAULT_OPEN_OPTIONS = new MultiviewOpenOption(null, null);
    /**
     * Null JSON makes closeAll false through the explicit null check in the constructor.
     */
    MultiviewCloseOption DEFAULT_CLOSE_OPTIONS = new MultiviewCloseOption(null);

    void pushWebview(String view, String url, MultiviewOpenOption options, JSONObject data);

    void popWebview(String view, MultiviewCloseOption option);

    void postMessage(String view, MultiviewPostOption options, JSONObject message);

    class MultiviewOpenOption {

      private final boolean refresh;
      private final boolean clearContent;
      private final boolean clearHistory;
      private final boolean background;
      /**
       * Unlike the plain flags, these are boxed and read without a fallback, so callers should
       * check for null before unboxing them.
       */
      private final Boolean keepContent;
      private final Boolean swipeRefresh;
      private final NeoJsonCompletion callback;

      public MultiviewOpenOption(JSONObject options, NeoJsonCompletion callback) {

        refresh = JSONUtils.getOptBoolean(options, "refresh", false);
        background = JSONUtils.getOptBoolean(options, "background", false);
        keepContent = JSONUtils.getOptBoolean(options, "keep");
        swipeRefresh = JSONUtils.getOptBoolean(options, "swipeRefresh");

        // "clear" sets both clearContent and clearHistory
        if (options != null && options.has("clear")) {
          // When "clear" is present, clearContent and clearHistory are ignored. For example,
          // {"clear": false} turns both off, and a value that cannot be read as a boolean gives
          // true.
          clearContent = clearHistory = options.optBoolean("clear", true);
        } else {
          // Without "clear" the two fallbacks differ: {} gives clearContent true and clearHistory
          // false, while {"clearHistory": true} gives both true.
          clearContent = JSONUtils.getOptBoolean(options, "clearContent", true);
          clearHistory = JSONUtils.getOptBoolean(options, "clearHistory", false);
        }

        this.callback = callback;
      }

      public boolean isRefresh() {
        return refresh;
      }

      public boolean isBackground() {
        return background;
      }

      public boolean needClearContent() {
        return clearContent;
      }

      public boolean needClearHistory() {
        return clearHistory;
      }

      public Boolean isKeepContent() {
        return keepContent;
      }

      public Boolean isSwipeRefreshAllowed() {
        return swipeRefresh;
      }

      public NeoJsonCompletion getCallback() {
        return callback;
      }

      @Override
      public String toString() {
        return "MultiviewOpenOption{" +
          "refresh=" + refresh +
          ", clearContent=" + clearContent +
          ", background=" + background +
          ", callback=" + callback +
          '}';
      }
    }

    class MultiviewCloseOption {

      private final boolean closeAll;
      private final Boolean keepContent;

      public MultiviewCloseOption(JSONObject options) {

        // JSONObject.isNull is also true for a missing key, so absent options, a missing "all" and
        // an explicit null all give false. optBoolean also accepts the string "true".
        closeAll = options == null || options.isNull("all") ? false : options.optBoolean("all", false);
        keepContent = JSONUtils.getOptBoolean(options, "keep");
      }

      public Boolean isKeepContent() {
        return keepContent;
      }

      public boolean isCloseAll() {
        return closeAll;
      }

      @Override
      public String toString() {
        return "MultiviewCloseOption{" +
          "keepContent=" + keepContent +
          ", closeAll=" + closeAll +
          '}';
      }
    }

    class MultiviewPostOption {

      /**
       * Reads nothing from options, so every instance is equivalent.
       */
      public MultiviewPostOption(JSONObject options) {

      }

      @Override
      public String toString() {
        return "MultiviewPostOption{" +
          '}';
      }
    }
  }

  interface Overlay extends NeoSession {

    /**
     * Overlays come as a ready View, as a layout resource id, or with explicit layout params, each
     * under a tag; removal takes only the tag.
     */
    void addOverlayView(View view, String tag);

    void addOverlayView(int layoutId, String tag);

    void addOverlayView(View view, ViewGroup.LayoutParams params, String tag);

    void removeOverlayView(String tag);
  }
}
