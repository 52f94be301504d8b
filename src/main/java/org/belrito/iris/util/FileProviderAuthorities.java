package org.belrito.iris.util;

import android.content.Context;

/**
 * The authority of the app's FileProvider (declared in the manifest) and the size of the avatar
 * image it shares.
 */
public class FileProviderAuthorities {
    private static final int AVATAR_SIZE = 256;

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Width and height, in pixels, of the own photo uploaded in the vCard.
     */
    public static int getAvatarSize() {
        return AVATAR_SIZE;
    }
}
