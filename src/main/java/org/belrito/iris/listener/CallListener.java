package org.belrito.iris.listener;

import org.belrito.iris.adapter.VoicemailAdapter;

/**
 * The listener for call events.
 */
public interface CallListener {

    /**
     * Unlike the other callbacks here, this one carries no view holder, so it is not tied to one
     * call.
     */
    void onUpdate();

    /**
     * @param holder The view holder for the call.
     */
    void onCallAdded(VoicemailAdapter.VoicemailViewHolder holder);

    /**
     * @param holder The view holder for the call.
     * @param callState The new state of the call.
     */
    void onCallStateChanged(VoicemailAdapter.VoicemailViewHolder holder, String callState);

    /**
     * @param holder The view holder for the call.
     */
    void onCallRemoved(VoicemailAdapter.VoicemailViewHolder holder);

    /**
     * @param holder The view holder for the call.
     */
    void onCallEnded(VoicemailAdapter.VoicemailViewHolder holder);
}
