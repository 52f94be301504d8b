package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Message;

import org.belrito.iris.calendar.TimedDayView;

import java.util.List;

/**
 * greenDAO entity for the MESSAGE table: a chat message as stored on the device, keyed by its
 * message id. Its attachments (Attachment table, by MSG_ID) and the members of its group window
 * (GROUP_MSG_MEMBER, by window id) load on first use while the bean is attached to a session. The
 * balloon position, day view, view type, room info and selection are screen state, not stored.
 */
public class MessageBean extends Message implements TimedDayView {

    private String lang;
    private String guestFirst;
    private String guestLast;

    private transient DaoSession daoSession;
    private transient List<AttachmentBean> attachments;
    private transient List<GroupMember2> memberList;
    private transient boolean showDayView;
    private transient int balloonPosition;
    /** The conversation list's section: 1 a conversation, 2 a joined room, 3 the mark-all-read row. */
    private transient int messageViewType = 1;
    private transient MUCInfo mucInfo;
    private transient boolean selected;

    public MessageBean() {
    }

    /** Copies a message as the server sent it, with its attachments and members. */
    public MessageBean(Message message) {
        setMsgId(message.getMsgId());
        setFrom(message.getFrom());
        setTo(message.getTo());
        setBody(message.getBody());
        setType(message.getType());
        setCustomType(message.getCustomType());
        setWindowId(message.getWindowId());
        setContactId(message.getContactId());
        setDomain(message.getDomain());
        setParticipant(message.getParticipant());
        setMembers(message.getMembers());
        setAttachmentsList(message.getAttachmentsList());
        setCreatedTs(message.getCreatedTs());
        setMsgStatus(message.getMsgStatus());
        setIsSender(message.isSender());
        if (message instanceof MessageBean) {
            MessageBean bean = (MessageBean) message;
            lang = bean.lang;
            guestFirst = bean.guestFirst;
            guestLast = bean.guestLast;
        }
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public List<AttachmentBean> getAttachments() {
        if (attachments == null && daoSession != null) {
            attachments = daoSession.getAttachmentDao().findByMsgId(getMsgId());
        }
        return attachments;
    }

    public void setAttachments(List<AttachmentBean> attachments) {
        this.attachments = attachments;
    }

    /** The members of this message's group window. */
    public List<GroupMember2> getMemberList() {
        if (memberList == null && daoSession != null) {
            memberList = daoSession.getGroupMember2Dao().queryBuilder()
                    .where(GroupMember2Dao.Properties.WindowId.eq(getWindowId())).list();
        }
        return memberList;
    }

    /** Who wrote the message: the room participant in group chats, else the sender address. */
    public String getSender() {
        String type = getType();
        if (("groupchat".equalsIgnoreCase(type) || "groupchatad".equalsIgnoreCase(type))
                && getParticipant() != null && !getParticipant().isEmpty()) {
            return getParticipant();
        }
        return getFrom();
    }

    @Override
    public long getTimeStamp() {
        return getCreatedTs();
    }

    @Override
    public void setShowDayView(boolean showDayView) {
        this.showDayView = showDayView;
    }

    public boolean isShowDayView() {
        return showDayView;
    }

    public int getBalloonPosition() {
        return balloonPosition;
    }

    public void setBalloonPosition(int balloonPosition) {
        this.balloonPosition = balloonPosition;
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    public void setMUCInfo(MUCInfo mucInfo) {
        this.mucInfo = mucInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }
}
