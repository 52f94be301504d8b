/*
 * Models one call's mutable state: an int call-state code moved by transition methods, a separate
 * conference-state code, a list of remote contacts, and a display name and number derived from
 * them. Callers drive the call through methods such as startCall, holdCall and terminateCall, and
 * query it through predicates that compare the same codes. The contact list starts with the
 * constructor's contact at index 0, and a conference appends participants behind it.
 * initConference, startConference and initConferenceFailed move the conference code. The display
 * strings stay empty until updateDisplayInformation runs, which happens by itself only in
 * startConference and on adds during a conference, so PAI setters take effect only at the next
 * run.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.theme.ContactUtils;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import org.belrito.calls.res.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class Call implements Cloneable {

    /**
     * Sentinel stored in transferTalkFirstCallId when no other call is linked; isTransferTalkFirst
     * is true for any other value.
     */
    public static final int NO_TRANSFER_ID = -1;

    /**
     * Starts as the call id and is overwritten with the conference id by startConference.
     */
    private int id;

    private int transferTalkFirstCallId;
    private boolean isFAC;
    /**
     * Empty unless the full constructor supplies it, in which case whatever is passed, null
     * included, is kept.
     */
    private String originalDialedNumber = "";

    /**
     * Both display fields are set only by updateDisplayInformation and remain empty strings until
     * it first runs.
     */
    private String displayName = "";
    private String displayNumber = "";

    /**
     * Setters map null to an empty string, so these never hold null; paiNumber keeps only the user
     * part of what was set.
     */
    private String paiName = "";
    private String paiNumber = "";

    /**
     * Index 0 is the call's own contact, returned by getCallContactInfo; in a conference later
     * entries are participants, the newest last. The getter returns this live Vector itself.
     */
    private volatile Vector<ChatContact> remoteContactInfosList = new Vector<ChatContact>();
    /**
     * Never left at -1: every constructor validates and stores 1, 2 or 4, and the transition
     * methods store 2, 8, 16, 32, 128, 256, 512 or 1024.
     */
    private volatile int state = -1;
    /**
     * -1 means no conference activity; initConference sets 1, setPendingParticipant 2 and
     * startConference 4, and isConference is true only at 4.
     */
    private volatile int conferenceState = -1;
    private Date initTime;
    /**
     * Null until startCall runs from a state other than 1024.
     */
    private Date startTime;
    private boolean isMuted;
    /**
     * Fixed at construction: true only when the initial state is 1.
     */
    private boolean isOutgoing;
    private volatile boolean isVideo;
    private String securityLevel = "";
    /**
     * Null unless the full constructor supplies a list; hasWaitingDTMFs treats null and empty
     * alike.
     */
    private ArrayList<String> waitingDTMFs;

    private boolean isTestCall;

    /**
     * One-way flag: transferCompleted sets it and nothing in this class clears it.
     */
    private boolean isTransferCompleted = false;

    /**
     * The state check runs before any field is set, so a state other than 1, 2 or 4 throws
     * IllegalStateException. The first contact is added while conferenceState is still -1, so no
     * display update happens here.
     */
    public Call(int id, ChatContact remoteContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
            boolean isFAC, String securityLevel) {
        validateInitialCallState(state);
        this.id = id;
        addRemoteContactInfo(remoteContactInfo);
        this.state = state;
        this.isOutgoing = state == 1;
        this.isVideo = isVideo;
        this.transferTalkFirstCallId = transferTalkFirstCallId;
        this.initTime = new Date();
        this.isFAC = isFAC;
        this.securityLevel = securityLevel;
    }

    public Call(int id, ChatContact remoteContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
            String securityLevel) {
        this(id, remoteContactInfo, state, isVideo, transferTalkFirstCallId, false, securityLevel);
    }

    /**
     * Shortest form: no linked transfer call and isFAC false.
     */
    public Call(int id, ChatContact remoteContactInfo, int state, boolean isVideo, String securityLevel) {
        this(id, remoteContactInfo, state, isVideo, NO_TRANSFER_ID, false, securityLevel);
    }

    /**
     * Adds queued DTMF strings, the test flag and the dialed number on top of the seven-argument
     * constructor.
     */
    public Call(int id, ChatContact remoteContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
            boolean isFAC, String securityLevel, ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDialedNumber ) {
        this(id, remoteContactInfo, state, isVideo, transferTalkFirstCallId, isFAC, securityLevel);
        this.waitingDTMFs = waitingDTMFs;
        this.isTestCall = isTestCall;
        this.originalDialedNumber = originalDialedNumber;
    }

    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    public int getState() {
        return state;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public int getId() {
        return id;
    }

    public Vector<ChatContact> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    /**
     * Vector.get(0) throws ArrayIndexOutOfBoundsException if removeRemoteContactInfo has emptied
     * the list.
     */
    public ChatContact getCallContactInfo() {
        return remoteContactInfosList.get(0);
    }

    /**
     * Returns null outside conference state 4, even when the list holds several contacts.
     */
    public ChatContact getLastConferenceContact() {
        if (isConference()) {
            return remoteContactInfosList.get(remoteContactInfosList.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * During a conference the joined display name is rebuilt on each add; otherwise the display
     * fields are left as they are.
     */
    public void addRemoteContactInfo(ChatContact remoteContactInfo) {
        this.remoteContactInfosList.add(remoteContactInfo);
        if (isConference()) {
            updateDisplayInformation();
        }
    }

    /**
     * Matching uses libphonenumber's isNumberMatch, so formatting differences do not matter. Only
     * NSN_MATCH and EXACT_MATCH count, while SHORT_NSN_MATCH and NO_MATCH do not. Only the first
     * match is removed, and display information is not recomputed.
     */
    public void removeRemoteContactInfo(String number) {
        for (ChatContact remoteContactInfo : remoteContactInfosList) {
            String contactNumber = remoteContactInfo.getNumber();
            MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(number, contactNumber);
            boolean isSame = MatchType.NSN_MATCH.equals(matchType) || MatchType.EXACT_MATCH.equals(matchType);
            if (isSame) {
                // The break right after removal matters: continuing the for-each over a Vector
                // that was just modified could throw ConcurrentModificationException on the next
                // step.
                remoteContactInfosList.remove(remoteContactInfo);
                break;
            }
        }
    }

    /**
     * Acts only while conferenceState is 1, and drops the newest entry, which is where
     * addRemoteContactInfo appends.
     */
    private void removeLastConferenceContact() {
        if (isPendingConference() && remoteContactInfosList.size() > 0) {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    public boolean isConference() {
        return this.conferenceState == 4;
    }

    public Date getInitTime() {
        return initTime;
    }

    public void startEarlyMedia() {
        this.state = 512;
    }

    /**
     * A call leaving handover (1024) keeps its earlier startTime. From any other state the start
     * time is reset to now, even when it was already set.
     */
    public void startCall() {
        if (state != 1024) {
            this.startTime = new Date();
        }
        this.state = 8;
    }

    public void holdCall() {
        this.state = 16;
    }

    public void remoteHoldCall() {
        this.state = 32;
    }

    public void terminateCall() {
        this.state = 128;
    }

    public void completeElsewhere() {
        this.state = 256;
    }

    public void initConference() {
        this.conferenceState = 1;
    }

    public void setPendingParticipant() {
        this.conferenceState = 2;
    }

    /**
     * Sets -1 whatever the current conference code is, so calling it on a running conference also
     * makes isConference false.
     */
    public void resetPendingParticipant() {
        this.conferenceState = -1;
    }

    public boolean isPendingParticipant() {
        return this.conferenceState == 2;
    }

    /**
     * The removal must come before the reset: removeLastConferenceContact acts only while
     * conferenceState is 1, so resetting first would leave the failed participant in the list.
     */
    public void initConferenceFailed() {
        removeLastConferenceContact();
        this.conferenceState = -1;
    }

    /**
     * Unlike startCall, this leaves startTime untouched; the call takes the conference id, and the
     * display info is rebuilt from all contacts.
     */
    public void startConference(int confId) {
        this.id = confId;
        this.conferenceState = 4;
        this.state = 8;
        updateDisplayInformation();
    }

    /**
     * True for both the local hold code (16) and the remote hold code (32).
     */
    public boolean isOnHold() {
        return this.state == 16 || this.state == 32;
    }

    public boolean isRemoteHold() {
        return this.state == 32;
    }

    public boolean isEarlyMedia() {
        return this.state == 512;
    }

    public void resumeCall() {
        this.state = 8;
    }

    public void startHandover() {
        this.state = 1024;
    }

    public void updateIncoming() {
        this.state = 2;
    }

    public void muteCall() {
        this.isMuted = true;
    }

    public void unmuteCall() {
        this.isMuted = false;
    }

    public boolean isMuted() {
        return this.isMuted;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isFAC() {
        return isFAC;
    }

    public boolean isTransferTalkFirst() {
        return this.transferTalkFirstCallId != NO_TRANSFER_ID;
    }

    /**
     * Accepted means any state outside 1, 2, 4, 512 and 1024, so 8, 16 and 32 count as accepted,
     * and so do 128 and 256.
     */
    public boolean isAccepted() {
        return this.state != 2
                && this.state != 4
                && this.state != 1
                && this.state != 512
                && this.state != 1024;
    }

    public boolean isAcceptedOrEarlyMedia() {
        return isAccepted() || isEarlyMedia();
    }

    public boolean isAcceptedOrHandover() {
        return isAccepted() || this.state == 1024;
    }

    public boolean isTerminated() {
        return this.state == 128;
    }

    public boolean isCompletedElsewhere() {
        return this.state == 256;
    }

    /**
     * Only 1, 2 and 4 are allowed as starting states.
     */
    private void validateInitialCallState(int state) {
        if (!(state == 1 || state == 2 || state == 4)) {
            throw new IllegalStateException();
        }
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstCallId;
    }

    /**
     * Drops the transfer link so isTransferTalkFirst becomes false.
     */
    public void transformToNormalCall() {
        transferTalkFirstCallId = NO_TRANSFER_ID;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getOriginalDialedNumber() {
        return originalDialedNumber;
    }

    public boolean isTestCall() {
        return isTestCall;
    }

    public void setPaiName(String paiName) {
        if (paiName == null){
            this.paiName = "";
        } else {
            this.paiName = paiName;
        }
    }

    /**
     * Stores only the user part of the given value. Neither PAI setter refreshes the display
     * fields; they change only on the next updateDisplayInformation.
     */
    public void setPaiNumber(String paiNumber) {
        if (paiNumber == null) {
            this.paiNumber = "";
        } else {
            this.paiNumber = ContactUtils.getUserPart(paiNumber);
        }
    }

    public String getDisplayName() {
        return displayName;
    }


    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * Builds the shown name and number in three steps: choose raw values, strip any ';roomid='
     * suffix, then decide the layout. In a conference the name is every participant's formatted
     * name, or its number when that is empty, joined by ', ', and the number is the localized
     * conference string. Otherwise the PAI number wins over the contact's number. paiName replaces
     * the contact name when that name is empty or has the same user part as the number. isFAC is
     * cleared when the number's user part is not a FAC number, and is never set here.
     */
    public void updateDisplayInformation() {
        String name;
        String number;
        if (isConference()) {
            StringBuilder nameBuilder = new StringBuilder("");
            boolean firstContact = true;
            for (ChatContact remoteContactInfo : remoteContactInfosList) {
                if (firstContact) {
                    firstContact = false;
                } else {
                    nameBuilder.append(", ");
                }

                String displayName1 = ContactUtils.formatDisplayNameOrdered(remoteContactInfo, false);
                if (!TextUtils.isEmpty(displayName1)) {
                    nameBuilder.append(displayName1);
                } else {
                    nameBuilder.append(remoteContactInfo.getNumber());
                }

            }
            name = nameBuilder.toString();
            number = CallController.getInstance().getContext().getString(R.string.conference);
        } else {
            // Prefer the PAI number, fall back to the contact's own number
            number = paiNumber;
            if (TextUtils.isEmpty(number)) {
                number = remoteContactInfosList.get(0).getNumber();
            }
            name = ContactUtils.formatDisplayName(this.remoteContactInfosList.get(0));
            // Example: a contact whose formatted name is just its own number matches the number's
            // user part, so paiName is used instead; if paiName is empty, the name ends up empty
            // too.
            if (TextUtils.isEmpty(name)
                    || ContactUtils.getUserPart(name).equals(ContactUtils.getUserPart(number))) {
                name = paiName;
            }
        }
        if (!CallHelper.isFACNumber(ContactUtils.getUserPart(number))) {
            isFAC = false;
        }
        // Cut at the first ';roomid=': 'Alex;roomid=5' becomes 'Alex'.
        if (name.contains(";roomid=")) {
            name = name.substring(0, name.indexOf(";roomid="));
        }
        if (number.contains(";roomid=")) {
            number = number.substring(0, number.indexOf(";roomid="));
        }
        // A name is shown with the number's user part as the second line only when the name is
        // non-empty and differs from the number. With name 'Alex' and number '1001', displayName
        // is 'Alex' and displayNumber is the user part of '1001'. With an empty name, displayName
        // is that user part and displayNumber is ''.
        if (!TextUtils.isEmpty(name)
                && !ContactUtils.getUserPart(name).equals(ContactUtils.getUserPart(number))) {
            this.displayName = name;
            this.displayNumber = ContactUtils.getUserPart(number);
        } else {
            this.displayName = ContactUtils.getUserPart(number);
            this.displayNumber = "";
        }
    }

    public void transferCompleted() {
        isTransferCompleted = true;
    }

    public boolean isTransferCompleted() {
        return isTransferCompleted;
    }

    private void resetRemoteContactInfosList() {
        remoteContactInfosList = new Vector<ChatContact>();
    }

    /**
     * super.clone copies fields shallowly, so the contact list is swapped for a fresh Vector
     * before the contacts are re-added; the ChatContact objects themselves are shared with the
     * original. Re-adding through addRemoteContactInfo also rebuilds the display fields on each
     * add when the call is a conference.
     */
    @Override
    public Call clone() throws CloneNotSupportedException {
        Call newCall = (Call) super.clone();
        newCall.resetRemoteContactInfosList();
        for (ChatContact remoteContactInfo : remoteContactInfosList) {
            newCall.addRemoteContactInfo(remoteContactInfo);
        }
        return newCall;
    }

    /**
     * True only at conference code 1, the value initConference sets.
     */
    public boolean isPendingConference() {
        return conferenceState == 1;
    }


}
