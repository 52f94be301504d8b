package org.belrito.iris.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * An async task loader implementation for messages.
 */
public class MessageListLoader extends AsyncTaskLoader {
    private Context context;
    /**
     * The list currently held by the loader; it is released when replaced or on reset.
     */
    private List<MessageBean> messages;

    private MessageHistoryManager messageStore;

    @Override
    public void deliverResult(Object data) {
        // Routes results through deliverMessages, which uses super.deliverResult to avoid
        // recursing back here.
        deliverMessages((List<MessageBean>)data);
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public Object loadInBackground() {
        List<MessageBean> messages = loadMessages();
        return messages;
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a
     * chance to clean up the data.
     */
    @Override
    public void onCanceled(Object data) {
        deliverCanceled((List<MessageBean>)data);
    }

    /**
     * Instantiates and configures a new instance of a message loader.
     * @param context The context; its application context must be an IrisApp.
     */
    public MessageListLoader(Context context) {
        // The cast below throws ClassCastException if the application context is not an IrisApp.
        super(context);
        this.context = context;
        IrisApp app = (IrisApp)this.context.getApplicationContext();
        messageStore = MessageHistoryManager.getInstance();
    }

    /**
     * Reads all stored messages.
     * @return The list of messages.
     */
    public List<MessageBean> loadMessages() {
        // Returns null when there is no message store.
        if (messageStore != null) {
            return messageStore.getAllMessages();
        }

        return null;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // Reuses the cached list instead of reloading; forceLoad runs only when nothing is cached.
        if (messages != null) {
            // Use cached data if we have it
            deliverMessages(messages);
        }
        if (messages == null) {
            forceLoad();
        }
    }

    /**
     * Deliver the messages to the client.
     * @param messages The list of messages.
     */
    public void deliverMessages(List<MessageBean> messages) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (messages != null) {
                releaseMessages(messages);
            }
            return;
        }
        // The old list is kept until the new one has been delivered, so the client never holds a
        // released list.
        List<MessageBean> oldMessages = this.messages;
        this.messages = messages;

        if (isStarted()) {
            super.deliverResult(this.messages);
        }

        if (oldMessages != null) {
            releaseMessages(oldMessages);
        }
    }

    /**
     * Called if the task was canceled before it was completed.  Gives us a
     * chance to clean up the data.
     * @param messages The list of messages.
     */
    public void deliverCanceled(List<MessageBean> messages) {
        super.onCanceled(messages);

        releaseMessages(messages);
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Released before being cleared, so the next start performs a fresh load.
        if (messages != null) {
            releaseMessages(messages);
            messages = null;
        }
    }

    /**
     * Hook for releasing resources held by a list that is no longer used.
     */
    protected void releaseMessages(List<MessageBean> messages) {}
}
