package com.belrito.android.umslibrary.response;

/**
 * Answer to a vCard upload.
 */
public class SetVCardResponse extends UMSResponse {
}
