package org.belrito.iris.fragment;

import static org.belrito.iris.app.DemoSession.idle;
import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.belrito.iris.server.XsiServer;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screens as the home screen opens them (its menu ids and launch methods), against the demo
 * servers, signed in as the demo user.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private DemoServers demo;
    private DemoSession session;
    private HomeScreenActivity home;

    private void signIn() throws Exception {
        demo = DemoServers.start();
        session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        home = session.home;
    }

    /** Signs out as the home screen does, so that no session is left to the next test. */
    @After
    public void signOut() throws InterruptedException {
        if (session != null) {
            session.signOut();
        }
        if (demo != null) {
            demo.stop();
        }
    }

    private <T extends Fragment> T content(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    private static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type, String tag) throws InterruptedException {
        waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The view showing this text, found through the whole tree. */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows this text. */
    private static void tapRow(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // a phone tall enough to show every settings row
    public void settingsOpenTheirScreens() throws Exception {
        signIn();
        home.navigateByOption(-1, 1015, null, null);
        DetailFragment settings = content(DetailFragment.class);
        waitFor(() -> find(settings.getView(), home.getString(R.string.auto_download)) != null);
        assertTrue(find(settings.getView(), home.getString(R.string.dialing_service)) != null);
        tapRow(settings.getView(), home.getString(R.string.auto_download));
        content(AutoDownloadFragment.class);
    }

    @Test
    public void callForwardingIsSavedOnTheServer() throws Exception {
        signIn();
        home.navigateByOption(-1, 1013, null, null);
        CallForwardFragment forward = content(CallForwardFragment.class);
        waitFor(() -> CallSettingsManager.getInstance().getFeature(CallSettingsManager.CFA).isSynced());
        idle();
        ((CompoundButton) forward.getView().findViewById(R.id.slideswitch)).setChecked(true);
        ((EditText) forward.getView().findViewById(R.id.editText)).setText("+15550142");
        forward.getCancelView().performClick();
        XsiServer.User user = demo.getXsi().getUser(DemoServers.USER);
        waitFor(() -> "true".equals(user.services.get("Call Forwarding Always").get("active")));
        assertEquals("+15550142", user.services.get("Call Forwarding Always").get("forwardToPhoneNumber"));
    }

    @Test
    public void theSideMenuListsTheScreens() throws Exception {
        signIn();
        // The menu as rebuilt once the call settings are in (as on a config download).
        waitFor(org.belrito.iris.util.Utils::hasCallHistory);
        home.updateSliderMenu();
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> menu = (RecyclerView.Adapter<RecyclerView.ViewHolder>) drawer.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            RecyclerView.ViewHolder row = menu.createViewHolder(drawer, menu.getItemViewType(i));
            menu.bindViewHolder(row, i);
            TextView label = row.itemView.findViewById(R.id.label);
            labels.add(label == null ? "-" : label.getText().toString());
        }
        // The header and dividers have no label. The demo config lands on messaging and offers
        // VoIP calling (the VoIP switch), but no voicemail.
        assertEquals(List.of("-", "Call history", "Favorites", "Groups", "Directory", "-", "Call settings", "Call forwarding",
                "Personal assistant", "Use VoIP", "-", "Settings", "Change password", "About", "Help", "Sign out"), labels);
    }

    @Test
    public void dialPadCollectsDigits() throws Exception {
        signIn();
        home.navigateByOption(-1, 1009, null, null);
        DialpadFragment dialpad = content(DialpadFragment.class);
        for (String key : new String[] {"5", "*", "#"}) {
            find(dialpad.getView(), key).performClick();
        }
        dialpad.getView().findViewById(R.id.deleteButton).performClick();
        assertEquals("5*", ((TextView) dialpad.getView().findViewById(R.id.digitsText)).getText().toString());
    }

    @Test
    public void passwordChangeIsAcceptedByTheServer() throws Exception {
        signIn();
        home.navigateByOption(-1, 1017, null, null);
        UpdatePasswordFragment update = dialog(home, UpdatePasswordFragment.class, UpdatePasswordFragment.TAG);
        View view = update.getView();
        ((EditText) view.findViewById(R.id.old_password)).setText(DemoServers.PASSWORD);
        ((EditText) view.findViewById(R.id.new_password)).setText("new-pass-2");
        ((EditText) view.findViewById(R.id.confirm_password)).setText("new-pass-2");
        view.findViewById(R.id.toolbar_action_btn).performClick();
        waitFor(() -> "new-pass-2".equals(PreferenceUtil.getPassword()));
    }

    @Test
    public void availabilityIsPublished() throws Exception {
        signIn();
        home.navigateByOption(-1, 1031, null, null);
        IntroFragment availability = dialog(home, IntroFragment.class, IntroFragment.TAG);
        waitFor(() -> availability.getView() != null);
        tapRow(availability.getView(), "Away");
        waitFor(() -> PresenceManager.getInstance().getPresence() != null
                && home.getString(R.string.internal_status_away).equals(PresenceManager.getInstance().getPresence().getShow()));
    }

    @Test
    public void favouritesListTheFavouriteContacts() throws Exception {
        signIn();
        DatabaseManager db = ((IrisApp) home.getApplication()).getDatabase();
        ContactRecord peer = new ContactRecord();
        peer.setImpId(UmsServer.PEER_USER);
        peer.setContactId("peer-1");
        peer.setImAddress(UmsServer.PEER_USER);
        peer.setJid(UmsServer.PEER_USER);
        peer.setFirstName("Casey");
        peer.setLastName("Peer");
        peer.setDisplayName("Casey Peer");
        db.saveContact(peer);
        db.addFavorite(UmsServer.PEER_USER);
        home.navigateByOption(-1, 1005, null, null);
        FavoritesFragment favourites = content(FavoritesFragment.class);
        waitFor(() -> find(favourites.getView(), "Casey Peer") != null);
    }

    @Test
    public void aPickedSuggestionBecomesANewChatsRecipient() throws Exception {
        signIn();
        ContactRecord ann = new ContactRecord();
        ann.setContactId("ann-1");
        ann.setImpId("ann@example.com");
        ann.setJid("ann@example.com");
        ann.setFirstName("Ann");
        ann.setLastName("Lee");
        ((IrisApp) home.getApplication()).getDatabase().saveContact(ann);
        home.openNewChat(true, null, 0, null);
        NewChatFragment newChat = dialog(home, NewChatFragment.class, NewChatFragment.TAG);
        waitFor(() -> newChat.getView() != null);
        ContactsCompletionView to = newChat.getView().findViewById(R.id.to);
        to.append("Ann");
        waitFor(() -> to.getAdapter() != null && to.getAdapter().getCount() > 0);
        to.performCompletion();
        idle();
        assertEquals("ann@example.com", to.getObjects().get(0).getJid());
    }

    @Test
    public void aConversationOpensInItsHost() throws Exception {
        signIn();
        Message said = new Message();
        said.setMsgId("m-1");
        said.setType("chat");
        said.setFrom(UmsServer.PEER_USER);
        said.setTo(HttpManager.getInstance().getUserJid());
        said.setBody("ok :-) see you");
        said.setCreatedTs(System.currentTimeMillis());
        // As the history sync (HttpManager.getAllMessages) stores what the peer sent.
        MessageHistoryManager.getInstance().storeMessages(List.of(said));
        // As a contact's chat button opens it (FavoritesFragment.openContact).
        MessageBean chat = org.belrito.iris.util.Utils.createChatMessage(UmsServer.PEER_USER, null);
        MessageHistoryManager.getInstance().assignWindow(chat);
        home.openMessage(chat);
        CallHistoryFragment conversation = content(CallHistoryFragment.class);
        waitFor(() -> conversation.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChatFragment));
        assertEquals(UmsServer.PEER_USER, conversation.getSelectedMessage().getTo());
        // The stored history shows, its emoticon as emoji, under the day's header.
        waitFor(() -> find(conversation.getView(), "ok \uD83D\uDE42 see you") != null);
        assertTrue(find(conversation.getView(), "Today") != null);
    }

    @Test
    public void clearingASystemNotificationRemovesIt() throws Exception {
        SystemNotificationManager.getInstance().addNotification(new ErrorInfo(1001, "Call settings failed", System.currentTimeMillis()));
        SystemNotificationsActivity screen = Robolectric.buildActivity(SystemNotificationsActivity.class).setup().get();
        idle();
        View clear = screen.findViewById(R.id.clear);
        clear.performClick();
        idle();
        assertEquals(0, SystemNotificationManager.getInstance().getCount());
    }
}
