package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of downloaded bitmaps keyed by URL (used by ImageDownload). Its size is
 * an eighth of the memory the process may use, counted in kilobytes.
 */
public class LruCacheUtil {
    private static final String TAG = "LruCacheUtil";
    private static LruCacheUtil instance;
    private LruCache<String, Bitmap> cache;

    public static synchronized LruCacheUtil getInstance(Context context) {
        if (instance == null) {
            instance = new LruCacheUtil();
        }
        return instance;
    }

    private LruCacheUtil() {
    }

    /**
     * Creates the cache once; later calls keep the existing one.
     */
    public synchronized void setUpCache() {
        if (cache == null) {
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
            cache = new LruCache<String, Bitmap>(Math.max(1, maxKb / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
    }

    public Bitmap getBitmap(String url) {
        if (url == null) {
            return null;
        }
        setUpCache();
        return cache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        setUpCache();
        cache.put(url, bitmap);
    }
}
