package org.belrito.iris.datamodel;

/**
 * The body of the daily hub heartbeat: the hub token.
 */
public class HubHeartbeatRequest {

    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
