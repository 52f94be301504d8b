package org.belrito.iris.datamodel;

/**
 * The hub's answer to a token request: the hub token and how long it may be kept, in seconds
 * (-1: not to be stored).
 */
public class HubToken {

    private String tokenId;
    private long ttl;

    public String getTokenId() {
        return tokenId;
    }

    public long getTtl() {
        return ttl;
    }
}
