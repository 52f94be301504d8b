package org.belrito.iris.async;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import com.belrito.android.util.AppLog;

import org.belrito.iris.attachments.AttachmentUtils;

/**
 * Image worker that sizes the image view to the image's aspect ratio within maximum bounds and applies a mask drawable.
 */
public class ImageWorker extends ImageWorker2 {
	
	private boolean boundsEnabled = true;
	

    public ImageWorker(Context context, DiskCache diskCache) {
        super(context, diskCache);
    }
    
    /**
     * Handles setting the images with proper aspect ratio. 
     */
    @Override
    public boolean loadImageWithRatio(Object data, String key, ImageView imageView, ContentValues cValues) {
    	// A nonzero imageRatio from cValues takes precedence. Otherwise the ratio is read from the
    	// image header.
    	Float imageRatio = cValues.getAsFloat("imageRatio");
    	// if image ratio is set use it to scale the bounds and apply mask
    	if (imageRatio != null && imageRatio != 0)
    		return applyMaskAndSize(imageView, imageRatio, cValues);
    	
    	// if not set get it from the image
		Rect bounds = getImageBounds(data);
		if (bounds != null) {
    		// The ratio is width over height, for example 400x300 gives about 1.33.
    		imageRatio= (float) bounds.width() / (float) bounds.height();
    		return applyMaskAndSize(imageView, imageRatio, cValues);
		}
    	return false;
    }

    /**
     * Parses the image and obtains the image bounds.
     */
	private Rect getImageBounds(Object data) {
		InputStream is = null;
		BitmapFactory.Options options = null;
		
		String encodedData = (data instanceof String) ? (String) data : null;
		if (!TextUtils.isEmpty(encodedData)) {
			// Strings starting with "content:" are opened through the ContentResolver. Any other
			// string is treated as a file path.
			if (encodedData.startsWith("content:")) {
				try {
					is = getContext().getContentResolver().openInputStream(Uri.parse(encodedData));
					// get the image size needed for calculating the scale
					options = new BitmapFactory.Options();
					// Only the header is read, so no pixel memory is allocated.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
				} catch (IOException e) {
				    AppLog.logException("CustomImageWorker", e.getMessage(),e);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						    AppLog.logException("CustomImageWorker", e.getMessage(),e);
						}
					}
				}
			} else {
				// Get the image size needed for calculating the scale
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(encodedData, options);
			}
			// options stays null only when opening the content stream failed, and then null is
			// returned.
			if (options != null) {
				return (new Rect(0, 0, options.outWidth, options.outHeight));
			}
		}
		return null;
	}
	
	/**
	 * Sizes the view to the image ratio within the maximum bounds and sets the mask drawable as its background.
	 * @return boolean for result
	 */
    private boolean applyMaskAndSize(ImageView imageView, float imageRatio, ContentValues cValues) {
    	
    	// maxWidth, maxHeight and maskId must be present: getAsInteger returns null for a missing
    	// key, and unboxing that throws.
    	int maxWidth = cValues.getAsInteger("maxWidth");
    	int maxHeight = cValues.getAsInteger("maxHeight");
    	int maskId = cValues.getAsInteger("maskId");

		// Width is fitted first. For example, maxWidth 300 with ratio 1.5 gives height 200, which
		// is kept if maxHeight is at least 200.
		int height = imageRatio != 0 ? (int)(maxWidth/imageRatio) : maxHeight;
		int width = maxWidth;

		// Decide how to adjust for background, if height bigger than max height then set height to max height and adjust width
		// if height smaller than max height then set width to max width and adjust height
		if (height > maxHeight) {
			width = (int) (maxWidth * imageRatio);
			height = maxHeight;
		}

		// Set the view image bounds
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		imageView.setLayoutParams(layoutParams);
		
    	// Obtain the mask
		Drawable drawable = AttachmentUtils.getMaskDrawable(getContext(), maskId);
    	try {
    		// bgColor is optional. A mask that is not a GradientDrawable fails the cast, which is
    		// logged, and the mask is set without the colour.
    		Integer bgColor = cValues.getAsInteger("bgColor");
    		if (bgColor != null)
    			((GradientDrawable) drawable).setColor(bgColor);
		} catch (Exception e) {
		    AppLog.logException("CustomImageWorker", e.getMessage(), e);
		}
		imageView.setBackground(drawable);
		return true;
	}
 
    /** {@inheritDoc} */
    @Override
    protected Bitmap decodeBitmap(Object data, ContentValues cValues) {
		InputStream is = null;
		Bitmap bmp = null;
		BitmapFactory.Options options = null;
		
		String encodedData = (data instanceof String) ? (String) data : null;
		// Data that is not a String, or is empty, produces no bitmap.
		if (TextUtils.isEmpty(encodedData)) {
			return null;
		}
		
		// target bounds of the decoded bitmap
		int maxWidth = cValues.getAsInteger("maxWidth");
		int maxHeight = cValues.getAsInteger("maxHeight");
		int minHeight = cValues.getAsInteger("minHeight");
		// A sample size of 1 decodes at full size.
		int ratio = 1; // sample size used if the bounds can't be read

		// First decode with inJustDecodeBounds = true. This is to check dimensions then calculate the ratio
		if (encodedData.startsWith("content:")) {
			ContentResolver cResolver = getContext().getContentResolver();
			try {
				is = cResolver.openInputStream(Uri.parse(encodedData));
				if (is != null) {
					// get the image dimension needed for calculating the scale
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
					// The sample size is taken from the header so the full decode allocates less
					// memory.
					ratio = AttachmentUtils.calculateInSampleSize(options, maxWidth, maxHeight);
				}
			} catch (IOException e) {
                AppLog.logException("CustomImageWorker", e.getMessage(),e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
	                    AppLog.logException("CustomImageWorker", e.getMessage(),e);
					}
				}
			}

			// The bounds pass has consumed the first stream, so it is reopened for the pixel
			// decode.
			try {
				is = cResolver.openInputStream(Uri.parse(encodedData));
				if (is != null) {
					options.inSampleSize = ratio;
		            options.inJustDecodeBounds = false;// Decode bitmap with inSampleSize set
		            bmp = BitmapFactory.decodeStream(is, null, options);
				}
			} catch (IOException e) {
                AppLog.logException("CustomImageWorker", e.getMessage(),e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
	                    AppLog.logException("CustomImageWorker", e.getMessage(),e);
					}
				}
			}
		} else {
			// Get the image size needed for calculating the scale
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(encodedData, options);
			ratio = AttachmentUtils.calculateInSampleSize(options, maxWidth, maxHeight);
			options.inSampleSize = ratio;
			 
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
	        bmp = BitmapFactory.decodeFile(encodedData, options);
		}

		// scale the bitmap to fit bounds
		if (bmp != null)
			bmp = AttachmentUtils.scaleBitmap(bmp, maxWidth, maxHeight, minHeight);
		return bmp;
    }
    
	/** {@inheritDoc} */
	@Override
	public Bitmap applyMask(Context context, ImageView view, BitmapDrawable drawable, ContentValues cValues) {
		// create a mask with the same width as the image and apply mask to image
    	int maskId = cValues.getAsInteger("maskId");
		// The view's existing layout params are resized in place to the bitmap's dimensions, so
		// the view must already have params.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = drawable.getBitmap().getWidth();
		lp.height = drawable.getBitmap().getHeight();
		return (new ImageMasker(context, maskId)).applyMask(drawable.getBitmap());
	}
}
