package com.miritec.android.utils;

import java.util.HashMap;

/**
 * The participants of a message thread, by id.
 */
public class ParticipantMap<K, V> extends HashMap<K, V> {
}
