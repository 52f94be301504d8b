package org.belrito.iris.http;

import static org.belrito.iris.app.DemoSession.idle;
import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.request.VCardsRequest;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.CallHistoryFragment;
import org.belrito.iris.fragment.ChatFragment;
import org.belrito.iris.fragment.ParticipantsFragment;
import org.belrito.iris.fragment.ScreensTest;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The messaging jobs as the app runs them against the demo servers: an access code they don't
 * know, refused before the sign-in; behind it (DemoSession, which registers the device) the hub's
 * token, and a message and a room invitation of one user that reach the other, who signs in after the
 * first has signed out, and what the other posts in the room reaches its owner, who answers there a guest
 * asking through the room's guest link and a user asking from his app; a joined room lists its
 * participants and, left, leaves the conversation list; once it needs the owner's approval, the user asks
 * from her app, is told of a rejection once, and joins once the owner accepts. (Another user's
 * presence is tested through the favourites screen, ScreensTest.)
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
        DemoSession.end(session, demo);
    }

    private void signIn(String user, String password) throws Exception {
        if (session != null) {
            session.signOut();
        }
        session = DemoSession.signIn(demo, user, password);
    }

    @Test
    public void anUnknownAccessCodeIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        PreLoginActivity screen = Robolectric.buildActivity(PreLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.userInput)).setText("NOPE");
        ((EditText) screen.findViewById(R.id.serverAddress)).setText(demo.getServerAddress());
        screen.findViewById(R.id.continueBtn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.invalid_access_code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theSignInFetchesTheHubToken() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        waitFor(() -> HubManager.getInstance().getToken(false) != null);
    }

    @Test
    public void aVCardAnswerThatComesAfterTheSignOutIsLeft() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        idle();
        HttpManager http = HttpManager.getInstance();
        VCardsRequest.VCard card = new VCardsRequest.VCard();
        card.setJid(UmsServer.PEER_USER);
        card.setTs("0");
        VCardsRequest request = new VCardsRequest();
        request.setVcards(List.of(card));
        http.fetchVCards(request, null, 0, false);
        // the answer waits on the main thread while the sign-out resets the clients (HomeScreenActivity.cleanUpData)
        ThreadPoolExecutor pool = (ThreadPoolExecutor) http.executor;
        Dispatcher requests = HttpConnections.getDispatcher();
        for (int i = 0; i < 500 && (pool.getCompletedTaskCount() < pool.getTaskCount()
                || requests.runningCallsCount() + requests.queuedCallsCount() > 0); i++) {
            Thread.sleep(20);
        }
        http.resetClients();
        idle();
    }

    @Test
    public void aMessageReachesTheOtherUser() throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        ChatFragment chat = session.openChat(UmsServer.PEER_USER);
        // Opened before the app knew the peer, the chat is titled with the peer's name once the directory has told it.
        CallHistoryFragment host = session.content(CallHistoryFragment.class);
        waitFor(() -> "Casey Colleague".contentEquals(host.getTitleView().getText()));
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
        ContentObserver listener = recorder(notices);
        DatabaseManager db = ((IrisApp) session.home.getApplication()).getDatabase();
        db.registerObserver(listener);
        session.push("NewText");
        waitFor(() -> notices.contains(Uri.parse(session.home.getString(R.string.contactsupdate))));
        idle();
        db.unregisterObserver(listener);
        assertTrue(session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChatFragment));
        // Signed in again, the sender finds its own message in the conversation with the receiver.
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        session.push("NewText");
        waitFor(() -> find("Lunch at noon?") != null);
        assertEquals(UmsServer.PEER_USER, find("Lunch at noon?").getWindowId());
    }

    /** An observer of the app's database that keeps the notices it is sent. */
    private static ContentObserver recorder(List<Uri> notices) {
        return new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notices.add(uri);
            }
        };
    }

    /** The chat on the screen whose compose field can be typed in. */
    private ChatFragment shownChat() {
        return (ChatFragment) session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ChatFragment && f.getView() != null
                        && f.getView().findViewById(R.id.sendMessage).hasOnClickListeners()
                        && f.getView().findViewById(R.id.messageComposeEdtText).isShown()
                        && f.getView().findViewById(R.id.messageComposeEdtText).getWidth() > 0).findFirst().orElse(null);
    }

    /** Whether the app has no request out, nor an answer whose callback the main thread has still to run. */
    private static boolean settled() {
        Dispatcher requests = HttpConnections.getDispatcher();
        if (requests.runningCallsCount() + requests.queuedCallsCount() > 0) {
            return false;
        }
        idle();
        return requests.runningCallsCount() + requests.queuedCallsCount() == 0;
    }

    public static MessageBean find(String body) {
        return MessageHistoryManager.getInstance().getAllMessages().stream()
                .filter(message -> body.equals(message.getBody())).findFirst().orElse(null);
    }

    /**
     * The owner's room, to which the owner invites the other user, who signs in (knowing the owner already or
     * not) and accepts the invitation that the push brings; the room is then among the user's joined rooms.
     */
    private String acceptRoomInvitation(boolean ownerKnown) throws Exception {
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        DemoSession.Answer<String> room = new DemoSession.Answer<>(), next = new DemoSession.Answer<>();
        HttpManager.getInstance().createRoomJid(DemoServers.USER).subscribe(room);
        waitFor(() -> room.value != null);
        HttpManager.getInstance().createRoomJid(DemoServers.USER).subscribe(next);
        waitFor(() -> next.value != null);
        demo.getUms().invite(room.value, DemoServers.USER, UmsServer.PEER_USER);
        if (ownerKnown) {
            // The owner writes to the user first.
            ChatFragment chat = session.openChat(UmsServer.PEER_USER);
            ((EditText) chat.getView().findViewById(R.id.messageComposeEdtText)).setText("Room at ten");
            chat.getView().findViewById(R.id.sendMessage).performClick();
            waitFor(() -> find("Room at ten") != null && find("Room at ten").getMsgStatus() == 2);
        }

        signIn(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        if (ownerKnown) {
            // The user knows the owner already, from the owner's message, before the UCaaS server that tells the room.
            session.push("NewText");
            waitFor(() -> find("Room at ten") != null && ContactsManager.getInstance().lookupContact(DemoServers.USER) != null);
        }
        // The access code's discovery stores the UCaaS server, whose directory gives the room's owner with the room.
        Thread discovery = new Thread(() -> HttpManager.getInstance()
                .callDiscover(DemoServers.ACCESS_CODE, demo.getServerAddress(), true, new DemoSession.Answer<>()));
        discovery.start();
        discovery.join();
        // The user accepts once the app has handled the invitation's push, which ends with the room list it
        // asks for: sent before the join, its answer could otherwise come after the join's own and leave the room out.
        // The sign-in's own fetches are done first, so that the room list awaited is the push's: a queue fetch still
        // out when she answers would show the invitation again, its row being kept until the join's answer.
        waitFor(UmsJobsTest::settled);
        List<Uri> notices = new CopyOnWriteArrayList<>();
        ContentObserver listener = recorder(notices);
        DatabaseManager db = ((IrisApp) session.home.getApplication()).getDatabase();
        db.registerObserver(listener);
        session.push("MucInvite");
        waitFor(() -> session.home.getDialog() != null && session.home.getDialog().isShowing()
                && notices.contains(Uri.parse(session.home.getString(R.string.mucroomlistupdate))));
        db.unregisterObserver(listener);
        ((AlertDialog) session.home.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> MUCManager.getInstance().getActiveRoomIds() != null
                && MUCManager.getInstance().getActiveRoomIds().contains(room.value));
        // The server tells of the join, as of every room event, by a push.
        session.push("MUC_SELF_JOIN");
        // The answered invitation is gone: an invitation to the owner's next room shows, and Ignore closes it.
        demo.getUms().invite(next.value, DemoServers.USER, UmsServer.PEER_USER);
        session.push("MucInvite");
        waitFor(() -> session.home.getDialog() != null && session.home.getDialog().isShowing());
        ((AlertDialog) session.home.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(session.home.getDialog() == null || !session.home.getDialog().isShowing());
        return room.value;
    }

    @Test
    public void anAcceptedRoomOpensFromTheConversationList() throws Exception {
        String room = acceptRoomInvitation(true);
        // The room's row in the conversation list, named after its owner beside the earlier chat, is tapped.
        RecyclerView conversations = session.home.findViewById(R.id.mesgHistoryListView);
        waitFor(() -> roomRow(conversations) != null);
        roomRow(conversations).performClick();
        CallHistoryFragment host = session.content(CallHistoryFragment.class);
        waitFor(() -> host.getSelectedMessage() != null && room.equals(host.getSelectedMessage().getWindowId()));
        // The conversation list may also open the newly joined room by itself (the room the join made
        // pending), in place of the chat the tap opened: the user types in the room chat on the screen.
        waitFor(() -> shownChat() != null);
        ChatFragment chat = shownChat();
        ((EditText) chat.getView().findViewById(R.id.messageComposeEdtText)).setText("Agenda is up");
        chat.getView().findViewById(R.id.sendMessage).performClick();
        waitFor(() -> find("Agenda is up") != null && find("Agenda is up").getMsgStatus() == 2);

        signIn(DemoServers.USER, DemoServers.PASSWORD);
        session.push("NewText");
        waitFor(() -> find("Agenda is up") != null);
        assertEquals(UmsServer.PEER_USER, find("Agenda is up").getFrom());
        assertEquals(room, find("Agenda is up").getWindowId());
        // A guest asks to join through the room's guest link, and another user from his app; the owner, told by push,
        // answers each in the room's participants as it shows there (one a room at a time, in no set order):
        // the request is accepted on the server, and the guest, rejected, leaves the list.
        demo.getUms().addUser("robin@iris.example", "robin-pass-1", "Robin", "Roe");
        send(demo.getServerAddress() + "pages/guest/" + DemoServers.USER, null, "name=Sam+Guest");
        send(demo.getServerAddress() + "v1/muc/iris.example/" + room + "/authorise", "robin@iris.example:robin-pass-1",
                "{\"owner\":\"" + DemoServers.USER + "\",\"firstName\":\"Robin\",\"lastName\":\"Roe\",\"timeout\":\"60\"}");
        session.push("GcJoin");
        session.push("MUC_JOIN_REQUEST");
        openParticipants();
        for (int i = 0; i < 2; i++) {
            waitFor(() -> participants() != null && (shown("Robin Roe") != null || shown("Sam Guest") != null));
            String name = shown("Robin Roe") != null ? "Robin Roe" : "Sam Guest";
            ((View) shown(name).getParent()).findViewById(name.equals("Robin Roe") ? R.id.accept : R.id.reject).performClick();
            waitFor(() -> shown(name) == null);
        }
        assertTrue(send(demo.getServerAddress() + "v1/muc/robin@iris.example/queue", "robin@iris.example:robin-pass-1", null)
                .contains("join_accepted"));
    }

    /** The owner's room chat, opened from the conversation list, and its View participants. */
    private void openParticipants() throws InterruptedException {
        session.openConversation("Dana Demo");
        session.home.invalidateOptionsMenu();
        idle();
        ((Toolbar) session.home.findViewById(R.id.content_tool_bar)).getMenu().performIdentifierAction(R.id.action_view_participants, 0);
    }

    /** The text shown in the room's participants. */
    private View shown(String text) {
        return ScreensTest.find(participants().getView(), text);
    }

    /** A page's form or another client's request to the demo servers, as the user "id:password" if given; a GET without a body. */
    private static String send(String url, String user, String body) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (user != null) {
            request.header("Authorization", Credentials.basic(user.split(":")[0], user.split(":")[1]));
        }
        if (body != null) {
            request.post(RequestBody.create(MediaType.get(user == null ? "application/x-www-form-urlencoded" : "application/json"), body));
        }
        try (Response answer = new OkHttpClient().newCall(request.build()).execute()) {
            return answer.body().string();
        }
    }

    @Test
    public void aJoinedRoomListsItsParticipantsAndLeavesTheListWhenLeft() throws Exception {
        String room = acceptRoomInvitation(false);
        // The list opens the newly joined room by itself once (the room the join made pending); then the user opens it.
        waitFor(() -> MUCManager.getInstance().getPendingRoomJid() == null);
        session.openConversation("Dana Demo");
        // The room chat's menu: View participants lists the owner and the user.
        session.home.invalidateOptionsMenu();
        idle();
        ((Toolbar) session.home.findViewById(R.id.content_tool_bar)).getMenu().performIdentifierAction(R.id.action_view_participants, 0);
        waitFor(() -> participants() != null && ScreensTest.find(participants().getView(), "Dana Demo") != null
                && ScreensTest.find(participants().getView(), "Casey Colleague") != null);
        participants().dismiss();
        // The room's Leave button in the conversation list: the room leaves the server's list and the conversation list.
        RecyclerView conversations = session.home.findViewById(R.id.mesgHistoryListView);
        conversations.getChildAt(0).findViewById(R.id.leaveRoom).performClick();
        waitFor(() -> !MUCManager.getInstance().getActiveRoomIds().contains(room)
                && conversations.getAdapter().getItemCount() == 0);
        // The room now lets another user in only once its owner accepts: the user asks from her chat with the owner
        // (its Join room), which offers to request access.
        demo.getUms().setJoinRequiresApproval(room, true);
        session.openChat(DemoServers.USER);
        CallHistoryFragment host = session.content(CallHistoryFragment.class);
        waitFor(() -> "Dana Demo".contentEquals(host.getTitleView().getText()));
        session.home.invalidateOptionsMenu();
        idle();
        ((Toolbar) session.home.findViewById(R.id.content_tool_bar)).getMenu().performIdentifierAction(R.id.action_new_broadcast, 0);
        askForAccess();
        // The owner rejects it from another client of hers: the user's app tells her once, by the owner's name, and
        // she asks again from it.
        send(demo.getServerAddress() + "v1/muc/iris.example/" + room + "/subscribers/" + UmsServer.PEER_USER + "/reject",
                DemoServers.USER + ":" + DemoServers.PASSWORD, "{}");
        List<Uri> notices = new CopyOnWriteArrayList<>();
        ContentObserver listener = recorder(notices);
        MUCManager.getInstance().registerObserver(listener);
        session.push("MUC_JOIN_REJECTED");
        waitFor(() -> dialog("Dana Demo's room") != null);
        notices.clear();
        session.push("MUC_JOIN_REJECTED");
        waitFor(() -> notices.contains(Uri.parse(session.home.getString(R.string.mucgcjoinupdate))));
        idle();
        MUCManager.getInstance().unregisterObserver(listener);
        assertEquals(1, shownDialogs().filter(shown -> "Dana Demo's room".contentEquals(shadowOf(shown).getTitle())).count());
        askForAccess();
        // The owner accepts in the room's participants, and the user's app joins the room.
        signIn(DemoServers.USER, DemoServers.PASSWORD);
        session.push("MUC_JOIN_REQUEST");
        openParticipants();
        waitFor(() -> participants() != null && shown("Casey Colleague") != null);
        ((View) shown("Casey Colleague").getParent()).findViewById(R.id.accept).performClick();
        waitFor(() -> shown("Casey Colleague") == null);
        signIn(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        session.push("MUC_JOIN_ACCEPTED");
        waitFor(() -> MUCManager.getInstance().getActiveRoomIds() != null
                && MUCManager.getInstance().getActiveRoomIds().contains(room));
    }

    /** The user asks for access in the dialog of the owner's room, which sends the request. */
    private void askForAccess() throws InterruptedException {
        waitFor(() -> dialog("Dana Demo's room") != null);
        dialog("Dana Demo's room").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> shownDialogs().count() == 0);
    }

    /** The alert and progress dialogs on the screen. */
    private static Stream<AlertDialog> shownDialogs() {
        return ShadowAlertDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog && shown.isShowing())
                .map(shown -> (AlertDialog) shown);
    }

    /** The dialog of the given title on the screen. */
    private static AlertDialog dialog(String title) {
        return shownDialogs().filter(shown -> title.contentEquals(shadowOf(shown).getTitle())).findFirst().orElse(null);
    }

    /** The row of the conversation list that offers to leave a room, when it is named after the room's owner. */
    private static View roomRow(RecyclerView conversations) {
        for (int i = 0; i < conversations.getChildCount(); i++) {
            View row = conversations.getChildAt(i);
            if (row.findViewById(R.id.leaveRoom) != null && row.findViewById(R.id.leaveRoom).getVisibility() == View.VISIBLE
                    && "Dana Demo".contentEquals(((TextView) row.findViewById(R.id.full_name)).getText())) {
                return row;
            }
        }
        return null;
    }

    /** The room participants' dialog, as the shown room chat opens it. */
    private DialogFragment participants() {
        return session.home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof ChatFragment && f.isAdded())
                .map(f -> (DialogFragment) f.getChildFragmentManager().findFragmentByTag(ParticipantsFragment.TAG))
                .filter(f -> f != null && f.getView() != null).findFirst().orElse(null);
    }
}
