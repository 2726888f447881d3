/*
 * Runs as a posted task that starts the given frame animation, unless the owning screen is
 * finishing by then.
 */
package com.miritec.android.ui;

import android.graphics.drawable.AnimationDrawable;

/**
 * Starts the alert animation once the image is attached.
 */
class StartAnimationRunnable implements Runnable {
	private final RequestUserAlert activity;
	private final AnimationDrawable animation;

	StartAnimationRunnable(RequestUserAlert activity, AnimationDrawable animation) {
		this.activity = activity;
		this.animation = animation;
	}

	@Override
	public void run() {
		// The screen may be closing by the time the posted task runs, and the animation isn't
		// started in that case.
		if (!activity.isFinishing()) {
			animation.start();
		}
	}
}
