package com.miritec.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;

/**
 * The app's one Volley ImageLoader, with a memory cache, on one RequestQueue. Its HurlStack sends
 * every request to the server that the "miritec.api.url" setting names, when it is set.
 */
public class ImageLoaderProvider {

    private static RequestQueue sRequestQueue;
    private static ImageLoader sImageLoader;

    /**
     * Builds the queue and the loader once; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (sImageLoader == null) {
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return ImageLoaderProvider.rewriteUrl(originalUrl);
                }
            }));
            // An eighth of the heap, counted in kilobytes.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
            sImageLoader = new ImageLoader(sRequestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
    }

    public static ImageLoader getImageLoader(Context context) {
        init(context);
        return sImageLoader;
    }

    /**
     * The queue under the image loader, for the app's other Volley requests.
     */
    public static RequestQueue getRequestQueue(Context context) {
        init(context);
        return sRequestQueue;
    }

    /**
     * Replaces the scheme and host of the URL with the "miritec.api.url" setting, e.g.
     * https://api.example/avatars/a.png becomes http://127.0.0.1:40123/avatars/a.png; the URL is
     * kept as it is when the setting is not set.
     */
    static String rewriteUrl(String url) {
        String base = System.getProperty("miritec.api.url");
        if (TextUtils.isEmpty(base) || url == null) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(base.replaceAll("/+$", "")));
    }
}
