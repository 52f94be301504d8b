package org.belrito.iris.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the image that the crop screen wrote to its output URI.
 */
public class CropResultParser {

    /**
     * @throws IOException when the URI cannot be opened or holds no image
     */
    public static Bitmap decodeBitmap(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No crop result");
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
