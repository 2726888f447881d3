package com.miritec.android.ui;

/**
 * Told how a background task ended: with its result, an error or a cancel.
 */
public interface BackgroundTaskListener<T> {
	void onBackgroundTaskResult(T result);

	void onBackgroundTaskError(Exception e);

	void onBackgroundTaskCancelled();
}
