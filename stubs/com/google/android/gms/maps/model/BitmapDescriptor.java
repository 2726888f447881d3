// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor: the image
// of a marker, either a drawable resource or a bitmap (made by BitmapDescriptorFactory).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** Width and height in pixels of the image, or null if it can't be read. */
    int[] size(Context context) {
        if (bitmap != null) {
            return new int[] {bitmap.getWidth(), bitmap.getHeight()};
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            return new int[] {opts.outWidth, opts.outHeight};
        }
        try {
            Drawable d = context.getResources().getDrawable(resourceId, null);
            if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
                return new int[] {d.getIntrinsicWidth(), d.getIntrinsicHeight()};
            }
        } catch (RuntimeException notADrawable) {
            // falls through to "unknown"
        }
        return null;
    }
}
