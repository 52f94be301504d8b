package com.belrito.android.umslibrary.response;

/**
 * The UCaaS token and user id, or an error code with its description.
 */
public class AuthenticateSubscriberResponse {

    private String ucaas_auth_token;
    private String ucaas_userid;
    private String error;
    private String error_description;

    public String getUcaas_auth_token() {
        return ucaas_auth_token;
    }

    public String getUcaas_userid() {
        return ucaas_userid;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }
}
