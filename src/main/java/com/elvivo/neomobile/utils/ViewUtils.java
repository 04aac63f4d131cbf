/*
 * Static helpers for Android views: detaching a view from its parent, finding its child index or a
 * typed ancestor, measuring views that have not been laid out yet, adapting layout params to other
 * types, preparing a linear property animator and reading the status bar height. The two
 * measured-size getters call measure first, and measure may climb through every unlaid-out
 * ancestor before it measures the view itself.
 */
package com.elvivo.neomobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.Unprotected;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

public class ViewUtils {

    /**
     * Does nothing when the view has no parent, since instanceof is false for null.
     */
    public static void removeView(View view) {
        if (view.getParent() instanceof ViewManager) {
            ((ViewManager) view.getParent()).removeView(view);
        }
    }

    public static int indexOfView(View view) {
        // A detached view has a null parent, so it also reaches the exception below.
        if (view.getParent() instanceof ViewGroup)
            return ((ViewGroup)view.getParent()).indexOfChild(view);
        throw new IllegalArgumentException("View parent is not instance of ViewGroup.");
    }

    public static int getMeasuredWidth(View view) {
        // When the view is already laid out, measure returns early and this reads the size from
        // the last layout pass.
        measure(view);
        return view.getMeasuredWidth();
    }
    public static int getMeasuredHeight(View view) {
        measure(view);
        return view.getMeasuredHeight();
    }
    /**
     * Laid-out views keep their current measurement. A ViewGroup with a parent is measured through
     * that parent, which is measured first so its measured size is available. Any other view is
     * measured from its own layout params: an exact size as is, match or wrap unbounded.
     */
    public static void measure(View view) {
        if (ViewCompat.isLaidOut(view)) return;
        if (view.getParent() != null && view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Recursion stops at a laid-out ancestor or at the topmost parent, which is measured
            // from its own layout params.
            measure(parent);
            Unprotected.ViewGroup.measureChild(parent, view, parent.getMeasuredWidth(), parent.getMeasuredHeight());
        } else {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // With padding 0 under an UNSPECIFIED parent spec, an exact width of 100 px becomes
            // EXACTLY 100, while MATCH_PARENT or WRAP_CONTENT become UNSPECIFIED with size 0.
            view.measure(ViewGroup.getChildMeasureSpec(unbounded, 0, params.width), ViewGroup.getChildMeasureSpec(unbounded, 0, params.height));
        }
    }

    /**
     * Walks upward and returns the nearest ancestor whose class is parentClass or a subclass of
     * it. Returns null when the chain ends or reaches a parent that is not a View.
     */
    public static <T extends ViewParent> T findParentByClass(View view, Class<T> parentClass) {
        ViewParent parent;
        while (true) {
            parent = view.getParent();
            if (parent == null) return null;
            if (parentClass.isAssignableFrom(parent.getClass())) break;
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                return null;
            }
        }
        // The unchecked cast holds because isAssignableFrom succeeded on this parent.
        return (T) parent;
    }

    public static ViewGroup.LayoutParams getMatchParent() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static ViewPropertyAnimator animate(View view, int duration) {
        // view.animate() returns the same animator for a view on each call, so the listener and
        // start delay are cleared here to keep settings from an earlier animation from carrying
        // over.
        return view.animate()
                .setListener(null)
                .setDuration(duration)
                .setStartDelay(0)
                .setInterpolator(new LinearInterpolator());
    }

    public static int getStatusBarHeight(Context context) {
        int result;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform defines no such dimension.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        } else {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // The fallback is in dp and is scaled by density, then rounded up: 24 dp at density
            // 2.75 gives exactly 66 px, and at density 1.5 gives 36 px.
            int statusBarHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
            result = (int) Math.ceil(statusBarHeight * metrics.density);
        }
        return result;
    }

    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // Returns the view's own params object, so edits apply directly; the copy returned
            // below has to be set back with setLayoutParams to take effect.
            return (ViewGroup.MarginLayoutParams) params;
        }
        return new ViewGroup.MarginLayoutParams(params);
    }

    public static RelativeLayout.LayoutParams getRelativeLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            return (RelativeLayout.LayoutParams) params;
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // The MarginLayoutParams constructor keeps the margins, which the plain constructor
            // below would drop.
            return new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)params);
        } else {
            return new RelativeLayout.LayoutParams(params);
        }
    }

}
