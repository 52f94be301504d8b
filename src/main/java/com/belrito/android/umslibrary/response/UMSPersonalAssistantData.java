package com.belrito.android.umslibrary.response;

/**
 * The user's personal assistant settings.
 */
public class UMSPersonalAssistantData extends UMSResponse {
}
