/*
 * Adds a room's participant list to the status code and message inherited from UMSResponse, whose
 * isErrorResponse applies unchanged.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCParticipant;

import java.util.List;

/**
 * The participants of a room.
 */
public class MUCParticipantList extends UMSResponse {

    private List<MUCParticipant> participants;

    public List<MUCParticipant> getParticipants() {
        return participants;
    }
}
