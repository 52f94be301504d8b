/*
 * Feeds a MessageListAdapter two conversations and an unread count for one of them, then lays out
 * a real RecyclerView and reads its rows. It checks the unread counter, clicks a swipe button and
 * reads the conversation back from the clicked view's tag. Then it runs the filter, drains the
 * main looper and lays out again to check that only the match remains.
 */
package org.belrito.iris.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.datamodel.db.MessageBean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The conversation list as MessagesFragment fills it: a row per conversation with its last message
 * and unread count, the search filter, and the swipe buttons handing their conversation on.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListAdapterTest {

    /**
     * The contact address serves as both contact and window id, and the message id is derived from
     * it, so two contacts give two distinct conversations.
     */
    private static MessageBean conversation(String contact, String body) {
        MessageBean message = new MessageBean();
        message.setMsgId(contact + "-1");
        message.setType("chat");
        message.setContactId(contact);
        message.setWindowId(contact);
        message.setBody(body);
        message.setCreatedTs(1700000000000L);
        return message;
    }

    @Test
    public void listsFiltersAndHandsOnConversations() {
        // The list is shown to a signed-in user, who has given the phone permission the database needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<View> clicked = new ArrayList<>();
        // clicked::add collects the views the row buttons pass to their listener.
        MessageListAdapter adapter = new MessageListAdapter(activity, 0, null, clicked::add);
        MessageBean ann = conversation("ann@example.com", "See you at five");
        // Ann is appended first and Bob second, and the row indexes below rely on that order.
        adapter.appendMessages(List.of(ann, conversation("bob@example.com", "Lunch?")));
        // Only Ann has an unread count, so Bob's row is expected to hide its counter entirely
        // (GONE).
        adapter.setUnreadCounts(Map.of("ann@example.com", 2));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The list needs a size before any row exists to inspect.
        layout(list);

        View first = list.getChildAt(0);
        assertEquals("See you at five", ((TextView) first.findViewById(R.id.chatMessage)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.messageCount)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.messageCount).getVisibility());
        // The swipe button's tag is expected to be its conversation, which is how the listener
        // gets the MessageBean back.
        first.findViewById(R.id.swipeDelete).performClick();
        assertEquals(ann, clicked.get(0).getTag());

        // Filter.filter works off the calling thread and publishes its result through the main
        // looper. The idle() call delivers that result, and the new layout rebinds the rows.
        adapter.getFilter().filter("lunch");
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        // "lunch" matches the body "Lunch?" despite the case difference, leaving one of the two
        // conversations.
        assertEquals(1, adapter.getItemCount());
        assertEquals("Lunch?", ((TextView) list.getChildAt(0).findViewById(R.id.chatMessage)).getText().toString());
    }

    /**
     * Exact 480x800 specs give the list a fixed size so it binds its visible rows. It is called
     * again after filtering so the changed data is laid out before it is read.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
