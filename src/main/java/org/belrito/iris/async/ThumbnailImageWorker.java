/*
 * Sizes an ImageView for a thumbnail from its aspect ratio, decodes Base64 image data into a
 * scaled bitmap, and masks that bitmap with the shape chosen by maskId. The bounds, mask id, and
 * the optional ratio and color all come from the extras passed to each call. Because of this,
 * maxWidth, maxHeight, minHeight and maskId must be present, or unboxing them throws.
 */
package org.belrito.iris.async;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrito.android.util.AppLog;

import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentUtils;

public class ThumbnailImageWorker extends ImageWorker2 {

	private boolean fitBounds;

	public ThumbnailImageWorker(Context context, DiskCache diskCache) {
		super(context, diskCache);
		// Keeps the width at maxWidth in applyLayout and lets only the height follow the ratio.
		this.fitBounds = true;
	}

	@Override
	public boolean loadImageWithRatio(Object data, String key, ImageView imageView, ContentValues extras) {
		Float imageRatio = extras.getAsFloat("imageRatio");
		float ratio = 0F;
		// A stored ratio skips reading the image; otherwise the ratio comes from the decoded
		// bounds, so 400x200 gives 2.0. If the bounds can't be read, the view is left unchanged
		// and false is returned.
		if (imageRatio == null || imageRatio == 0) {
			Rect bounds = AttachmentDownloadManager.getInstance().decodeImageBounds(data);
			if (bounds != null) {
				ratio = (float) bounds.width() / (float) bounds.height();
				return applyLayout(imageView, ratio, extras);
			}
		} else {
			return applyLayout(imageView, imageRatio, extras);
		}
		return false;
	}

	// Sizes the view from the ratio within the given bounds and sets the mask as its background
	private boolean applyLayout(ImageView imageView, float ratio, ContentValues extras) {
		int maxWidth = extras.getAsInteger("maxWidth");
		int maxHeight = extras.getAsInteger("maxHeight");
		int minHeight = extras.getAsInteger("minHeight");
		int maskId = extras.getAsInteger("maskId");

		int width = maxWidth;
		int height = maxHeight;

		if (!fitBounds) {
			if (ratio != 0) {
				height = (int) (width / ratio);
			}
			if (height > maxHeight) {
				height = maxHeight;
				width = (int) (width * ratio);
			}
		}

		// Height follows the ratio and is clamped to the range minHeight..maxHeight. With maxWidth
		// 300 and ratio 2.0 the height is 150, raised to 200 if minHeight is 200. A zero ratio
		// leaves the height at maxHeight.
		if (fitBounds && ratio != 0) {
			height = (int) (width / ratio);
			if (height < minHeight) {
				height = minHeight;
			} else if (height > maxHeight) {
				height = maxHeight;
			}
		}

		imageView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		
		Drawable mask = AttachmentUtils.getMaskDrawable(getContext(), maskId);
		// The color is optional; if the mask is not a GradientDrawable, the cast fails, the
		// failure is logged, and the mask is used uncolored.
		try {
			Integer bgColor = extras.getAsInteger("bgColor");
			if(bgColor != null) {
				GradientDrawable ldr = (GradientDrawable)mask;
				ldr.setColor(bgColor);
			}
		} catch(Exception e) {
			AppLog.logException("ThumbnailImageWorker", e.getMessage(), e);
		}
				
		imageView.setBackground(mask);

		return true;
	}

	@Override
	protected Bitmap decodeBitmap(Object data, ContentValues extras) {
		// Any failure, including data that is not a Base64 string, is logged and yields null.
		try {
			byte[] buffer = Base64.decode((String) data, Base64.DEFAULT);
			if (buffer != null) {
				int maxWidth = extras.getAsInteger("maxWidth");
				int maxHeight = extras.getAsInteger("maxHeight");
				int minHeight = extras.getAsInteger("minHeight");

				Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, null);
				Bitmap scaledBitmap = AttachmentUtils.scaleBitmap(bitmap, maxWidth, maxHeight, minHeight);
				bitmap.recycle();

				return scaledBitmap;
			}
		} catch (Exception e) {
			AppLog.logException("ThumbnailImageWorker", e.getMessage(), e);
		}

		return null;
	}

	@Override
	public Bitmap applyMask(Context context, ImageView view, BitmapDrawable value, ContentValues extras) {
		int maskId = extras.getAsInteger("maskId");
		ImageMasker masker = new ImageMasker(context, maskId);
		return masker.applyMask(value.getBitmap());
	}

}
