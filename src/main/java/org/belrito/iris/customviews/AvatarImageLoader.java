/*
 * Builds AvatarDrawables for ImageViews from a URI, a display text and a drawable type. The load
 * methods derive a display name from a contact, record or names and hand off to loadAvatarAsync,
 * which builds the drawable on an I/O thread and sets it on the main thread; applyAvatarImage does
 * the same work synchronously. Both paths use the cached bitmap for the URI when there is one and
 * otherwise fall back to initials, attaching cached presence either way. A static weak map of
 * per-view tokens lets only the latest async request for a view take effect.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.model.ChatContact;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import org.belrito.iris.async.BitmapCache;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.Map;
import java.util.WeakHashMap;

public class AvatarImageLoader {
    private final Context context;
    /**
     * Maps each view to the token of its latest async request; weak keys let entries go once a
     * view is no longer referenced elsewhere. Being static, the map is shared by every loader
     * instance.
     */
    private static final Map<ImageView, Object> LATEST_LOADS = new WeakHashMap<>();

    public AvatarImageLoader(Context context) {
        this.context = context;
    }

    public Drawable loadForContact(ChatContact contact, ImageView imageView, int drawableType) {
        String displayName = Utils.getContactDisplayName(contact);
        String uri = contact.getContactUri();
        return loadAvatarAsync(uri, imageView, displayName, drawableType);
    }

    /**
     * The contact's photo from the phone's address book, initials while it is missing.
     */
    public Drawable loadPhoto(ChatContact contact, ImageView imageView, int drawableType) {
        return loadAvatarAsync(contact.getPhotoUri(), imageView, Utils.getContactDisplayName(contact), drawableType);
    }

    public Drawable loadForContactLine(ChatContact contact, ImageView imageView, int drawableType) {
        String displayName = Utils.getContactDisplayName(contact);
        String uri = contact.getLineUri();
        return loadAvatarAsync(uri, imageView, displayName, drawableType);
    }

    public Drawable loadForNumber(String uri, ImageView imageView, ChatContact contact, int drawableType) {
        String displayName = Utils.getContactDisplayName(contact);
        return loadAvatarAsync(uri, imageView, displayName, drawableType);
    }

    /**
     * Runs synchronously; setDrawable after setType keeps mode 1, so the resource is drawn as a
     * centered tinted placeholder. It must resolve to a BitmapDrawable, since drawTintedImage
     * casts it.
     */
    public Drawable loadResourceAvatar(ImageView imageView, int resource, int drawableType) {
        Drawable drawable = ContextCompat.getDrawable(context, resource);
        AvatarDrawable avatarDrawable = AvatarDrawable.newBuilder()
                .setType(drawableType)
                .setDrawable(drawable)
                .build();
        if (imageView != null) imageView.setImageDrawable(avatarDrawable);
        return avatarDrawable;
    }

    /**
     * Same choice as renderAvatar, but made on the calling thread and applied directly; it does
     * not touch LATEST_LOADS, so a pending async load for the same view can still replace this
     * result. It always returns null.
     */
    private Drawable applyAvatar(String uri, ImageView imageView, String displayName, int drawableType) {
        if (imageView != null) {
            PresenceBean presence = PresenceManager.getInstance().getCachedPresence(uri);
            BitmapDrawable drawable = null;
            if (!TextUtils.isEmpty(uri)) {
                drawable = BitmapCache.getInstance(context.getApplicationContext()).getDrawable(uri);
            }
            AvatarDrawable avatarDrawable;
            // A cache entry without a bitmap counts as a miss and leads to the initials path.
            if (drawable != null && drawable.getBitmap() != null) {
                avatarDrawable = AvatarDrawable.newBuilder(drawable)
                        .setPresence(presence)
                        .setType(drawableType)
                        .build();
            } else {
                avatarDrawable = AvatarDrawable.newBuilder(context.getResources().getDimensionPixelSize(R.dimen.RestrictiveLabelStyle))
                        .setPresence(presence)
                        .setType(drawableType)
                        .buildWithText(displayName, ColorUtils.getColor(Utils.getContext(), R.color.AvatarBackground));
            }
            imageView.setImageDrawable(avatarDrawable);
        }
        return null;
    }

    private Drawable loadAvatarAsync(String uri, ImageView imageView, String displayName, int drawableType) {
        if (imageView != null) {
            // Recording a new token replaces the one from any earlier request for this view, so
            // when loads race for a recycled view only the later one is applied.
            Object token = new Object();
            LATEST_LOADS.put(imageView, token);
            Observable.create(emitter -> renderAvatar(
                    uri, drawableType, displayName, emitter)
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(drawable -> {
                        // Identity comparison with the stored token drops results from superseded
                        // requests.
                        if (LATEST_LOADS.get(imageView) == token) setDrawable(imageView, (Drawable) drawable);
                    });
        }
        // The drawable arrives later through the subscription, so callers always get null.
        return null;
    }

    /**
     * Runs on the io scheduler, so the cache and presence lookups happen off the main thread; it
     * emits exactly one drawable, then completes.
     */
    private void renderAvatar(String uri, int drawableType, String displayName, ObservableEmitter emitter) throws Exception {
        PresenceBean presence = PresenceManager.getInstance().getCachedPresence(uri);
        BitmapDrawable drawable = null;
        if (!TextUtils.isEmpty(uri)) {
            drawable = BitmapCache.getInstance(context.getApplicationContext()).getDrawable(uri);
        }
        AvatarDrawable avatarDrawable;
        if (drawable != null && drawable.getBitmap() != null) {
            avatarDrawable = AvatarDrawable.newBuilder(drawable)
                    .setPresence(presence)
                    .setType(drawableType)
                    .build();
        } else {
            // Initials fallback: the label dimension sets the text size and the avatar background
            // color is passed as the fill.
            avatarDrawable = AvatarDrawable.newBuilder(context.getResources().getDimensionPixelSize(R.dimen.RestrictiveLabelStyle))
                    .setPresence(presence)
                    .setType(drawableType)
                    .buildWithText(displayName, ColorUtils.getColor(Utils.getContext(), R.color.AvatarBackground));
        }
        emitter.onNext(avatarDrawable);
        emitter.onComplete();
    }

    private static void setDrawable(ImageView imageView, Drawable drawable) throws Exception {
        if (imageView != null) imageView.setImageDrawable(drawable);
    }

    public Drawable loadForRecord(String uri, ImageView imageView, ContactRecord contactRecord, int drawableType) {
        String displayName = Utils.getStoredContactName(contactRecord);
        return loadAvatarAsync(uri, imageView, displayName, drawableType);
    }

    public Drawable loadForNames(String uri, ImageView imageView, String firstName, String lastName, int drawableType) {
        // The text drawn here is whatever getInitialsForNames returns, not a full display name.
        String displayName = Utils.getInitialsForNames(firstName, lastName);
        return loadAvatarAsync(uri, imageView, displayName, drawableType);
    }

    public Drawable loadForText(String uri, ImageView imageView, String textUpperCase, int drawableType) {
        return loadAvatarAsync(uri, imageView, textUpperCase, drawableType);
    }

    public Drawable applyAvatarImage(String uri, ImageView imageView, String textUpperCase, int drawableType) {
        return applyAvatar(uri, imageView, textUpperCase, drawableType);
    }
}
