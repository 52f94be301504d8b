/*
 * Keeps the app-wide list of in-app system notifications as ErrorInfo items and reports changes to
 * two kinds of consumer. The single ActivityListener receives each added or updated notification,
 * and null after a removal. Registered ContentObservers get a dispatchChange with the
 * "update_system_notification" URI when an item is added or removed. Items are matched with
 * indexOf, so matching follows ErrorInfo.equals, and lookups by id use a probe ErrorInfo(id). The
 * list is static and created with the first instance. reset clears it and drops the instance, and
 * the next getInstance starts a new list.
 */
package org.belrito.iris.calls;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.listener.ActivityListener;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SystemNotificationManager {

    private static SystemNotificationManager instance;
    private final Context context;
    /**
     * Static and created only in getInstance, together with the instance.
     */
    private static ArrayList<ErrorInfo> notifications;
    private ActivityListener listener;
    private List<ContentObserver> observers;

    /**
     * Setting a listener immediately replays every pending notification to it, so a screen that
     * attaches late still receives them.
     */
    public void setListener(ActivityListener listener) {
        this.listener = listener;
        notifyPendingListener();
    }

    private SystemNotificationManager(Context context) {
        this.context = context;
        this.observers = new ArrayList<>();
    }

    public static SystemNotificationManager getInstance() {
        if (instance == null) {
            instance = new SystemNotificationManager(Utils.getContext());
            notifications = new ArrayList<ErrorInfo>();
        }
        return instance;
    }

    public ArrayList<ErrorInfo> getNotifications() {
        return notifications;
    }

    /**
     * Null items and items with an empty message are ignored. A new item plays a sound, is
     * appended, and reaches both the listener and the observers. A duplicate only copies its title
     * and details onto the stored item and tells the listener, with no sound and no observer call.
     */
    public void addNotification(ErrorInfo notification) {
        if (notification == null || TextUtils.isEmpty(notification.getMessage())) {
            return;
        }
        AppLog.logDebug("SystemNotificationManager", "Raised System Notification with the message : " + notification.getMessage()
                + " ID : " + notification.getId());
        AnalyticsManager.getInstance().getLogger().logNotification(notification.getMessage(), "raise");
        // a new notification with id 1018 replaces the one already shown
        if (1018 == notification.getId() && findNotification(1018) != null) {
            removeNotification(1018, false);
        }
        // Because the earlier 1018 entry has already been removed, a new 1018 is not found here,
        // so it is added fresh with a sound and an observer update.
        int index = notifications.indexOf(notification);
        if (index == -1) {
            Utils.playSound(
                    (notification.getId() == 1004) ? R.raw.failed_message : R.raw.system_notification);
            notifications.add(notification);
            if (listener != null) {
                listener.onSystemNotificationChanged(notification);
            }
            notifyObservers();
        } else {
            ErrorInfo dup = notifications.get(index);
            dup.setTitle(notification.getTitle());
            dup.setDetails(notification.getDetails());
            if (listener != null) {
                listener.onSystemNotificationChanged(dup);
            }
        }
    }

    /**
     * Removes the first item matching the id, then notifies the observers and passes null to the
     * listener. An unknown id changes nothing and notifies no one.
     */
    public void removeNotification(int id, boolean refreshErrorVisibility) {
        ErrorInfo existingNotification = findNotification(id);
        if (existingNotification != null) {
            AnalyticsManager.getInstance().getLogger().logNotification(existingNotification.getMessage(), "clear");
            notifications.remove(existingNotification);
            notifyObservers();
            if (listener != null) {
                listener.onSystemNotificationChanged(null);
            }
        }
    }

    public ErrorInfo findNotification(int id) {
        ErrorInfo notification = null;
        if (notifications != null) {
            ErrorInfo temp = new ErrorInfo(id);
            int index = notifications.indexOf(temp);
            if (index != -1) {
                notification = notifications.get(index);
            }
        }
        return notification;
    }

    public int getCount() {
        int count = 0;
        if (notifications != null) {
            count = notifications.size();
        }
        return count;
    }

    /**
     * Empties the list without telling the listener or the observers.
     */
    public void clearNotifications() {
        notifications.clear();
    }

    /**
     * Sets every stored id to -1 while the items stay in the list.
     */
    public void invalidateIds() {
        if (notifications != null) {
            for (ErrorInfo notification : notifications) {
                notification.setId(-1);
            }
        }
    }

    /**
     * After this, getInstance builds a new instance and list, and the old listener and observers
     * go with the old instance.
     */
    public void reset() {
        clearNotifications();
        instance = null;
    }

    /**
     * Each pending item is passed to the listener one by one, oldest first.
     */
    public void notifyPendingListener() {
        if (notifications != null && notifications.size() > 0) {
            AppLog.logVerbose("SystemNotificationManager", "notify pending message");
            for (ErrorInfo notification : notifications) {
                if (listener != null) {
                    listener.onSystemNotificationChanged(notification);
                }
            }
        }
    }

    public void notifyObservers() {
        if (observers != null) {
            for (ContentObserver observer : observers) {
                observer.dispatchChange(true, Uri.parse("update_system_notification"));
            }
        }
    }

    /**
     * Registering the same observer twice keeps a single copy, so it gets one callback per change.
     */
    public void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    /**
     * Matches on the message text "Network error", ignoring case, not on an id.
     */
    private static boolean isNetworkError(ErrorInfo notification) {
        return "Network error".equalsIgnoreCase(notification.getMessage());
    }

    /**
     * Removes only the first network-error item found. Before Android N a plain loop is used,
     * because streams are unavailable there; both branches pick the first match in list order.
     */
    public void clearNetworkErrorNotification() {
        if (notifications != null && notifications.size() > 0) {
            ErrorInfo networkErrorNotification = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (ErrorInfo notification: notifications) {
                    if (isNetworkError(notification)) {
                        networkErrorNotification = notification;
                        break;
                    }
                }
            } else {
                networkErrorNotification = notifications.stream()
                        .filter(notification -> isNetworkError(notification))
                        .findFirst().orElse(null);
            }
            if (networkErrorNotification != null) {
                removeNotification(networkErrorNotification.getId(), false);
            }
        }
    }
}
