package org.belrito.iris.http;

import static org.belrito.iris.app.DemoSession.idle;
import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.widget.EditText;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.ChatFragment;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The messaging jobs as the app runs them against the demo servers: an access code they don't
 * know, refused before the sign-in; behind it (DemoSession, which registers the device) the hub's
 * token, and a message, presence and a room invitation of one user that reach the other, who signs
 * in after the first has signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class UmsJobsTest {

    private DemoServers demo;
    private DemoSession session;

    @Before
    public void startServers() throws Exception {
        demo = DemoServers.start();
    }

    @After
    public void stopServers() throws InterruptedException {
        if (session != null) {
            session.signOut();
        }
        demo.stop();
    }

    private void signIn(String user, String password) throws Exception {
        if (session != null) {
            session.signOut();
        }
        session = DemoSession.signIn(demo, user, password);
    }

    @Test
    public void anUnknownAccessCodeIsRefused() throws Exception {
        DemoSession.Answer<DynamicBrandingResponse> unknown = new DemoSession.Answer<>();
        Thread discovery = new Thread(() ->
                HttpManager.getInstance().callDiscover("NOPE", demo.getServerAddress(), true, unknown));
        discovery.start();
        discovery.join();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_access_code),
                unknown.error.getMessage());
    }

    @Test
    public void theSignInFetchesTheHubToken() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        waitFor(() -> HubManager.getInstance().getToken(false) != null);
    }

    @Test
    public void aMessageReachesTheOtherUser() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        ChatFragment chat = session.openChat(UmsServer.PEER_USER);
        ((EditText) chat.getView().findViewById(R.id.messageComposeEdtText)).setText("Lunch at noon?");
        chat.getView().findViewById(R.id.sendMessage).performClick();
        waitFor(() -> find("Lunch at noon?") != null && find("Lunch at noon?").getMsgStatus() == 2);

        signIn(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        session.push("NewText");
        waitFor(() -> find("Lunch at noon?") != null);
        assertEquals(DemoServers.USER, find("Lunch at noon?").getFrom());
        // The receiver's list names the conversation after the sender, and its chat stays open
        // through the contacts update that ends each message sync.
        session.openConversation("Dana Demo");
        List<Uri> notices = new CopyOnWriteArrayList<>();
        ContentObserver listener = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notices.add(uri);
            }
        };
        DatabaseManager db = ((IrisApp) session.home.getApplication()).getDatabase();
        db.registerObserver(listener);
        session.push("NewText");
        waitFor(() -> notices.contains(Uri.parse(session.home.getString(R.string.contactsupdate))));
        idle();
        db.unregisterObserver(listener);
        assertTrue(session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChatFragment));
    }

    private static MessageBean find(String body) {
        return MessageHistoryManager.getInstance().getAllMessages().stream()
                .filter(message -> body.equals(message.getBody())).findFirst().orElse(null);
    }

    @Test
    public void presenceIsReadByASubscriber() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        PresenceBean away = new PresenceBean();
        away.setShow("away");
        DemoSession.Answer<UMSResponse> published = new DemoSession.Answer<>();
        PresenceManager.getInstance().setPresenceRemote(2, away, published);
        waitFor(() -> published.value != null);

        signIn(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        HttpManager.getInstance().subscribePresence(DemoServers.USER);
        DemoSession.Answer<PresenceInfoResponse> read = new DemoSession.Answer<>();
        waitFor(() -> {
            PresenceManager.getInstance().requestPresence(DemoServers.USER, read);
            return PresenceManager.getInstance().getCachedPresence(DemoServers.USER) != null;
        });
        assertEquals("away", PresenceManager.getInstance().getCachedPresence(DemoServers.USER).getShow());
    }

    @Test
    public void anAcceptedRoomOpensFromTheConversationList() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        DemoSession.Answer<String> room = new DemoSession.Answer<>();
        HttpManager.getInstance().createRoomJid(DemoServers.USER).subscribe(room);
        waitFor(() -> room.value != null);
        demo.getUms().invite(room.value, DemoServers.USER, UmsServer.PEER_USER);

        signIn(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        session.push("MucInvite");
        waitFor(() -> session.home.getDialog() != null && session.home.getDialog().isShowing());
        ((AlertDialog) session.home.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MUCManager.getInstance().getActiveRoomIds() != null
                && MUCManager.getInstance().getActiveRoomIds().contains(room.value));
        // The server tells of the join, as of every room event, by a push.
        session.push("MUC_SELF_JOIN");
        session.openConversation(room.value);
        CallHistoryFragment host = (CallHistoryFragment) session.home.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        assertEquals(room.value, host.getSelectedMessage().getWindowId());
    }
}
