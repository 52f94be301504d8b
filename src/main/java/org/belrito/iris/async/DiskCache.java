/*
 * Memory and disk are independent: nothing copies an image from one level to the other, so a
 * caller stores and reads each level itself under the same key string. The disk level uses the key
 * in URL-encoded form as the file name, and clear empties both levels.
 */
package org.belrito.iris.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A two-level image cache: finished drawables in memory (a share of the heap), decoded bitmaps as
 * PNG files in a named folder of the app's cache directory.
 */
public class DiskCache {

    private final LruCache<String, BitmapDrawable> memory;
    private final File directory;

    public DiskCache(DiskCacheBuilder builder) {
        // Heap limit in kilobytes times the fraction; for example, a 262144 KB heap at 0.1 gives
        // 26214 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * builder.memoryFraction);
        // A fraction of zero or less would give capacity 0, which LruCache rejects, so at least 1
        // is kept.
        memory = new LruCache<String, BitmapDrawable>(Math.max(maxKb, 1)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in kilobytes to match the capacity; a tiny bitmap still costs 1.
                return Math.max(value.getBitmap().getByteCount() / 1024, 1);
            }
        };
        directory = new File(builder.context.getCacheDir(), builder.name);
    }

    public BitmapDrawable getFromMemory(String key) {
        return memory.get(key);
    }

    public void putInMemory(String key, BitmapDrawable drawable) {
        memory.put(key, drawable);
    }

    public Bitmap getFromDisk(String key) {
        File file = fileOf(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void putOnDisk(String key, Bitmap bitmap) {
        // The folder may not exist yet, or may have been removed with the cache.
        directory.mkdirs();
        try (OutputStream out = new FileOutputStream(fileOf(key))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Removes a partly written file so getFromDisk won't decode it.
            fileOf(key).delete();
        }
    }

    /**
     * Empties both levels.
     */
    public void clear() {
        memory.evictAll();
        // listFiles gives null when the folder does not exist.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private File fileOf(String key) {
        try {
            // Encoding makes any key one flat file name, for example "a/b c" becomes "a%2Fb+c".
            return new File(directory, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DiskCacheBuilder {
        private final Context context;
        private final String name;
        private float memoryFraction = 0.1f;

        public DiskCacheBuilder(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        /**
         * The share of the heap the memory level may fill, for example 0.2f.
         */
        public DiskCacheBuilder setMemoryFraction(float memoryFraction) {
            this.memoryFraction = memoryFraction;
            return this;
        }
    }
}
