/*
 * Builds a real RecyclerView over a ChatAdapter holding one incoming and one own message. It
 * forces a 480x800 layout so both rows are bound, then reads each row's views. Last it clicks the
 * retry image and checks that the view handed to the listener carries the failed message as its
 * tag.
 */
package org.belrito.iris.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.calendar.TimedDayView;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conversation as ChatFragment shows it: incoming and own balloons with their text, and a retry
 * button, handing on its message, on an own message that failed to send.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAdapterTest {

    /**
     * Fills a MessageBean with fixed values. The own flag sets both the sender flag and the from
     * address, and the timestamp is fixed so the rows do not depend on the clock.
     */
    private static MessageBean message(String id, boolean own, String body, int status) {
        MessageBean message = new MessageBean();
        message.setMsgId(id);
        message.setType("chat");
        message.setIsSender(own);
        message.setFrom(own ? "alice@example.com" : "ann@example.com");
        message.setBody(body);
        message.setMsgStatus(status);
        message.setCreatedTs(1700000000000L);
        message.setBalloonPosition(1);
        return message;
    }

    @Test
    public void showsBalloonsAndOffersRetryOnAFailedMessage() {
        Utils.setContext(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Status 8 is the value under which the retry image is expected to be visible, as asserted
        // below. The incoming message gets 2 and no retry image.
        MessageBean failed = message("2", true, "Sorry, running late", 8);
        // List.of is immutable, so the messages are copied into an ArrayList that accepts changes.
        List<TimedDayView> items = new ArrayList<>(List.of(message("1", false, "Where are you?", 2), failed));
        List<View> clicked = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // clicked::add records each view the retry listener receives, so the click below can be
        // checked through clicked.get(0).
        list.setAdapter(new ChatAdapter(activity, 0, items, null, clicked::add, list));
        // Without an exact measure and layout the RecyclerView creates no children, and getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals("Where are you?", ((TextView) list.getChildAt(0).findViewById(R.id.chatMessage)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.msgSendErrorImg).getVisibility());
        View retry = list.getChildAt(1).findViewById(R.id.msgSendErrorImg);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertEquals(failed, clicked.get(0).getTag());
    }
}
