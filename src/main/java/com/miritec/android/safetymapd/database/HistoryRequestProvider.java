/*
 * Declares a provider class that adds no members to BaseHistoryRequestProvider.
 */
package com.miritec.android.safetymapd.database;

import com.miritec.android.messaging.BaseHistoryRequestProvider;

public class HistoryRequestProvider extends BaseHistoryRequestProvider {
}
