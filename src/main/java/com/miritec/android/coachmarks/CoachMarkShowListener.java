package com.miritec.android.coachmarks;

/**
 * Told when a coach mark comes on screen.
 */
public interface CoachMarkShowListener {
	void onShow(CoachMarkOverlay coachMark);
}
