package org.belrito.iris.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.util.PreferenceUtil;

/**
 * Contact and profile pictures in memory, keyed by jid. A miss reads the picture file that the
 * vCard sync writes, <jid>.png in the VCARD_LOC folder (or the file a picture was stored from);
 * a content: key is a photo of the phone's address book.
 */
public class BitmapCache {

    private static BitmapCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> memory;
    private final Map<String, String> paths = new HashMap<>();

    private BitmapCache(Context context) {
        this.context = context.getApplicationContext();
        memory = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return Math.max(value.getBitmap().getByteCount() / 1024, 1);
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapCache(context);
        }
        return instance;
    }

    /**
     * @return the picture, or null when there is none
     */
    public synchronized BitmapDrawable getDrawable(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        BitmapDrawable drawable = memory.get(key);
        if (drawable == null) {
            File file = fileOf(key);
            Bitmap bitmap = key.startsWith("content:") ? decodeContent(key)
                    : file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
                memory.put(key, drawable);
            }
        }
        return drawable;
    }

    /**
     * Keeps a picture just written to the file at path (of the given format and size in bytes).
     */
    public synchronized void putAvatar(String key, BitmapDrawable drawable, String path, String format, long size) {
        if (TextUtils.isEmpty(key) || drawable == null || drawable.getBitmap() == null) {
            return;
        }
        memory.put(key, drawable);
        paths.put(key, path);
    }

    /**
     * Forgets the picture; with deleteFile also its file.
     */
    public synchronized void removeAvatar(String key, boolean deleteFile) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        File file = fileOf(key);
        memory.remove(key);
        paths.remove(key);
        if (deleteFile && file != null) {
            file.delete();
        }
    }

    public synchronized void clear() {
        memory.evictAll();
        paths.clear();
    }

    /**
     * A photo of the phone's address book.
     */
    private Bitmap decodeContent(String uri) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private File fileOf(String key) {
        String path = paths.get(key);
        if (path != null) {
            return new File(path);
        }
        String dir = PreferenceUtil.getString("VCARD_LOC", null);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, key + ".png");
        return file.exists() ? file : new File(dir, key.toLowerCase() + ".png");
    }
}
