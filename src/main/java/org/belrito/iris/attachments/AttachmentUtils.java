/*
 * Static bitmap helpers for image attachments. decodeSampledBitmap reads an image's bounds first
 * and then decodes it downsampled by the power of two from calculateInSampleSize. scaleBitmap
 * resizes to a target width, centre-crops any excess and retries at smaller sizes after
 * out-of-memory errors. saveAttachmentImage uses it at 1920 and writes a JPEG to an attachments
 * folder under the log directory, returning a file URI. applyMaskWithBorder clips an image to a
 * drawable mask and frames it on a larger copy of the same drawable.
 */
package org.belrito.iris.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.belrito.iris.util.Utils;
import com.belrito.android.util.AppLog;

public class AttachmentUtils {

	/**
	 * Doubles the factor while both halved sides stay at or above the request. Example: 4000x3000
	 * with 1000x1000 gives half 2000x1500; factor 2 passes, then 1000 vs 750 fails, so the result
	 * is 2, decoding 2000x1500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap applyMaskWithBorder(Context context, Bitmap src, int mask){
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		// The frame is 10 px on each side, so the output is 20 px wider and taller than the
		// source.
		int borderSize = 10;

		int destWidth = src.getWidth() + (borderSize*2);
		int destHeight = src.getHeight() + (borderSize*2);

		// The drawable is fetched twice so the foreground and background can hold different
		// bounds.
		Drawable drawableBackground = AttachmentUtils.getMaskDrawable(context,mask);
		Drawable drawableForeground = AttachmentUtils.getMaskDrawable(context,mask);

		Bitmap fg   = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// SRC_IN keeps source pixels only where the mask drawn beneath is opaque, taking the shape
		// from the mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Canvas c    = new Canvas(fg);
		drawableForeground.setBounds(0, 0, srcWidth, srcHeight);
		drawableForeground.draw(c);
		c.drawBitmap(src,0,0,paint);


		Bitmap dest = Bitmap.createBitmap(destWidth,destHeight, Bitmap.Config.ARGB_8888);
		paint = new Paint();
		c = new Canvas(dest);

		drawableBackground.setBounds(0, 0, destWidth, destHeight);
		drawableBackground.draw(c);
		// The masked image sits at offset 10,10 over the mask stretched to the full output,
		// leaving the mask visible as a border.
		c.drawBitmap(fg,borderSize,borderSize,paint);

		return dest;
	}

	public static Drawable getMaskDrawable(Context context, int mask){

		Drawable drawableForeground;

		// Context.getDrawable exists only from Lollipop; earlier releases use the Resources
		// variant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			drawableForeground = context.getDrawable(mask);
		}else{
			drawableForeground = context.getResources().getDrawable(mask);
		}

		if (drawableForeground == null) {
			throw new IllegalArgumentException("maskId is invalid");
		}

		return drawableForeground;
	}

	/**
	 * Width is set to wantedWidth and height follows the aspect ratio; a square image uses
	 * wantedHeight. For example, 4000x3000 at 1920 gives 1920x1440. The input bitmap is recycled
	 * once scaling succeeds, unless scaling returns the same instance.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight,int wantedMaxSize) {

		float originalHeight = bitmap.getHeight();
		float originalWidth = bitmap.getWidth();
		Bitmap output = null;

		float factor = originalWidth / originalHeight;
		float newHeight = 0;
		float newWidth = 0;



		// Both branches set the width and derive the height. Example: portrait 3000x4000 at 1920
		// gives factor 0.75 and height 2560.
		if(factor > 1){
			newWidth = wantedWidth;
			newHeight = newWidth / factor;
		}
		else if(factor < 1){
			newWidth = wantedWidth;
			newHeight = newWidth / factor;
		}else{
			newWidth = wantedHeight;
			newHeight = newWidth;
		}

		// A negative wantedMaxSize, as saveAttachmentImage passes, never triggers this
		// minimum-height step.
		if(newHeight < wantedMaxSize){
			newHeight = wantedMaxSize;

			if(factor<0){
				newWidth = newHeight / factor;
			}else{
				newWidth = newHeight * factor;
			}
		}

		while (true) {
			try {
				output = Bitmap.createScaledBitmap(bitmap, (int) newWidth,
						(int) newHeight, false);
				if (output != bitmap) {
					bitmap.recycle();
				}
				break;
			} catch (OutOfMemoryError error) {
				// Retry with a smaller size until the allocation succeeds
				newWidth = (int) (newWidth * 0.8);
				newHeight = (int) (newHeight * 0.8);
				if (newWidth == 0 || newHeight == 0)
					break;
			}
		}
		float xoffset = 0;
		float yoffset = 0;

		float newHeight2 = newHeight;
		float newWidth2 = newWidth;

		// Centre crop: 1920x2560 against 1920x1920 gives yoffset (2560 − 1920) / 2 = 320, and the
		// result is the middle 1920x1920.
		if(newWidth > wantedWidth){
			newWidth2 = wantedWidth;
			xoffset = (newWidth - newWidth2) / 2;
		}

		if(newHeight > wantedHeight){
			newHeight2 = wantedHeight;
			yoffset = (newHeight - newHeight2) / 2;
		}


		if(xoffset != 0 || yoffset != 0)
		{
			Bitmap croppedBmp = Bitmap.createBitmap(output, (int)xoffset, (int)yoffset, (int)newWidth2, (int)newHeight2, null, false);
			output.recycle();
			return croppedBmp;
		}

		return output;
	}

	/**
	 * Any failure, including an unreadable URI, is logged and returns null.
	 */
	public static Bitmap decodeSampledBitmap(Context context, Uri imageUri, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			ParcelFileDescriptor parcelFileDescriptor =
					context.getContentResolver().openFileDescriptor(imageUri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels, which
			// is what calculateInSampleSize reads.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
			parcelFileDescriptor.close();
			return image;
		}
		catch (Exception ex){
			AppLog.logException("AttachmentUtils", ex.getMessage(), ex);
			return null;
		}
	}

	public static Uri saveAttachmentImage(Bitmap imageBitmap, String fileName) {

		// Landscape images become 1920 wide with height from the ratio; portrait and square images
		// end up cropped to 1920x1920.
		Bitmap bitmap = scaleBitmap(imageBitmap, 1920, 1920,-1);

		Uri uri = null;
		if (bitmap != null) {
			String dirPath = Utils.getLogDirectory() + File.separator + "attachments";
			File   file = new File(dirPath, fileName);
			try {
				OutputStream stream = new FileOutputStream(file);
				// Writes at JPEG quality 100 and then recycles the scaled bitmap. The caller's
				// bitmap was already recycled inside scaleBitmap unless scaling returned the same
				// instance.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.flush();
				stream.close();
				uri = Uri.fromFile(file);
				bitmap.recycle();
			} catch (Exception ex) {
				AppLog.logException("AttachmentUtils", ex.getMessage(), ex);
			}
		} else {
			AppLog.logDebug("AttachmentUtils", "Resize Bitmap is null, Cannot resize image");
		}
		return uri;
	}

}
