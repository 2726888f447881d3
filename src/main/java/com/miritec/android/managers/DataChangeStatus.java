package com.miritec.android.managers;

/**
 * How the user's circles changed since the user last saw them.
 */
public enum DataChangeStatus {
	NO_CHANGE,
	CIRCLE_ADDED,
	CIRCLE_REMOVED
}
