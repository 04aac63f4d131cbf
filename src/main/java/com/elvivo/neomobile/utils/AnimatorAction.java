/*
 * Adapter that turns optional start and end Runnables into an Animator listener, created only
 * through start, end or startAndEnd. Null actions are skipped, and cancel and repeat events run
 * nothing.
 */
package com.elvivo.neomobile.utils;

import android.animation.Animator;

public class AnimatorAction implements Animator.AnimatorListener {
	public final Runnable startAction;
	public final Runnable endAction;

	private AnimatorAction(Runnable startAction, Runnable endAction) {
		this.startAction = startAction;
		this.endAction = endAction;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (startAction != null) {
			startAction.run();
		}
	}

	/**
	 * Animator also calls onAnimationEnd after cancel, so endAction runs for cancelled animations
	 * too.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		if (endAction != null) {
			endAction.run();
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {

	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	public static AnimatorAction start(Runnable action) {
		return new AnimatorAction(action, null);
	}

	public static AnimatorAction end(Runnable action) {
		return new AnimatorAction(null, action);
	}

	public static AnimatorAction startAndEnd(Runnable startAction, Runnable endAction) {
		return new AnimatorAction(startAction, endAction);
	}
}
