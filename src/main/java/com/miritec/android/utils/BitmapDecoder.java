package com.miritec.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes a picture from a stream, falling back to a second stream when the first gives none.
 */
public class BitmapDecoder {

    public static Bitmap decode(InputStream stream, InputStream fallback) {
        Bitmap bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
        if (bitmap == null && fallback != null) {
            bitmap = BitmapFactory.decodeStream(fallback);
        }
        return bitmap;
    }
}
