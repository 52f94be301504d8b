package com.belrito.android.umslibrary.response;

/**
 * Answer to a sent message.
 */
public class SendMessageResponse extends UMSResponse {
}
