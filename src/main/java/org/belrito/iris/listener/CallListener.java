package org.belrito.iris.listener;

import org.belrito.iris.adapter.VoicemailAdapter;

/**
 * The listener for media player events.
 */
public interface CallListener {

    /**
     * Unlike the other callbacks here, this one carries no view holder, so it is not tied to one
     * message.
     */
    void onMediaReset();

    /**
     * @param holder The view holder for the message.
     */
    void onMediaReady(VoicemailAdapter.VoicemailViewHolder holder);

    /**
     * @param holder The view holder for the message.
     * @param url The recording's url when another app may play it, otherwise null.
     */
    void onMediaError(VoicemailAdapter.VoicemailViewHolder holder, String url);

    /**
     * @param holder The view holder for the message.
     */
    void onMediaComplete(VoicemailAdapter.VoicemailViewHolder holder);

    /**
     * @param holder The view holder for the message.
     */
    void onMediaPaused(VoicemailAdapter.VoicemailViewHolder holder);
}
