/*
 * Builds one Volley request queue and one ImageLoader for the process, with an in-memory bitmap
 * cache keyed by URL. getInstance creates the object lazily, under the class lock, from the
 * application context. getImageLoader then hands the same loader to every caller. The cache is
 * measured in bytes, so LruCache drops the least recently used bitmaps once their total size
 * passes the limit.
 */
package com.bellafen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the whole app, with a memory cache of decoded
 * bitmaps (an eighth of the heap).
 */
public class AppComponent {
    private static AppComponent instance;

    private final ImageLoader imageLoader;

    private AppComponent(Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        // The limit is an eighth of the maximum heap in bytes, capped at Integer.MAX_VALUE because
        // LruCache takes an int; a 256 MB heap gives a 32 MB cache.
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting bytes matches the byte-based limit; without this override each bitmap
                // would count as 1, and the limit would become a number of entries.
                return bitmap.getByteCount();
            }
        };
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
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

    public static synchronized AppComponent getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that the process-wide instance does not keep
            // alive an activity passed in by a caller.
            instance = new AppComponent(context.getApplicationContext());
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
