package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * greenDAO entity for the GROUP_MSG_MEMBER table: a member of a group message window (alias,
 * broadcast or alert), stored as window id (CONV_ID) and member address (MEMBER_ID), keyed by
 * "windowId_member".
 */
public class GroupMember2 implements Serializable {

    private String id;
    private String windowId;
    private String userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
