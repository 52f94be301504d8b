package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/**
 * A member address of a group message; members sort by address.
 */
public class JID implements Comparable<JID>, Serializable {

    private String jid;

    public JID(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public int compareTo(JID other) {
        return String.valueOf(jid).compareToIgnoreCase(String.valueOf(other.jid));
    }
}
