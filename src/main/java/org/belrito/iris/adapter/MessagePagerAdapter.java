/*
 * Pages between a chat screen and the contact's details for one message. The constructor fixes the
 * page count. There is one page, or two when the hub is enabled both in configuration and by the
 * user and the message type is chat, ignoring case. Page 0 is always a ChatFragment, and any later
 * page is a BuddyFragment for the message's contact.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.belrito.iris.calls.HubManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.BuddyFragment;
import org.belrito.iris.fragment.ChatFragment;

import com.belrito.android.util.AppLog;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {

    private final static String TAG = "org.belrito.iris.a.p";

    private BuddyFragment buddyFragment;
    private ChatFragment chatFragment;

    private MessageBean message;
    private int pageCount = 2;
    private Bundle args;
    private Context context;

    public MessagePagerAdapter(Context context, FragmentManager fm, MessageBean message, Bundle args) {
        super(fm);

        this.message = message;
        this.context = context;
        this.args = args;

        String type = message.getType();
        // Defaults to one page; for example, a chat message with only the configuration flag set
        // stays at one page and logs both flags.
        pageCount = 1;
        if (HubManager.getInstance().isConfigUCOneHubEnabled() && HubManager.getInstance().isHubEnabled()) {
            if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("chat")) {
                pageCount = 2;
            }
        }
        else {
            AppLog.logDebug(TAG, "Disabling hub feature due to config Setting : " +
                    HubManager.getInstance().isConfigUCOneHubEnabled() + " User settings : " + HubManager.getInstance().isHubEnabled());
        }
    }


    @Override
    public Fragment getItem(int position) {

        Bundle bundle = null;

        if (position == 0) {

            // A new ChatFragment is built on each call and remembered for getChatFragment; it
            // receives the message, the caller's bundle and paging enabled.
            chatFragment = new ChatFragment();
            bundle = new Bundle();
            bundle.putSerializable("messageBean", message);
            bundle.putBundle("chatwindowBundle", args);
            bundle.putBoolean("pagingEnabled", true);
            chatFragment.setArguments(bundle);
            return chatFragment;

        } else {

            // Any position other than 0 yields the buddy page, built for the message's contact id.
            buddyFragment = new BuddyFragment();

            bundle = new Bundle();
            bundle.putInt("mode", 31);
            bundle.putString("buddyId", message.getContactId());
            buddyFragment.setArguments(bundle);
            return buddyFragment;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only the chat page is passed on as the primary item
        if (position == 0) {
            super.setPrimaryItem(container, position, object);
        }
    }

    public ChatFragment getChatFragment() {
        // Null until getItem has built page 0.
        return chatFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged drop the current pages and rebuild them
        // through getItem.
        return POSITION_NONE;
    }

}
