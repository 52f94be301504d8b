package org.belrito.iris.loader;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calendar.TimedDayView;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DateFormatter;

/**
 * An async task loader implementation for the messages and MUC entries of a conversation.
 */
public class ConversationLoader extends AsyncTaskLoader {
    private Context context;

    private MessageHistoryManager store;
    private String conversationId;
    private List<TimedDayView> items;

    @Override
    public void deliverResult(Object data) {
        // Routes results through deliverItems, which uses super.deliverResult to avoid recursing
        // back here.
        deliverItems((List<TimedDayView>)data);
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public Object loadInBackground() {
        List<TimedDayView> appointments = loadConversation();
        return appointments;
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a
     * chance to clean up the data.
     */
    @Override
    public void onCanceled(Object data) {
        deliverCanceled((List<TimedDayView>)data);
    }

    /**
     * Instantiates and configures a new instance of a conversation loader.
     * @param context The context; its application context must be an IrisApp.
     */
    public ConversationLoader(Context context) {
        super(context);
        this.context = context;
        IrisApp app = (IrisApp)this.context.getApplicationContext();
        store = MessageHistoryManager.getInstance();

    }

    /**
     * Must be set before the load starts; the store lookups use it as the key.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Reads the messages and MUC entries of the conversation and builds the list data structure.
     * @return The list of items sorted by timestamp.
     */
    public List<TimedDayView> loadConversation() {
        // Returns null only when there is no store; otherwise it returns a list, possibly empty.
        if (store != null) {

            List<MessageBean> messages = store.getMessagesForWindow(conversationId);
            if (messages != null) {
                if (messages != null && messages.size() > 0) {
                    // Balloon position 1 starts a group and 2 continues one; the first message
                    // always starts a group.
                    messages.get(0).setBalloonPosition(1);
                    int numMessages = messages.size();
                    if (numMessages > 1) {
                        // iterate through all of the messages starting from the second to ensure the correct grouping of messages.
                        for (int i = 1; i < numMessages; i++) {
                            MessageBean current = messages.get(i);
                            long previousTimestamp = messages.get(i - 1).getTimeStamp();
                            long currentTimestamp = current.getTimeStamp();
                            String previousSender = messages.get(i - 1).getSender();
                            String currentSender = current.getSender();

                            // group with the previous message if it has the same sender and falls in the same minute
                            if (!TextUtils.isEmpty(previousSender) && previousSender.equalsIgnoreCase(currentSender) &&
                                    currentTimestamp - previousTimestamp <= 60000 &&
                                    DateFormatter.formatTimestamp(currentTimestamp, "mm").equalsIgnoreCase(DateFormatter.formatTimestamp(previousTimestamp, "mm"))) {
                                current.setBalloonPosition(2);
                            } else { // set up for the start of a group of messages
                                current.setBalloonPosition(1);
                            }
                        }
                    }
                }
            }

            ArrayList<MUCInfo> muc = store.getMucInfos(conversationId);
            List<TimedDayView> totalItems = new ArrayList<>();
            // Messages and MUC entries are merged into one list before day headers are computed,
            // so headers reflect both kinds.
            if (messages != null && messages.size() > 0) {
                totalItems.addAll(messages);
            }
            // Sorting happens only when MUC entries were added; messages alone keep the order the
            // store returned.
            if (muc != null && muc != null && muc.size() > 0) {
                totalItems.addAll(muc);
                // Run a sort comparator on timestamps
                Collections.sort(totalItems, new Comparator() {
                    @Override
                    public int compare(Object one, Object two) {
                        return compareTimestamps((TimedDayView) one, (TimedDayView) two);
                    }

                    public int compareTimestamps(TimedDayView one, TimedDayView two) {
                        // Returns the sign of the long difference, since the difference itself
                        // cannot be returned as an int.
                        long timestamps = (one).getTimeStamp() - (two).getTimeStamp();
                        return timestamps > 0 ? 1 : timestamps == 0 ? 0 : -1;
                    }
                });
            }

            // Day headers are computed on the merged, sorted list; balloon grouping above saw
            // messages only.
            if (totalItems.size() > 0) {
                // set the first message to always show.
                totalItems.get(0).setShowDayView(true);
                int numMessages = totalItems.size();
                if (numMessages > 1) {
                    // iterate through all of the items starting from the second to decide where a new day starts.
                    for (int i = 1; i < numMessages; i++) {
                        TimedDayView current = totalItems.get(i);
                        long previousTimestamp = totalItems.get(i - 1).getTimeStamp();
                        long currentTimestamp = current.getTimeStamp();

                        // hide the day view if the previous item falls on the same day
                        if (currentTimestamp - previousTimestamp <= 86400000 &&
                                DateFormatter.formatTimestamp(currentTimestamp, "d").equalsIgnoreCase(DateFormatter.formatTimestamp(previousTimestamp, "d"))) {
                            current.setShowDayView(false);
                        } else { // first item of a new day
                            current.setShowDayView(true);
                        }
                    }
                }
            }


            return totalItems;
        }
        return null;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (items != null) {
            // Use cached data if we have it
            deliverItems(items);
        }
        if (items == null) {
            forceLoad();
        }
    }

    /**
     * Deliver the items to the client.
     * @param items The list of items.
     */
    public void deliverItems(List<TimedDayView> items) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (items != null) {
                releaseItems(items);
            }
            return;
        }
        // The old list is released only after the new one has been delivered.
        List<TimedDayView> oldItems = this.items;
        this.items = items;

        if (isStarted()) {
            super.deliverResult(this.items);
        }

        if (oldItems != null) {
            releaseItems(oldItems);
        }
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a
     * chance to clean up the data.
     * @param items The list of items.
     */
    public void deliverCanceled(List<TimedDayView> items) {
        super.onCanceled(items);

        // Runs even when items is null, so overrides of releaseItems must accept null.
        releaseItems(items);
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Released before being cleared, so the next start loads again.
        if (items != null) {
            releaseItems(items);
            items = null;
        }
    }

    /**
     * Hook for releasing resources held by a list that is no longer used.
     */
    protected void releaseItems(List<TimedDayView> items) {}
}
