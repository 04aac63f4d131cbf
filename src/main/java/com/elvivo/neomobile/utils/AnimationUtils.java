/*
 * Helpers for view animation. Two listener adapters turn optional start and end Runnables into
 * Transition and Animation listeners. slide moves one view in over another, with a one-pixel gray
 * line one pixel to its left. It relies on ViewUtils for the container width and the view
 * animator. When the incoming view's animation ends, it resets that view's offset, cancels
 * animations on both views and removes the line.
 */
package com.elvivo.neomobile.utils;

import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class AnimationUtils {
	/**
	 * Created only through start, end or startAndEnd. A null action is skipped, and cancel, pause
	 * and resume events run nothing.
	 */
	public static class TransitionAction implements Transition.TransitionListener {
		public final Runnable startAction;
		public final Runnable endAction;

		private TransitionAction(Runnable startAction, Runnable endAction) {
			this.startAction = startAction;
			this.endAction = endAction;
		}

		@Override
		public void onTransitionStart(Transition transition) {
			if (startAction != null) {
				startAction.run();
			}
		}

		@Override
		public void onTransitionEnd(Transition transition) {
			if (endAction != null) {
				endAction.run();
			}
		}

		@Override
		public void onTransitionCancel(Transition transition) {

		}

		@Override
		public void onTransitionPause(Transition transition) {

		}

		@Override
		public void onTransitionResume(Transition transition) {

		}

		public static TransitionAction start(Runnable action) {
			return new TransitionAction(action, null);
		}

		public static TransitionAction end(Runnable action) {
			return new TransitionAction(null, action);
		}

		public static TransitionAction startAndEnd(Runnable startAction, Runnable endAction) {
			return new TransitionAction(startAction, endAction);
		}
	}

	/**
	 * Same shape as TransitionAction, for Animation listeners; repeats run nothing.
	 */
	public static class AnimationAction implements Animation.AnimationListener {
		public final Runnable startAction;
		public final Runnable endAction;

		private AnimationAction(Runnable startAction, Runnable endAction) {
			this.startAction = startAction;
			this.endAction = endAction;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (startAction != null) {
				startAction.run();
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (endAction != null) {
				endAction.run();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		public static AnimationAction start(Runnable action) {
			return new AnimationAction(action, null);
		}

		public static AnimationAction end(Runnable action) {
			return new AnimationAction(null, action);
		}

		public static AnimationAction startAndEnd(Runnable startAction, Runnable endAction) {
			return new AnimationAction(startAction, endAction);
		}
	}

	public static void slide(
		ViewGroup container,
		View fromView,
		View toView,
		int duration,
		boolean reverse,
		Runnable callback
	) {
		View divider = new View(container.getContext());
		divider.setBackgroundColor(Color.GRAY);
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		// Runs once toView's animation ends: it clears toView's offset, cancels anything still
		// running on both views, removes the line, then calls callback if one was given.
		Runnable endAction = () -> {
			toView.setTranslationX(0);
			reset(fromView, toView);
			ViewUtils.removeView(divider);

			if (callback != null) {
				callback.run();
			}
		};

		fromView.setVisibility(View.VISIBLE);
		toView.setVisibility(View.VISIBLE);
		toView.bringToFront();
		container.addView(divider);

		// Forward, toView enters from one pixel past the right edge to 0, and the line moves from
		// the right edge to -1. Reverse runs both the other way. With width 400, toView goes from
		// 401 to 0 and the line from 400 to -1.
		int containerWidth = ViewUtils.getMeasuredWidth(container);
		if (reverse) {
			translateX(toView, 0, containerWidth + 1, duration, endAction);
			// The line gets no end action; it is removed by endAction, which is attached to
			// toView's animation.
			translateX(divider, -1, containerWidth, duration, null);
		} else {
			translateX(toView, containerWidth + 1, 0, duration, endAction);
			translateX(divider, containerWidth, -1, duration, null);
		}
	}

	/**
	 * The start offset is applied at once, before the animation begins, and callback is attached
	 * as the animator's end action.
	 */
	public static void translateX(View view, int fromX, int toX, int duration, Runnable callback) {
		view.setTranslationX(fromX);
		ViewUtils.animate(view, duration)
			.translationX(toX)
			.withEndAction(callback);
	}

	/**
	 * Cancels the running property animation of each view; values already applied are kept.
	 */
	public static void reset(View... views) {
		for (View v : views) {
			v.animate().cancel();
		}
	}

	/**
	 * Requests a redraw on the next animation frame rather than immediately.
	 */
	public static void invalidate(View view) {
		ViewCompat.postInvalidateOnAnimation(view);
	}
}
