/*
 * Sits in package android.view so its nested subclass can reach ViewGroup's protected
 * measureChild; the static helper forwards one child and both parent measure specs to any
 * ViewGroup.
 */
package android.view;

import android.content.Context;

public class Unprotected {

    public static abstract class ViewGroup extends android.view.ViewGroup {
        public ViewGroup(Context context) {
            super(context);
        }

        public static void measureChild(android.view.ViewGroup viewGroup, View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
            viewGroup.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
        }
    }
}
