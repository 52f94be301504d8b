package org.belrito.iris.async;

import android.content.Context;
import android.graphics.Bitmap;

import org.belrito.iris.attachments.AttachmentUtils;

/**
 * Cuts an image to the shape of a chat balloon drawable, with the balloon as its border.
 */
public class ImageMasker {

    private final Context context;
    private final int maskId;

    public ImageMasker(Context context, int maskId) {
        this.context = context;
        this.maskId = maskId;
    }

    public Bitmap applyMask(Bitmap source) {
        return AttachmentUtils.applyMaskWithBorder(context, source, maskId);
    }
}
