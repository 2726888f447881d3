package com.miritec.android.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Selections of the app's content providers: a row URI (.../table/#) narrows the caller's
 * selection to that row's _id.
 */
public class ProviderSelections {
    public static String where(boolean rowUri, String selection) {
        if (!rowUri) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    public static String[] whereArgs(Uri uri, boolean rowUri, String[] selectionArgs) {
        if (!rowUri) {
            return selectionArgs;
        }
        ArrayList<String> args = new ArrayList<>();
        args.add(uri.getLastPathSegment());
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
