package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Asks for the vCards of users; a vCard comes back only if it changed after the sent time.
 */
public class VCardsRequest {

    private List<VCard> vcards;

    public void setVcards(List<VCard> vcards) {
        this.vcards = vcards;
    }

    public static class VCard {

        private String jid;
        private String ts;

        public void setJid(String jid) {
            this.jid = jid;
        }

        public void setTs(String ts) {
            this.ts = ts;
        }
    }
}
