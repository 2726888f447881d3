package com.miritec.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.miritec.android.network.api.client.ApiClient;

import java.io.File;

/**
 * The app's one Volley ImageLoader, with a memory cache, on one RequestQueue. Its HurlStack sends
 * every request to the server that the "miritec.api.url" setting names, as ApiClient does.
 */
public class ImageLoaderProvider {

    private static RequestQueue sRequestQueue;
    private static ImageLoader sImageLoader;

    /**
     * Builds the queue and the loader once; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (sImageLoader == null) {
            // Built as Volley.newRequestQueue builds it, without its legacy HttpClient overloads.
            sRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
                        @Override
                        public String rewriteUrl(String originalUrl) {
                            return ApiClient.rewriteUrl(originalUrl);
                        }
                    })));
            sRequestQueue.start();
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
}
