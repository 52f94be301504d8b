package org.belrito.iris.fragment;

import static org.belrito.iris.app.DemoSession.idle;
import static org.belrito.iris.app.DemoSession.waitFor;
import static org.belrito.iris.fragment.ScreensTest.dialog;
import static org.belrito.iris.fragment.ScreensTest.find;
import static org.belrito.iris.fragment.ScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ca.bell.btcmobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the user's config turns on, as the home screen opens it, signed in as the demo user: the
 * web call settings page, the support links, the hub's pages, the guest link and invitation of the
 * user's room, and the app update check, all from the config the demo servers serve.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {

    private DemoServers demo;
    private DemoSession session;
    private HomeScreenActivity home;

    private void signIn() throws Exception {
        if (demo == null) {
            demo = DemoServers.start();
        }
        session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        home = session.home;
    }

    @After
    public void signOut() throws InterruptedException {
        DemoSession.end(session, demo);
    }

    private static String loadedUrl(Fragment page) {
        return shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void webCallSettingsLoadTheServersPage() throws Exception {
        signIn();
        home.navigateByOption(-1, 1034, null, null);
        WebCallSettingsFragment settings = session.content(WebCallSettingsFragment.class);
        WebView page = settings.getView().findViewById(R.id.webview);
        waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertEquals(demo.getServerAddress() + "pages/call-settings", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Call settings</h1><p>Dana Demo</p>"));
    }

    @Test
    public void aSupportLinkOpensItsPage() throws Exception {
        signIn();
        home.navigateByOption(-1, 1018, null, null);
        SupportLinksFragment links = session.content(SupportLinksFragment.class);
        waitFor(() -> find(links.getView(), "Support") != null);
        tapRow(links.getView(), "Support");
        WebLinkFragment page = dialog(home, WebLinkFragment.class, WebLinkFragment.TAG);
        waitFor(() -> (demo.getServerAddress() + "pages/support").equals(loadedUrl(page)));
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // a phone tall enough to show every settings row
    public void theHubsPagesOpenWithItsToken() throws Exception {
        signIn();
        waitFor(() -> HubManager.getInstance().getToken(true) != null);
        String token = HubManager.getInstance().getToken(true);
        // The settings screen's Hub row: the hub's settings page.
        home.navigateByOption(-1, 1015, null, null);
        DetailFragment settings = session.content(DetailFragment.class);
        waitFor(() -> find(settings.getView(), home.getString(R.string.UC_One_Hub)) != null);
        tapRow(settings.getView(), home.getString(R.string.UC_One_Hub));
        HubScreenFragment hub = session.content(HubScreenFragment.class);
        waitFor(() -> loadedUrl(hub) != null);
        assertTrue(loadedUrl(hub).startsWith(demo.getServerAddress() + "hub/settings?token=" + token + "&"));
        // A conversation's menu: the content the hub shares with the contact.
        session.openChat(UmsServer.PEER_USER);
        home.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu();
        assertTrue(menu.findItem(R.id.shared_content).isVisible());
        menu.performIdentifierAction(R.id.shared_content, 0);
        CallHistoryFragment conversation = session.content(CallHistoryFragment.class);
        waitFor(() -> conversation.getSelectedTab() == 1);
        Fragment shared = conversation.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BuddyFragment).findFirst().get();
        waitFor(() -> loadedUrl(shared) != null);
        assertTrue(loadedUrl(shared).startsWith(demo.getServerAddress() + "hub/client?token=" + token + "&"));
        assertTrue(loadedUrl(shared).endsWith("&buddyid=casey%40iris.example"));
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp")
    public void theUsersRoomHasAGuestLinkAndAnInvitation() throws Exception {
        demo = DemoServers.start();
        // the user's Meet-Me bridge, which the XSI server hands out
        demo.getXsi().getUser(DemoServers.USER).meetMeBridges.add(Map.of("bridgeId", "bridge-1", "name", "Team room",
                "phoneNumber", "5550160", "extension", "4321", "active", "true"));
        signIn();
        // The user's room as the own vCard's sync creates it on the messaging server, and the user's
        // subscriber details with it, as a licensed sign-in's download stores them (HttpManager.getSubscriberDetails).
        DemoSession.Answer<String> room = new DemoSession.Answer<>();
        HttpManager.getInstance().createRoomJid(DemoServers.USER).subscribe(room);
        waitFor(() -> room.value != null && ContactsManager.getInstance().getOwnContactInfo() != null);
        UCaaSSubscriberDetails own = new UCaaSSubscriberDetails();
        own.setContactId(ContactsManager.getInstance().getOwnContactInfo().getUserId());
        own.setMucroomJid(room.value);
        ((IrisApp) home.getApplication()).getDatabase().saveSubscribers(List.of(own));
        // The room list's refresh fetches the room's config.
        MUCManager.getInstance().refreshActiveRoomList();
        String guestLink = demo.getServerAddress() + "pages/guest/" + DemoServers.USER;
        waitFor(() -> MUCManager.getInstance().getGuestLink() != null);
        // The home screen's room bar, laid out before the room was known, shows Call my room and the room's entry once the
        // room list comes, and still after Home and back.
        BooleanSupplier roomBar = () -> home.findViewById(R.id.rooms_layout_root).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.callRoomId).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.joinRoomId).getVisibility() == View.VISIBLE;
        waitFor(roomBar);
        session.controller.pause().stop();
        session.controller.restart().start().resume();
        assertTrue(roomBar.getAsBoolean());
        home.navigateByOption(-1, 1015, null, null);
        DetailFragment settings = session.content(DetailFragment.class);
        waitFor(() -> find(settings.getView(), home.getString(R.string.my_room)) != null);
        tapRow(settings.getView(), home.getString(R.string.my_room));
        MeetingFragment meeting = session.content(MeetingFragment.class);
        waitFor(() -> find(meeting.getView(), guestLink) != null);
        assertTrue(find(meeting.getView(), "Hello,\nDana Demo invites you to a meeting.\nJoin online: " + guestLink + "\n") != null);
    }

    /** The home screen's update check with the server's app update set so. */
    private AlertDialog checkForUpdates(String mandatoryVersion, String recommendedVersion) throws Exception {
        DemoSession.end(session, demo); // an earlier check's
        demo = DemoServers.start();
        demo.getUms().setAppUpdate(mandatoryVersion, recommendedVersion);
        signIn();
        home.checkForUpdates();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aMandatoryUpdateIsRequired() throws Exception {
        // A required version with more parts than the app's 1.0 is newer too.
        AlertDialog update = checkForUpdates("1.0.1", null);
        assertNotNull(update);
        assertEquals("A new version is required. Update now.", shadowOf(update).getMessage().toString());
        update = checkForUpdates("1.1", null);
        assertEquals("A new version is required. Update now.", shadowOf(update).getMessage().toString());
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Back doesn't close it: only Update does.
        update.onBackPressed();
        idle();
        assertTrue(update.isShowing());
    }

    @Test
    public void aRecommendedUpdateCanBeCancelled() throws Exception {
        AlertDialog update = checkForUpdates(null, "1.1");
        assertEquals(home.getString(R.string.optional_update_message), shadowOf(update).getMessage().toString());
        assertEquals("Cancel", update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(update.isShowing());
    }

    @Test
    public void theCurrentVersionNeedsNoUpdate() throws Exception {
        assertNull(checkForUpdates("1.0", "1.0"));
    }
}
