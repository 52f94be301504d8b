/*
 * Draws a circular contact avatar as a ShapeDrawable: the oval is filled with the background
 * color, then, depending on the mode chosen through the Builder, a tinted placeholder image, a
 * circle-cropped photo or centered initials are drawn on top, with either a presence icon or a
 * translucent lower arc. The nested Builder collects sizes, colors, text and presence, and its
 * setType call takes most dimensions from resources. The private constructor copies those values
 * once into fields and prepares the paints. Each draw helper recomputes its rectangle through
 * computeBounds, which falls back to the intrinsic size when no bounds are set and can inset by
 * the stroke width.
 */
package org.belrito.iris.customviews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

public class AvatarDrawable extends ShapeDrawable {

    private final OvalShape shape;
    private final int height;
    private final int width;
    private final float borderWidth;
    private final String initials;
    private final int backgroundColor;
    private final Paint textPaint;
    private final Paint ringPaint;
    private final int fontSize;
    /**
     * Selects what draw() paints over the oval: 1 the placeholder, 2 photo or initials plus the
     * lower arc, 3 photo or initials plus the presence icon; any other value, such as the 0 a
     * Builder keeps when neither setDrawable nor setType is called, leaves just the filled oval.
     */
    private int displayMode;
    private int presenceType;
    private int presenceSize;
    private int strokeWidth;
    /**
     * Only read in mode 1, where drawTintedImage casts it to BitmapDrawable, so a different
     * Drawable type fails at draw time.
     */
    private Drawable placeholderDrawable;
    /**
     * Drawn only when it is a LevelListDrawable whose current child is a BitmapDrawable; draw()
     * skips other drawables.
     */
    private Drawable presenceIcon;
    /**
     * Besides coloring ringPaint, any value other than -1 makes computeBounds(true) shrink the
     * photo and initials by strokeWidth.
     */
    private int presenceColor;
    /**
     * Already cropped to a circle in the constructor, so drawPhoto only scales it; null means
     * initials are drawn instead.
     */
    private Bitmap photo;
    private Paint bitmapPaint, shadowPaint;


    private AvatarDrawable(final Builder builder) {
        super(builder.shape);
        shape = builder.shape;
        height = builder.height;
        width = builder.width;
        borderWidth = builder.borderWidth;
        String buildText = builder.text;
        // A null or empty text becomes "" so drawInitials can call length() and measure it without
        // a null check.
        if (TextUtils.isEmpty(builder.text)) buildText = "";
        // Upper-casing happens only when the Builder's useDefaultShape flag is set; otherwise the
        // text is drawn exactly as given.
        initials = (builder.useDefaultShape ? buildText.toUpperCase() : buildText);
        backgroundColor = builder.backgroundColor;
        fontSize = builder.textSize;
        displayMode = builder.drawableType;
        presenceType = builder.size;
        presenceSize = builder.presenceSize;
        strokeWidth = builder.strokeWidth;
        placeholderDrawable = builder.drawable;
        // Icon and color are derived once here, and no method in this class updates them
        // afterwards, so a presence change needs a new drawable.
        presenceIcon = PresenceManager.getPresenceDrawable(builder.presence, builder.presenceStyle);
        presenceColor = PresenceManager.getPresenceColor(builder.presence);

        textPaint = new Paint();
        textPaint.setColor(builder.textColor);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(builder.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (builder.bitmap != null) {
            photo = Utils.toCircleBitmap(builder.bitmap.getBitmap());
        }

        ringPaint = new Paint();
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(presenceColor);
        ringPaint.setStyle(Paint.Style.STROKE);

        // getPaint() is the ShapeDrawable's own paint, so this is the color super.draw() fills the
        // oval with.
        final Paint paint = getPaint();
        paint.setColor(backgroundColor);
        paint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.BLACK);
        // 40 percent of 255 in integer arithmetic, which is 102.
        shadowPaint.setAlpha(40 * 255 / 100);
        shadowPaint.setStyle(Paint.Style.FILL);
    }

    private Rect computeBounds(final boolean inset) {
        // Works on a copy, so the inset below never changes the drawable's own bounds.
        Rect result = new Rect(getBounds());

        // When bounds are still empty but an intrinsic size was set, that size is used; bounds
        // (0,0,0,0) with width and height 64 give (0,0,64,64). Both default to -1, so only types 3
        // and 4 enable this fallback.
        if (((result.width() == 0) || (result.height() == 0)) && (width > 0 || height > 0)) {
            result = new Rect(result.left, result.top, width, height);
        }

        // Example: (0,0,64,64) with a strokeWidth of 4 becomes (4,4,60,60), leaving a 4-pixel band
        // around the photo or initials.
        if (inset && presenceColor != -1) {
            // Shrink by the stroke width when a presence color is set
            result.inset(strokeWidth, strokeWidth);
        }

        return result;
    }

    @Override
    public void draw(final Canvas canvas) {
        // Fills the oval with backgroundColor first; every mode below paints on top of that fill.
        super.draw(canvas);

        final Rect bounds = computeBounds(false);

        if (displayMode == 1) {
            if (placeholderDrawable != null) {
                drawTintedImage(canvas);
            }
        } else if (displayMode == 3) {
            if (photo != null) {
                drawPhoto(canvas);
            } else {
                drawInitials(canvas);
            }
            // The icon appears only when setType gave a positive presenceSize: types 1 and 3 and
            // the fallback branch do.
            if (presenceSize > 0) {
                if (presenceIcon instanceof LevelListDrawable) {
                    drawPresence(canvas);
                }
            }
        } else if (displayMode == 2) {
            if (photo != null) {
                drawPhoto(canvas);
            } else {
                drawInitials(canvas);
            }
            // Mode 2 comes only from setType(5), which also zeroes strokeWidth, so photo and
            // initials use the full bounds here.
            drawRing(canvas);
        }
    }

    private void drawRing(Canvas canvas) {
        Rect bounds = computeBounds(false);
        int checkpoint = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        Paint whiteCutoutPaint = new Paint();
        whiteCutoutPaint.setAntiAlias(true);
        whiteCutoutPaint.setColor(0x99000000);
        // Android angles run clockwise from the right, so 20 plus a 140 sweep covers the bottom of
        // the oval; with useCenter false and the default fill style the region up to the chord is
        // filled, darkening a band across the lower edge.
        float startAngle = 20;
        float sweepAngle = 140;
        canvas.drawArc(new RectF(0, 0, bounds.width(), bounds.height()), startAngle, sweepAngle, false, whiteCutoutPaint);
        whiteCutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.restoreToCount(checkpoint);
    }

    private void drawInitials(Canvas canvas) {
        final Rect bounds = computeBounds(true);
        int checkpoint = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        final int width = bounds.width();
        final int height = bounds.height();
        int textSize = fontSize;
        if (fontSize < 0) {
            // A negative fontSize means auto size: half the shorter side, e.g. 28 for a 56-pixel
            // circle.
            textSize = (Math.min(width, height) / 2);
        }
        textPaint.setTextSize(textSize);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
        // Centers the glyph box rather than the baseline: with height 56 and text bounds top -20,
        // height 20, y = 28 + 20 - 10 = 38, so the glyphs span 18 to 38 around the middle 28;
        // Align.CENTER handles x.
        canvas.drawText(initials, width / 2, height / 2 - textBounds.top - textBounds.height() / 2, textPaint);
        canvas.restoreToCount(checkpoint);
    }

    private void drawTintedImage(Canvas canvas) {
        final Rect bounds = computeBounds(false);
        final int checkpoint = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        Bitmap presenceIconBitmap = ((BitmapDrawable) placeholderDrawable).getBitmap();
        // A fresh tinted copy is made on every draw, in the secondary content text color.
        Bitmap avatarPresenceIcon = tintBitmap(presenceIconBitmap, ColorUtils.getColor(Utils.getContext(), R.color.SecondaryContentText));
        Rect iconBounds = new Rect(0, 0, avatarPresenceIcon.getWidth(), avatarPresenceIcon.getHeight());
        // Centers without scaling: a 24-pixel icon in 64-pixel bounds is offset (64 - 24) >> 1 =
        // 20; an icon larger than the bounds gets a negative offset and overhangs.
        int xPosition = (bounds.width() - avatarPresenceIcon.getWidth()) >> 1;
        int yPosition = (bounds.height() - avatarPresenceIcon.getHeight()) >> 1;
        Rect iconDrawBounds = new Rect(xPosition, yPosition, (xPosition + avatarPresenceIcon.getWidth()), yPosition + avatarPresenceIcon.getHeight());
        canvas.drawBitmap(avatarPresenceIcon, iconBounds, iconDrawBounds, bitmapPaint);
        canvas.restoreToCount(checkpoint);
    }

    private void drawPresence(final Canvas canvas) {
        final Rect bounds = computeBounds(false);
        final int checkpoint = canvas.save();
        //Construct Rect to draw icon inside its drawable bound.
        Bitmap presenceIconBitmap = ((BitmapDrawable) ((LevelListDrawable) presenceIcon).getCurrent()).getBitmap();
        Rect iconBounds = new Rect(0, 0, presenceIconBitmap.getWidth(), presenceIconBitmap.getHeight());
        // Scaled to the full, uninset bounds, so the icon covers the whole circle, including the
        // band left around photos and initials.
        canvas.drawBitmap(presenceIconBitmap, iconBounds, bounds, bitmapPaint);
        canvas.restoreToCount(checkpoint);
    }

    private Bitmap tintBitmap(Bitmap source, int color) {
        Paint paint = new Paint();
        // SRC_IN keeps each source pixel's alpha and replaces its color, so the icon's shape
        // survives in one flat color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    private void drawPhoto(final Canvas canvas) {
        final Rect bounds = computeBounds(true);
        // Construct Rect to draw icon inside its drawable bound
        Rect iconBounds = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        int save = canvas.save();
        // The canvas is not translated here, so the inset bounds serve as absolute coordinates for
        // the scaled photo.
        canvas.drawBitmap(photo, iconBounds, bounds, bitmapPaint);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        // Both Builder constructors default to -1, which Drawable treats as no intrinsic size,
        // unless setType(3) or setType(4) set the notification icon size.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(final int size) {
        // The argument becomes the initial text size, not the avatar size.
        Builder newAvatarDrawable = new Builder();
        newAvatarDrawable.setTextSize(size);
        return newAvatarDrawable;
    }

    public static Builder newBuilder(BitmapDrawable drawable) {
        // Skips the resource lookups of the default constructor, so text, colors, typeface and
        // text size keep Java defaults until set.
        return new Builder(drawable);
    }

    /**
     * Call order matters: setType and setDrawable both overwrite drawableType, so the one called
     * last decides the drawing mode.
     */
    public static class Builder {
        /**
         * The shape of the backing drawable
         */
        private OvalShape shape;
        /**
         * The width of the drawable
         */
        private int width;
        /**
         * The height of the drawable
         */
        private int height;
        /**
         * What the drawable draws: placeholder image, photo or initials with presence, or with a ring
         */
        private int drawableType;
        /**
         * The border width for the drawable
         */
        public float borderWidth;
        /**
         * the text to display inside the avatar
         */
        private String text;
        /**
         * The size of the avatar drawable
         */
        private int size;
        /**
         * The background color for the avatar (the fill color)
         */
        private int backgroundColor;
        /**
         * The text color for the text in the avatar
         */
        public int textColor;
        /**
         * PresenceBean
         */
        private PresenceBean presence;

        private int presenceSize;

        /**
         * Used both as the ring paint's stroke width and as the inset computeBounds(true) applies
         * around the photo and initials.
         */
        private int strokeWidth;

        private BitmapDrawable bitmap;
        /**
         * Flag for bold text
         */
        private boolean bold;
        /**
         * Flag for upper-casing the text
         */
        private boolean useDefaultShape;

        private Drawable drawable;
        private Typeface typeface;

        private int type;
        private int textSize;

        private int presenceStyle;


        /**
         * Colors and the label text size come from resources through Utils.getContext(), so that
         * context must be available when newBuilder() runs.
         */
        private Builder() {
            text = "";
            backgroundColor = ColorUtils.getColor(Utils.getContext(), R.color.AvatarBackground);
            textColor = ColorUtils.getColor(Utils.getContext(), R.color.AvatarInitialText);
            presence = null;
            width = -1;
            height = -1;
            shape = new OvalShape();
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            bold = false;
            useDefaultShape = false;

            type = 2;
            presenceStyle = 2;
            textSize = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.RestrictiveLabelStyle);
        }

        private Builder(BitmapDrawable drawable) {
            this.bitmap = drawable;
            shape = new OvalShape();
            width = -1;
            height = -1;
        }

        /**
         * Set the placeholder drawable to be drawn in the ImageView
         */
        public Builder setDrawable(final Drawable drawable) {
            this.drawable = drawable;
            // A later setType call switches the mode to 3 or 2, so this must follow setType, as
            // loadResourceAvatar does.
            drawableType = 1;

            return this;
        }

        /**
         * Set the presence shown on the avatar
         */
        public Builder setPresence(final PresenceBean presence) {
            this.presence = presence;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            drawableType = 3;
            // Types 0, 4 and 6 discard any presence passed earlier to setPresence.
            if (type == 0) {
                this.presence = null;
                this.size = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_default_listing);
            } else if (type == 1) {
                presenceSize = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_presence_profile);
                strokeWidth = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_presence_stroke_width_profile);
                presenceStyle = 2;
                textSize = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle);
            } else if (type == 3) {
                // Types 3 and 4 use the notification large icon size as intrinsic width and
                // height, which also enables the computeBounds fallback.
                width = Utils.getContext().getResources().getDimensionPixelSize(androidx.core.R.dimen.notification_large_icon_width);
                height = Utils.getContext().getResources().getDimensionPixelSize(androidx.core.R.dimen.notification_large_icon_height);
                size = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_default_listing);
                presenceSize = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_presence_listing);
            } else if (type == 4) {
                width = Utils.getContext().getResources().getDimensionPixelSize(androidx.core.R.dimen.notification_large_icon_width);
                height = Utils.getContext().getResources().getDimensionPixelSize(androidx.core.R.dimen.notification_large_icon_height);
                presence = null;
            } else if (type == 5) {
                presenceSize = 0;
                strokeWidth = 0;
                presenceStyle = 2;
                textSize = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle);
                // Type 5 is the only type that selects mode 2; it also removes the stroke inset
                // and the presence icon.
                drawableType = 2;
            }else if (type==6) {
                presence = null;
            } else {
                // Any other type value, including 2, gets the listing presence size and stroke
                // width.
                presenceSize = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_presence_listing);
                strokeWidth = Utils.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_presence_stroke_width_listing);
                presenceStyle = 2;
            }
            return this;
        }

        /**
         * Set the text size to be drawn in the middle of the avatar
         *
         * @return Builder
         */
        public Builder setTextSize(final int textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * Build the drawable with a text value
         *
         * @return AvatarDrawable
         */
        public AvatarDrawable buildWithText(final String text, final int textColor) {
            // Resets the shape to a new oval; buildText then stores the second argument as the
            // background fill color.
            setOvalShape();
            return buildText(text, textColor);
        }

        /**
         * Set the shape of the drawable to an oval
         */
        public Builder setOvalShape() {
            shape = new OvalShape();
            return this;
        }

        /**
         * Create the {@link AvatarDrawable} with a text value
         *
         * @return AvatarDrawable
         */
        public AvatarDrawable buildText(final String text, final int color) {
            // The color argument becomes the background; the Builder's text color stays as it was
            // set before.
            backgroundColor = color;
            this.text = text;
            return new AvatarDrawable(this);
        }

        /**
         * Build the AvatarDrawable
         *
         * @return AvatarDrawable
         */
        public AvatarDrawable build() {
            return new AvatarDrawable(this);
        }
    }
}
