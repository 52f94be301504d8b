package com.belrito.android.umslibrary.response;

/**
 * Answer to a device registration.
 */
public class RegistrationResponse extends UMSResponse {
}
