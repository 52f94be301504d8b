/*
 * Lets message lists ask for read state; VoicemailMessage implements it.
 */
package com.belrito.android.xsilibrary.core;

public interface MessageItem {

    boolean isRead();
}
