package com.belrito.android.xsilibrary.core;

/**
 * The media of one voice message: its bytes and media type (for example "WAV").
 */
public class VoicemailContent {
    private final byte[] data;
    private final String mediaType;

    public VoicemailContent(byte[] data, String mediaType) {
        this.data = data;
        this.mediaType = mediaType;
    }

    public Object getData() {
        return data;
    }

    public String getMediaType() {
        return mediaType;
    }
}
