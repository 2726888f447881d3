/*
 * Holds one confetti piece's position, size, colour and animation state, randomised once at
 * construction from the owning ConfettiView's width and dip-based limits; ConfettiView's onDraw
 * then changes these public fields every frame.
 */
package com.miritec.android.ui.views;

class Confetti {
	final ConfettiView confettiView;
	public float x;
	public float y;
	public float radius;
	public float density;
	public int color;
	public float tiltAngleIncremental;
	public float tiltAngle;
	public float tilt;
	public float opacity;

	public Confetti(ConfettiView view, int aStartHeight) {
		confettiView = view;
		x = (float) (Math.random() * confettiView.mWidth);
		y = aStartHeight;
		// Radius is uniform in [min, max) height; e.g. with min 3 px and max 20 px, a random 0.5
		// gives 0.5 * 17 + 3 = 11.5.
		radius = (float) (Math.random() * (confettiView.mConfettiMaxHeight - confettiView.mConfettiMinHeight) + confettiView.mConfettiMinHeight);
		density = (float) (Math.random() * confettiView.mConfettiMaxDensity);
		color = ConfettiView.COLORS[(int) (Math.random() * ConfettiView.COLORS.length)];
		tiltAngleIncremental = 0.05f + (float) (Math.random() * 0.07f);
		tiltAngle = 0;
		tilt = (float) Math.floor(Math.random() * confettiView.mConfettiMaxTilt) - confettiView.mConfettiMaxTilt;
		opacity = 0;
	}
}
