package org.belrito.iris.async;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads attachment images into chat rows. A subclass says how the row is sized
 * (loadImageWithRatio), how its data becomes a bitmap (decodeBitmap) and how the bitmap is cut to
 * the balloon (applyMask); this class caches, decodes off the main thread and drops results for
 * rows that were recycled to another image meanwhile. The ContentValues carry maxWidth,
 * maxHeight, minHeight, maskId, imageRatio and bgColor.
 */
public abstract class ImageWorker2 {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private final Context context;
    private final DiskCache diskCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, String> requested = new WeakHashMap<>();
    private boolean boundsEnabled = true;

    public ImageWorker2(Context context, DiskCache diskCache) {
        this.context = context;
        this.diskCache = diskCache;
    }

    public Context getContext() {
        return context;
    }

    /**
     * With bounds enabled a laid-out view also limits the decoded size; without, only the values
     * passed to loadImage do.
     */
    public void setBoundsEnabled(boolean boundsEnabled) {
        this.boundsEnabled = boundsEnabled;
    }

    public abstract boolean loadImageWithRatio(Object data, String key, ImageView imageView, ContentValues values);

    protected abstract Bitmap decodeBitmap(Object data, ContentValues values);

    public abstract Bitmap applyMask(Context context, ImageView view, BitmapDrawable drawable, ContentValues values);

    /**
     * Sizes the view for the image, then shows the image from memory, or decodes it (disk cache
     * first) on a worker thread and shows it masked on the main thread.
     */
    public void loadImage(final Object data, final String key, final ImageView imageView, final ContentValues values) {
        if (imageView == null) {
            return;
        }
        loadImageWithRatio(data, key, imageView, values);
        synchronized (requested) {
            requested.put(imageView, key);
        }
        BitmapDrawable cached = key == null ? null : diskCache.getFromMemory(key);
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        imageView.setImageDrawable(null);
        if (boundsEnabled) {
            limitTo(values, "maxWidth", imageView.getWidth());
            limitTo(values, "maxHeight", imageView.getHeight());
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = key == null ? null : diskCache.getFromDisk(key);
                if (bitmap == null) {
                    bitmap = decodeBitmap(data, values);
                    if (bitmap != null && key != null) {
                        diskCache.putOnDisk(key, bitmap);
                    }
                }
                final Bitmap decoded = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(key, imageView, decoded, values);
                    }
                });
            }
        });
    }

    private void show(String key, ImageView imageView, Bitmap bitmap, ContentValues values) {
        synchronized (requested) {
            if (bitmap == null || !TextUtils.equals(key, requested.get(imageView))) {
                return;
            }
            requested.remove(imageView);
        }
        Bitmap masked = applyMask(context, imageView, new BitmapDrawable(context.getResources(), bitmap), values);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), masked != null ? masked : bitmap);
        if (key != null) {
            diskCache.putInMemory(key, drawable);
        }
        imageView.setImageDrawable(drawable);
    }

    private static void limitTo(ContentValues values, String name, int size) {
        Integer value = values.getAsInteger(name);
        if (size > 0 && value != null && size < value) {
            values.put(name, size);
        }
    }
}
