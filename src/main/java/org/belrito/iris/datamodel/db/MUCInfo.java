/*
 * Holds one stored room event and serves it both to MUCInfoDao and to screens that order items by
 * time through TimedDayView. The fields and the no-argument constructor are package-private, so
 * the DAO in this package can create an entity and fill or read it without setters; code outside
 * the package builds one through the full constructor. Only the day-view flag is transient, so it
 * is neither written to the table nor serialized.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.calendar.TimedDayView;
import org.belrito.iris.calls.XsiSessionManager;

import java.io.Serializable;

/**
 * greenDAO entity for the MUCInfo table: one room event from the messaging server (type 1 join or
 * leave, 2 guest join request, 3 invitation, 4 participant action), keyed by its push id PN_ID.
 * Types 2 to 4 expire TIMEOUT seconds after CREATED_TS.
 */
public class MUCInfo implements TimedDayView, Serializable {

    /**
     * Field order matches both MUCInfoDao.Properties and the constructor's parameter order.
     * Several fields, such as timeout and status, have no getter in this class.
     */
    String roomJid;
    Integer mucInfoType;
    String participantNick;
    String firstName;
    String lastName;
    String role;
    String phoneId;
    String action;
    String pnId;
    String guestJID;
    Long timeout;
    String iqId;
    String inviterJid;
    String participants;
    Long createdTs;
    String status;
    String errorCode;
    String errorType;
    String mucKey;
    private transient boolean showDayView;

    MUCInfo() {
    }

    public MUCInfo(String roomJid, Integer mucInfoType, String participantNick, String firstName, String lastName,
                   String role, String phoneId, String action, String pnId, String guestJID, Long timeout,
                   String iqId, String inviterJid, String participants, Long createdTs, String status,
                   String errorCode, String errorType, String mucKey) {
        this.roomJid = roomJid;
        this.mucInfoType = mucInfoType;
        this.participantNick = participantNick;
        this.firstName = firstName;
        this.lastName = lastName;
        this.role = role;
        this.phoneId = phoneId;
        this.action = action;
        this.pnId = pnId;
        this.guestJID = guestJID;
        this.timeout = timeout;
        this.iqId = iqId;
        this.inviterJid = inviterJid;
        this.participants = participants;
        this.createdTs = createdTs;
        this.status = status;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.mucKey = mucKey;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public Integer getMucInfoType() {
        return mucInfoType;
    }

    public String getParticipantNick() {
        return participantNick;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAction() {
        return action;
    }

    public String getIqId() {
        return iqId;
    }

    public String getInviterJid() {
        return inviterJid;
    }

    public String getParticipants() {
        return participants;
    }

    public String getMucKey() {
        return mucKey;
    }

    /** Whether the participant of this event is the signed-in user, by IM address. */
    public boolean isParticiantSelf() {
        // Returns false when no profile is loaded or the nick is empty; otherwise it compares the
        // nick with the profile's IM address ignoring case, so a nick that differs only in letter
        // case still counts as the user.
        UserProfileData profile = XsiSessionManager.getInstance().getUserProfileData();
        return profile != null && !TextUtils.isEmpty(participantNick) && participantNick.equalsIgnoreCase(profile.getImpId());
    }

    @Override
    public long getTimeStamp() {
        // An event stored without a creation time reports time 0 instead of failing when the null
        // Long is unboxed.
        return createdTs != null ? createdTs : 0;
    }

    @Override
    public void setShowDayView(boolean showDayView) {
        // Kept only in memory: the DAO never binds or reads this flag.
        this.showDayView = showDayView;
    }

    public boolean isShowDayView() {
        return showDayView;
    }
}
