package org.belrito.iris.listener;

import org.belrito.iris.datamodel.ErrorInfo;

/**
 * Told by SystemNotificationManager when a system notification is added or removed.
 */
public interface ActivityListener {

    /**
     * @param notification the new notification, or null when one was removed
     */
    void onSystemNotificationChanged(ErrorInfo notification);

    void onPaused();
}
