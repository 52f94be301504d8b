package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.CallSettingsData;

import org.belrito.iris.calls.XsiSessionManager;

import java.util.List;

/**
 * The user's licences, read from the services the server assigns to the primary user: the client
 * brand (audio, or audio and video) and the UVS conference audio and video. Without a primary user
 * or without an assigned licence service there is no licence.
 */
public class SettingsUtils {
    static final String BRAND_VIDEO = "broadtouch business communicator mobile - video";
    static final String BRAND_AUDIO = "broadtouch business communicator mobile - audio";
    static final String UVS_AUDIO = "uvs conference - audio";
    static final String UVS_VIDEO = "uvs conference - video";

    private static SettingsUtils instance;

    public static synchronized SettingsUtils getInstance() {
        if (instance == null) {
            instance = new SettingsUtils();
        }
        return instance;
    }

    /**
     * Forgets the instance at sign-out.
     */
    public static synchronized void clearSettings() {
        instance = null;
    }

    /**
     * The assigned client licence, the video brand before the audio one, or null. Phones and
     * tablets are licensed by the same brands.
     */
    public String getLicense(boolean isTablet) {
        if (hasService(BRAND_VIDEO)) {
            return BRAND_VIDEO;
        }
        if (hasService(BRAND_AUDIO)) {
            return BRAND_AUDIO;
        }
        return null;
    }

    public String getLicensedBrand(boolean isTablet) {
        return getLicense(isTablet);
    }

    /**
     * The licensed brand's name, or null; CallingModuleManager derives the audio and video
     * licences from it. The brands carry the mobile name on every device.
     */
    public String getBrandName(boolean isTablet, boolean mobileName) {
        return getLicense(isTablet);
    }

    public boolean hasUvsAudioLicense() {
        return hasService(UVS_AUDIO);
    }

    public boolean hasUvsVideoLicense() {
        return hasService(UVS_VIDEO);
    }

    /**
     * Calls (and voicemail) are offered only with a client licence.
     */
    public boolean isCallServiceEnabled() {
        return getLicense(Utils.getContext().getResources().getBoolean(ca.bell.btcmobile.R.bool.isTablet)) != null;
    }

    /**
     * Chat needs the full app mode and a message gateway in the config.
     */
    public boolean isChatEnabled() {
        return !Utils.isLimitedMode() && Utils.isMessageGatewayValid();
    }

    public boolean isNewConversationAllowed() {
        return isChatEnabled();
    }

    private boolean hasService(String name) {
        CallSettingsData primaryUser = XsiSessionManager.getInstance().getPrimaryUser();
        if (primaryUser == null || primaryUser.getServices() == null) {
            return false;
        }
        List<String> services = primaryUser.getServices();
        for (String service : services) {
            if (name.equalsIgnoreCase(service)) {
                return true;
            }
        }
        return false;
    }
}
