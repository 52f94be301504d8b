package org.belrito.iris.fragment;

import static org.belrito.iris.app.DemoSession.idle;
import static org.belrito.iris.app.DemoSession.onScreen;
import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.adapter.DirectoryRecyclerAdapter;
import org.belrito.iris.adapter.StickyHeaderAdapter;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.UmsJobsTest;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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
        DemoSession.end(session, demo);
    }

    static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type, String tag) throws InterruptedException {
        waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The view showing this text, found through the whole tree. */
    public static View find(View root, String text) {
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
    public static View tapRow(View root, String text) {
        View view = find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // a phone tall enough to show every settings row
    public void settingsOpenTheirScreens() throws Exception {
        signIn();
        home.navigateByOption(-1, 1015, null, null);
        DetailFragment settings = session.content(DetailFragment.class);
        waitFor(() -> find(settings.getView(), home.getString(R.string.auto_download)) != null);
        assertTrue(find(settings.getView(), home.getString(R.string.dialing_service)) != null);
        tapRow(settings.getView(), home.getString(R.string.auto_download));
        session.content(AutoDownloadFragment.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void callHistoryShowsEachCall() throws Exception {
        signInWithColleagues();
        home.navigateByOption(-1, 1010, null, null);
        CallHistoryFragment2 calls = session.content(CallHistoryFragment2.class);
        waitFor(() -> find(calls.getView(), "Robin Roe") != null && find(calls.getView(), "Casey Colleague") != null);
        // Each call of the server in a row of its own height: name, number and time in view, and
        // Delete only once the row is swiped open.
        for (Map<String, String> call : demo.getXsi().getUser(DemoServers.USER).callLogs) {
            View row = find(calls.getView(), call.get("name"));
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            assertEquals(row.findViewById(R.id.root).getMinimumHeight(), row.getHeight());
            assertTrue(onScreen(row.findViewById(R.id.full_name)));
            assertEquals(call.get("phoneNumber"), ((TextView) row.findViewById(R.id.number)).getText().toString());
            TextView time = row.findViewById(R.id.lastCallTime);
            assertTrue(onScreen(time));
            assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date.from(OffsetDateTime.parse(call.get("time")).toInstant())),
                    time.getText().toString());
            assertFalse(row.findViewById(R.id.swipeDelete).getGlobalVisibleRect(new Rect()));
        }
        View row = calls.getView().findViewById(R.id.swipe);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 30, 0));
        for (int x = 280; x >= 100; x -= 20) {
            row.dispatchTouchEvent(MotionEvent.obtain(now, now += 10, MotionEvent.ACTION_MOVE, x, 30, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 30, 0));
        View delete = row.findViewById(R.id.swipeDelete);
        waitFor(() -> onScreen(delete));
        // Delete removes the call on the server; the list, pulled to refresh, shows the other call in its place, closed.
        String deleted = ((TextView) row.findViewById(R.id.full_name)).getText().toString();
        List<Map<String, String>> callLogs = demo.getXsi().getUser(DemoServers.USER).callLogs;
        delete.performClick();
        waitFor(() -> callLogs.size() == 1);
        SwipeRefreshLayout pulled = ((SuperRecyclerView) calls.getView().findViewById(R.id.call_list)).getSwipeToRefresh();
        pull(pulled, calls);
        waitFor(() -> find(calls.getView(), deleted) == null && find(calls.getView(), callLogs.get(0).get("name")) != null);
        assertTrue(onScreen(find(calls.getView(), callLogs.get(0).get("name"))));
        assertFalse(calls.getView().findViewById(R.id.swipeDelete).getGlobalVisibleRect(new Rect()));
        // The refresh ends with the new list, and the list can be pulled again.
        waitFor(() -> !pulled.isRefreshing());
        String other = callLogs.remove(0).get("name");
        pull(pulled, calls);
        waitFor(() -> find(calls.getView(), other) == null);
        // A call from a caller that the server gives as Unavailable: its profile, and then its row, name no colleague.
        callLogs.add(new HashMap<>(Map.of("callLogId", "1003:0", "type", "received", "countryCode", "1",
                "phoneNumber", "Unavailable", "name", "Unavailable", "time", "2024-05-01T12:00:00.000-04:00")));
        waitFor(() -> !pulled.isRefreshing());
        pull(pulled, calls);
        waitFor(() -> find(calls.getView(), "Unavailable") != null);
        tapRow(calls.getView(), "Unavailable");
        ContactDetailDialog profile = dialog(home, ContactDetailDialog.class, "ContactDetailDialogFragment");
        waitFor(() -> profile.getDialog() != null && find(profile.getDialog().getWindow().getDecorView(), "Unavailable") != null);
        idle();
        assertTrue(find(calls.getView(), "Unavailable") != null);
    }

    /**
     * A pull to refresh, as the list's refresh layout ends one (under this host its spinner's animation, on whose
     * end it calls the listener, is not drawn): taken only while the list isn't refreshing.
     */
    private static void pull(SwipeRefreshLayout list, SwipeRefreshLayout.OnRefreshListener listener) {
        assertFalse(list.isRefreshing());
        list.setRefreshing(true);
        listener.onRefresh();
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp")
    public void sendLogsOffersTheZippedLog() throws Exception {
        signIn();
        home.navigateByOption(-1, 1015, null, null);
        DetailFragment settings = session.content(DetailFragment.class);
        waitFor(() -> find(settings.getView(), home.getString(R.string.email_logs)) != null);
        tapRow(settings.getView(), home.getString(R.string.email_logs));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) { // after the home screen's permission request
            chooser = shadowOf(home).getNextStartedActivity();
        }
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile zip = new ZipFile(new File(home.getExternalFilesDir(null), log.getLastPathSegment()))) {
            assertTrue(zip.entries().nextElement().getName().endsWith(".log"));
        }
    }

    /**
     * Switches forwarding Always on with the given number on its screen, as the menu opens it, as soon as it shows
     * its rows, and saves once the other forwardings' rows show theirs.
     */
    private void saveForwardingAlways(String number) throws Exception {
        signIn();
        CallForwardFragment forward;
        synchronized (demo.getXsi()) { // the server answers nothing yet: a tap on Save before the setting has come
            home.navigateByOption(-1, 1013, null, null);
            forward = session.content(CallForwardFragment.class);
            forward.getCancelView().performClick();
        }
        waitFor(() -> forward.getView() != null && forward.getView().findViewById(R.id.editText) != null
                && forward.getView().findViewById(R.id.editText).isShown());
        // What the user has not touched yet shows the server's: the first rows shown carry its number, which that tap
        // left as it was.
        assertEquals("+15550199", ((EditText) forward.getView().findViewById(R.id.editText)).getText().toString());
        assertEquals("+15550199", demo.getXsi().getUser(DemoServers.USER).services.get("Call Forwarding Always").get("forwardToPhoneNumber"));
        ((CompoundButton) forward.getView().findViewById(R.id.slideswitch)).setChecked(true);
        ((EditText) forward.getView().findViewById(R.id.editText)).setText(number);
        waitFor(() -> CallSettingsManager.getInstance().getFeature(CallSettingsManager.CFA).isSynced()
                && CallSettingsManager.getInstance().getFeature(CallSettingsManager.CFB).isSynced());
        idle();
        // The rows of the other forwardings, not edited, show the server's: When busy is on.
        View busy = (View) find(forward.getView(), home.getString(R.string.call_forward_busy)).getParent();
        assertEquals(home.getString(R.string.on), ((TextView) busy.findViewById(R.id.status)).getText().toString());
        forward.getCancelView().performClick();
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // tall enough to show every forwarding row
    public void callForwardingIsSavedOnTheServer() throws Exception {
        saveForwardingAlways("+15550142");
        XsiServer.User user = demo.getXsi().getUser(DemoServers.USER);
        waitFor(() -> "true".equals(user.services.get("Call Forwarding Always").get("active")));
        assertEquals("+15550142", user.services.get("Call Forwarding Always").get("forwardToPhoneNumber"));
        // No answer, opened from the forwarding screen's row: switched on, a number, then 4 rings on the ring screen,
        // which comes back to the edited rows; Save sends them all.
        waitFor(() -> !(shown() instanceof CallForwardFragment));
        home.navigateByOption(-1, 1013, null, null);
        waitFor(() -> shown() instanceof CallForwardFragment && shown().getView() != null
                && find(shown().getView(), home.getString(R.string.call_forward_no_answer)) != null);
        Fragment always = shown();
        tapRow(always.getView(), home.getString(R.string.call_forward_no_answer));
        waitFor(() -> shown() instanceof CallForwardFragment && shown() != always && shown().getView() != null);
        CallForwardFragment noAnswer = (CallForwardFragment) shown();
        for (int id : new int[] {CallSettingsManager.CFA, CallSettingsManager.CFNA, CallSettingsManager.CFB, CallSettingsManager.CFNR}) {
            waitFor(() -> CallSettingsManager.getInstance().getFeature(id).isSynced());
        }
        idle();
        ((CompoundButton) noAnswer.getView().findViewById(R.id.slideswitch)).setChecked(true);
        ((EditText) noAnswer.getView().findViewById(R.id.editText)).setText("+15550279");
        tapRow(noAnswer.getView(), home.getString(R.string.number_of_rings));
        CallForwardRingFragment rings = session.content(CallForwardRingFragment.class);
        waitFor(() -> rings.getView() != null && find(rings.getView(), "4") != null);
        tapRow(rings.getView(), "4");
        waitFor(() -> shown() == noAnswer && noAnswer.getView() != null && find(noAnswer.getView(), "4") != null);
        assertTrue(((CompoundButton) noAnswer.getView().findViewById(R.id.slideswitch)).isChecked());
        assertEquals("+15550279", ((EditText) noAnswer.getView().findViewById(R.id.editText)).getText().toString());
        noAnswer.getCancelView().performClick();
        Map<String, String> saved = user.services.get("Call Forwarding No Answer");
        waitFor(() -> "true".equals(saved.get("active")));
        assertEquals("+15550279", saved.get("forwardToPhoneNumber"));
        assertEquals("4", saved.get("numberOfRings"));
    }

    /** The home screen's content. */
    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // tall enough to show every forwarding row
    public void anActiveForwardingWithoutNumberIsRefused() throws Exception {
        saveForwardingAlways("");
        waitFor(() -> SystemNotificationManager.getInstance().findNotification(-3) != null);
        assertEquals("An active forwarding needs the number calls go to",
                SystemNotificationManager.getInstance().findNotification(-3).getMessage());
        assertEquals("false", demo.getXsi().getUser(DemoServers.USER).services.get("Call Forwarding Always").get("active"));
        // The refused save stays on the screen, with what the user set.
        idle();
        assertTrue(shown() instanceof CallForwardFragment && ((CompoundButton) shown().getView().findViewById(R.id.slideswitch)).isChecked());
        // Spaces are no number either: the notice, dismissed, comes again.
        SystemNotificationManager.getInstance().removeNotification(-3, false);
        ((EditText) shown().getView().findViewById(R.id.editText)).setText("   ");
        ((CallForwardFragment) shown()).getCancelView().performClick();
        waitFor(() -> SystemNotificationManager.getInstance().findNotification(-3) != null);
        assertEquals("An active forwarding needs the number calls go to",
                SystemNotificationManager.getInstance().findNotification(-3).getMessage());
        assertEquals("false", demo.getXsi().getUser(DemoServers.USER).services.get("Call Forwarding Always").get("active"));
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // tall enough to show every row of a location's form
    public void anAnywhereLocationAddedOnItsScreenReachesTheServer() throws Exception {
        AnywhereFragment anywhere = openAnywhere();
        // A location's row opens it to be edited; "Add location" opens an empty form.
        tapRow(anywhere.getView(), "Home office");
        LocationEditFragment edit = session.content(LocationEditFragment.class);
        assertEquals("+15550122", edit.getArguments().getString("telephonenumber"));
        // Edited to a blank number, it is refused as an added one is, and the server keeps it.
        waitFor(() -> edit.getView() != null && find(edit.getView(), home.getString(R.string.telephone_no)) != null);
        field(edit, R.string.telephone_no).setText("   ");
        edit.getCancelView().performClick();
        waitFor(() -> SystemNotificationManager.getInstance().findNotification(4012) != null);
        assertEquals("A location needs the number calls go to", SystemNotificationManager.getInstance().findNotification(4012).getMessage());
        assertTrue(shown() == edit && demo.getXsi().getUser(DemoServers.USER).anywhereLocations.get(0).get("phoneNumber").equals("+15550122"));
        SystemNotificationManager.getInstance().clearNotifications();
        // Delete location, on the same form after the refused save, deletes it on the server.
        XsiServer.User user = demo.getXsi().getUser(DemoServers.USER);
        tapRow(edit.getView(), home.getString(R.string.delete_location));
        waitFor(() -> user.anywhereLocations.isEmpty());
        AnywhereFragment back = session.content(AnywhereFragment.class);
        waitFor(() -> back.getView() != null && find(back.getView(), home.getString(R.string.add_location)) != null);
        tapRow(back.getView(), home.getString(R.string.add_location));
        LocationEditFragment add = session.content(LocationEditFragment.class);
        waitFor(() -> add.getView() != null && find(add.getView(), home.getString(R.string.description)) != null);
        assertNull(add.getArguments().getString("telephonenumber"));
        // Saved without a number, it is refused with a notice, and the form stays to be mended.
        field(add, R.string.description).setText("Potting shed");
        add.getCancelView().performClick();
        waitFor(() -> SystemNotificationManager.getInstance().findNotification(4012) != null);
        assertEquals("A location needs the number calls go to", SystemNotificationManager.getInstance().findNotification(4012).getMessage());
        assertTrue(shown() == add && user.anywhereLocations.isEmpty());
        field(add, R.string.telephone_no).setText("+15550133");
        field(add, R.string.description).setText("Phone");
        add.getCancelView().performClick();
        waitFor(() -> user.anywhereLocations.size() == 1);
        assertEquals("+15550133", user.anywhereLocations.get(0).get("phoneNumber"));
        assertEquals("Phone", user.anywhereLocations.get(0).get("description"));
    }

    @Test
    public void anywheresAllLocationsSwitchTurnsTheServiceOffOnSave() throws Exception {
        AnywhereFragment anywhere = openAnywhere();
        ((CompoundButton) row(anywhere, R.string.alert_all_locations).findViewById(R.id.slideswitch)).setChecked(false);
        anywhere.getCancelView().performClick();
        Map<String, String> service = demo.getXsi().getUser(DemoServers.USER).services.get("BroadWorks Anywhere");
        waitFor(() -> "false".equals(service.get("active")));
    }

    /** The Anywhere screen of the signed-in demo user, its locations shown and synced. */
    private AnywhereFragment openAnywhere() throws Exception {
        signIn();
        waitFor(() -> CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE).isSynced());
        home.launchDefaultScreen();
        AnywhereFragment anywhere = session.content(AnywhereFragment.class);
        waitFor(() -> find(anywhere.getView(), "Home office") != null
                && CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE).isSynced());
        return anywhere;
    }

    /** The text field of the settings row with this label. */
    private EditText field(Fragment screen, int label) {
        return row(screen, label).findViewById(R.id.editText);
    }

    /** The settings row with this label. */
    private View row(Fragment screen, int label) {
        return row(screen, home.getString(label));
    }

    /** The list row that shows this text. */
    private static View row(Fragment screen, String text) {
        View row = find(screen.getView(), text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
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
        // VoIP calling (the VoIP switch), but no voicemail; its support links have one entry.
        assertEquals(List.of("-", "Call history", "Favorites", "Groups", "Directory", "-", "Call settings", "Call forwarding",
                "Personal assistant", "Use VoIP", "-", "Support links", "-", "Settings", "Change password", "About", "Help", "Sign out"), labels);
    }

    @Test
    public void comingBackToTheAppLeavesPlayServicesItsOwnCheck() throws Exception {
        signIn();
        session.controller.pause().stop();
        session.controller.restart().start().resume();
        // The location client's connect on coming back: Play services, missing here, say so as on a device without them.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("without Google Play services"));
    }

    @Test
    public void dialPadCollectsDigits() throws Exception {
        signIn();
        home.navigateByOption(-1, 1009, null, null);
        DialpadFragment dialpad = session.content(DialpadFragment.class);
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
        // The session goes on with the new password, which alone the server now takes: the next XSI screen
        // loads what the server holds, with no "Unauthorized".
        demo.getXsi().getUser(DemoServers.USER).anywhereLocations.get(0).put("description", "Lake house");
        waitFor(() -> CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE).isSynced());
        home.launchDefaultScreen();
        AnywhereFragment anywhere = session.content(AnywhereFragment.class);
        waitFor(() -> find(anywhere.getView(), "Lake house") != null);
        assertNull(SystemNotificationManager.getInstance().findNotification(-2));
    }

    @Test
    public void onlyAPasswordAboutToExpireGetsTheReminder() throws Exception {
        signIn();
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertNull(home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
        session.signOut();
        demo.getXsi().getUser(UmsServer.PEER_USER).passwordExpiresDays = 2;
        session = DemoSession.signIn(demo, UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        String reminder = home.getString(R.string.password_expiry_message, 2L);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && reminder.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(session.home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
        // An expired password gets one Change password screen, also after Home and back, and none once it is changed.
        session.signOut();
        demo.getXsi().getUser(UmsServer.PEER_USER).passwordExpiresDays = 0;
        session = DemoSession.signIn(demo, UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        session.controller.pause().stop().restart().start().resume();
        View view = dialog(session.home, UpdatePasswordFragment.class, UpdatePasswordFragment.TAG).getView();
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertEquals(1, session.home.getSupportFragmentManager().getFragments().stream().filter(UpdatePasswordFragment.class::isInstance).count());
        ((EditText) view.findViewById(R.id.old_password)).setText(UmsServer.PEER_PASSWORD);
        ((EditText) view.findViewById(R.id.new_password)).setText("new-pass-2");
        ((EditText) view.findViewById(R.id.confirm_password)).setText("new-pass-2");
        view.findViewById(R.id.toolbar_action_btn).performClick();
        waitFor(() -> session.home.getSupportFragmentManager().getFragments().stream().noneMatch(UpdatePasswordFragment.class::isInstance));
        session.controller.pause().stop().restart().start().resume();
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertNull(session.home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
    }

    @Test
    public void availabilityIsPublished() throws Exception {
        signIn();
        // Right after sign-in, with none picked, the own profile reads Available, as the server gives a connected user.
        home.openUserProfile();
        UserProfileFragment profile = dialog(home, UserProfileFragment.class, UserProfileFragment.TAG);
        waitFor(() -> profile.getView() != null && find(profile.getView(), home.getString(R.string.status_online)) != null);
        home.navigateByOption(-1, 1031, null, null);
        IntroFragment availability = dialog(home, IntroFragment.class, IntroFragment.TAG);
        waitFor(() -> availability.getView() != null);
        tapRow(availability.getView(), "Away");
        waitFor(() -> PresenceManager.getInstance().getPresence() != null
                && home.getString(R.string.internal_status_away).equals(PresenceManager.getInstance().getPresence().getShow()));
        // From the own profile's availability row: a status message, then Busy, which the own presence takes with the message.
        IntroFragment picker = openPicker(profile);
        picker.getView().getRootView().findViewById(R.id.toolbar_action_btn).performClick();
        MoodDialogFragment mood = dialog(home, MoodDialogFragment.class, MoodDialogFragment.TAG);
        waitFor(() -> mood.getView() != null && mood.getView().findViewById(R.id.edittext_id) != null);
        ((EditText) mood.getView().findViewById(R.id.edittext_id)).setText("Boarding for Oslo");
        mood.getView().getRootView().findViewById(R.id.toolbar_action_btn).performClick();
        waitFor(() -> "Boarding for Oslo".equals(PresenceManager.getInstance().getPresence().getStatus()));
        waitFor(() -> find(profile.getView(), "Boarding for Oslo") != null); // the open profile shows it
        tapRow(openPicker(profile).getView(), "Busy");
        waitFor(() -> home.getString(R.string.internal_status_dnd).equals(PresenceManager.getInstance().getPresence().getShow()));
        assertEquals("Boarding for Oslo", PresenceManager.getInstance().getPresence().getStatus());
        // Opened again, the profile shows the presence as the server keeps it for colleagues too.
        UserProfileFragment again = reopen(profile);
        waitFor(() -> find(again.getView(), "Busy") != null && find(again.getView(), "Boarding for Oslo") != null);
        // Automatic leaves the presence to the server, which gives the connected user's: Available.
        IntroFragment automatic = openPicker(again);
        tapRow(automatic.getView(), "Automatic");
        waitFor(() -> !automatic.isAdded());
        UserProfileFragment last = reopen(again);
        waitFor(() -> find(last.getView(), home.getString(R.string.status_online)) != null);
    }

    /** The own profile, closed and opened again. */
    private UserProfileFragment reopen(UserProfileFragment profile) throws InterruptedException {
        profile.dismiss();
        home.openUserProfile();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG) != profile);
        return dialog(home, UserProfileFragment.class, UserProfileFragment.TAG);
    }

    /** The availability picker as the own profile's presence row opens it. */
    private static IntroFragment openPicker(UserProfileFragment profile) throws InterruptedException {
        Fragment shown = profile.getChildFragmentManager().findFragmentByTag(IntroFragment.TAG);
        waitFor(() -> profile.getView() != null && profile.getView().findViewById(R.id.presence_root) != null);
        profile.getView().findViewById(R.id.presence_root).performClick();
        waitFor(() -> profile.getChildFragmentManager().findFragmentByTag(IntroFragment.TAG) != shown
                && profile.getChildFragmentManager().findFragmentByTag(IntroFragment.TAG).getView() != null);
        return (IntroFragment) profile.getChildFragmentManager().findFragmentByTag(IntroFragment.TAG);
    }

    /**
     * Signed in with two colleagues in the directory (XSI) who also use messaging, the UCaaS server
     * found through the access code as the access-code screen's discovery stores it: the UCaaS
     * build searches its directory there. (The sign-in took the device config: the UCaaS server
     * gives its client config to no unlicensed user.)
     */
    private void signInWithColleagues() throws Exception {
        signIn();
        colleaguesAndAccessCode();
    }

    /** Two more colleagues on the servers, and the access code given, as the access-code screen gives it. */
    private void colleaguesAndAccessCode() throws Exception {
        demo.getXsi().addUser("quinn@iris.example", "quinn-pass-1", "Quinn", "Harlow", "+15550103", "103");
        demo.getUms().addUser("quinn@iris.example", "quinn-pass-1", "Quinn", "Harlow");
        demo.getXsi().addUser("quentin@iris.example", "quentin-pass-1", "Quentin", "Marsh", "+15550104", "104");
        demo.getUms().addUser("quentin@iris.example", "quentin-pass-1", "Quentin", "Marsh");
        DemoSession.Answer<DynamicBrandingResponse> branding = new DemoSession.Answer<>();
        Thread discovery = new Thread(() -> HttpManager.getInstance()
                .callDiscover(DemoServers.ACCESS_CODE, demo.getServerAddress(), true, branding));
        discovery.start();
        discovery.join();
    }

    /** The directory as the side menu opens it, searching as the user types in its search field. */
    private DirectoryFragment searchDirectory(String query) throws InterruptedException {
        if (!(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DirectoryFragment)) {
            home.navigateByOption(-1, 1007, null, null);
        }
        DirectoryFragment directory = session.content(DirectoryFragment.class);
        home.onQueryTextChange(query);
        return directory;
    }

    /** The list's rows on screen as "section: name", each under the header the list's section headers give it. */
    private static List<String> sections(RecyclerView list) {
        DirectoryRecyclerAdapter rows = (DirectoryRecyclerAdapter) list.getAdapter();
        List<ChatContact> items = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            items.add((ChatContact) rows.getItemAt(i));
        }
        StickyHeaderAdapter headers = new StickyHeaderAdapter(items);
        RecyclerView.ViewHolder header = headers.onCreateViewHolder(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.first_name);
            if (name != null && name.isShown()) {
                headers.onBindViewHolder(header, list.getChildAdapterPosition(list.getChildAt(i)));
                shown.add(((TextView) header.itemView.findViewById(R.id.messages_header)).getText() + ": " + name.getText());
            }
        }
        return shown;
    }

    /** Opens a directory result's contact profile, as a tap on its row does. */
    private ContactDetailDialog openProfile(DirectoryFragment directory, String name) throws InterruptedException {
        waitFor(() -> find(directory.getView(), name) != null);
        tapRow(directory.getView(), name);
        ContactDetailDialog profile = dialog(home, ContactDetailDialog.class, "ContactDetailDialogFragment");
        waitFor(() -> profile.getView() != null && find(profile.getView(), home.getString(R.string.add_to_favorite)) != null);
        return profile;
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // a phone tall enough to show every profile row
    public void theDirectoryFindsColleaguesWhoBecomeFavourites() throws Exception {
        signIn();
        // Without the access code the directory searches the XSI server's directories that the config enables.
        DirectoryFragment directory = searchDirectory("Robin");
        // Robin, whom the sign-in stored, is a quick result once, and the server's row of him is under Directory.
        RecyclerView list = directory.getView().findViewById(R.id.directory_list);
        waitFor(() -> sections(list).equals(List.of(home.getString(R.string.quick_results) + ": Robin Roe",
                home.getString(R.string.directory) + ": Robin Roe")));
        colleaguesAndAccessCode();
        searchDirectory("zqxw");
        waitFor(() -> find(directory.getView(), home.getString(R.string.no_matches_found)) != null);
        searchDirectory("Qu");
        waitFor(() -> find(directory.getView(), "Quentin Marsh") != null && find(directory.getView(), "Quinn Harlow") != null);
        for (String other : new String[] {"Dana Demo", "Casey Colleague", "Robin Roe"}) {
            assertNull(find(directory.getView(), other));
        }

        ContactDetailDialog profile = openProfile(directory, "Quinn Harlow");
        assertTrue(onScreen(find(profile.getView(), "+1-555-0103")));
        tapRow(profile.getView(), home.getString(R.string.add_to_favorite));
        waitFor(() -> demo.getUms().getContactStorage(DemoServers.USER).contains("<favourite ")
                && demo.getUms().getContactStorage(DemoServers.USER).contains(">quinn@iris.example<"));
        waitFor(() -> find(profile.getView(), home.getString(R.string.remove_favorite)) != null);
        tapRow(profile.getView(), home.getString(R.string.remove_favorite));
        waitFor(() -> !demo.getUms().getContactStorage(DemoServers.USER).contains("<favourite "));
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp")
    public void aFavouriteShowsItsOwnersPresence() throws Exception {
        signInWithColleagues();
        ContactDetailDialog profile = openProfile(searchDirectory("Harlow"), "Quinn Harlow");
        tapRow(profile.getView(), home.getString(R.string.add_to_favorite));
        waitFor(() -> demo.getUms().getContactStorage(DemoServers.USER).contains("<favourite ")
                && ContactsManager.getInstance().isFavoriteContact("quinn@iris.example"));
        // Quinn's own client sets "away" with a note on the messaging server.
        setPresence("quinn@iris.example", "quinn-pass-1", "", "{\"show\":\"away\",\"priority\":0}");
        setPresence("quinn@iris.example", "quinn-pass-1", "/freetext", "{\"freeText\":\"Back at three\"}");
        home.navigateByOption(-1, 1005, null, null);
        FavoritesFragment favourites = session.content(FavoritesFragment.class);
        waitFor(() -> find(favourites.getView(), "Back at three") != null);
        assertTrue(onScreen(find(favourites.getView(), "Quinn Harlow")));
        assertEquals(home.getString(R.string.status_away),
                ((TextView) favourites.getView().findViewById(R.id.presence)).getText().toString());
    }

    @Test
    public void aMemberLeavesAGroupAndTheOthersStay() throws Exception {
        demo = DemoServers.start();
        // The address book of the user's other client: a group of two contacts and a member with no contact entry.
        String book = "<addressbook timestamp=\"5\"><contacts>"
                + "<contact id=\"ann-1\"><display_name>Ann Lee</display_name></contact>"
                + "<contact id=\"bob-2\"><display_name>Bob Ray</display_name></contact></contacts>"
                + "<groups><group q=\"0\" display_name=\"Team\" id=\"g1\"><member id=\"ann-1\"/><member id=\"bob-2\"/>"
                + "<member id=\"gone-3\"/></group></groups></addressbook>";
        String json = "{\"contactStorage\":\"" + java.util.Base64.getEncoder().encodeToString(book.getBytes())
                + "\",\"timestampBlob\":\"" + java.util.Base64.getEncoder().encodeToString("<timestamp>5</timestamp>".getBytes()) + "\"}";
        put(DemoServers.USER, DemoServers.PASSWORD, "v1/contactstorage", json);
        session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        home = session.home;
        // Coming back to the app fetches the messages and then the address book.
        session.controller.pause().stop();
        session.controller.restart().start().resume();
        waitFor(() -> !((IrisApp) home.getApplication()).getDatabase().getGroups().isEmpty());
        home.navigateByOption(-1, 1006, null, null);
        GroupsFragment groups = session.content(GroupsFragment.class);
        waitFor(() -> find(groups.getView(), "Team") != null);
        tapRow(groups.getView(), "Team");
        GroupMemberFragment members = session.content(GroupMemberFragment.class);
        waitFor(() -> find(members.getView(), "Bob Ray") != null);
        row(members, "Bob Ray").findViewById(R.id.swipeDelete).performClick();
        waitFor(() -> !demo.getUms().getContactStorage(DemoServers.USER).contains("<member id=\"bob-2\"/>"));
        String left = demo.getUms().getContactStorage(DemoServers.USER);
        assertTrue(left, left.contains("<member id=\"ann-1\"/>") && left.contains("<member id=\"gone-3\"/>"));
        waitFor(() -> find(members.getView(), "Bob Ray") == null);
    }

    /** A presence request of the user's own client to the messaging server. */
    private void setPresence(String user, String password, String part, String json) throws Exception {
        put(user, password, "v2/presence/" + user.split("@")[0] + "-phone" + part, json);
    }

    /** A PUT of another client of this user to the messaging server, which takes it. */
    private void put(String user, String password, String path, String json) throws Exception {
        okhttp3.Response answer = new OkHttpClient().newCall(new Request.Builder()
                .url(demo.getServerAddress() + path)
                .header("Authorization", Credentials.basic(user, password))
                .put(RequestBody.create(MediaType.get("application/json"), json)).build()).execute();
        assertEquals(200, answer.code());
    }

    @Test
    public void voicemailsArePlayedMarkedAndDeleted() throws Exception {
        signIn();
        XsiServer.User user = demo.getXsi().getUser(DemoServers.USER);
        Map<String, String> casey = user.voicemails.get(0);
        user.voicemails.add(new HashMap<>(Map.of("id", "vm2", "name", "Robin Roe", "address", "tel:+15550102",
                "time", "1714575600000", "duration", "65000", "read", "false")));
        // As a licensed sign-in leaves it: the test grants the client service that the server assigns no one.
        XsiSessionManager.getInstance().getPrimaryUser().getServices().add("BroadTouch Business Communicator Mobile - Audio");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        home.navigateByOption(-1, 1025, null, null);
        VoicemailFragment voicemail = session.content(VoicemailFragment.class);
        View list = voicemail.getView();
        waitFor(() -> find(list, "Robin Roe") != null && find(list, "Casey Colleague") != null);
        assertTrue(onScreen(find(list, "Robin Roe")));
        assertTrue(onScreen(find(list, org.belrito.iris.util.Utils.formatDateWithTime(1714570200000L))));
        TextView badge = voicemail.getUnreadCountView();
        assertEquals("2", badge.getText().toString());

        // The selected row shows its player and actions; the recording played is the server's.
        View row = tapRow(list, "Casey Colleague");
        View play = row.findViewById(R.id.voicemail_play_pause_button);
        View mark = row.findViewById(R.id.voicemail_mark_new_layout);
        assertTrue(play.isShown() && mark.isShown());
        play.performClick();
        File file = new File(org.belrito.iris.util.Utils.getRecordingPath(home, "vm1", 0));
        waitFor(() -> file.length() == user.voicemailMedia.get("vm1").length);
        assertArrayEquals(user.voicemailMedia.get("vm1"), Files.readAllBytes(file.toPath()));
        mark.performClick();
        waitFor(() -> "true".equals(casey.get("read")) && "1".contentEquals(badge.getText()));
        mark.performClick();
        waitFor(() -> "false".equals(casey.get("read")) && "2".contentEquals(badge.getText()));

        View delete = tapRow(list, "Robin Roe").findViewById(R.id.voicemail_delete_layout);
        assertTrue(delete.isShown());
        delete.performClick();
        waitFor(() -> user.voicemails.size() == 1 && "1".contentEquals(badge.getText()));
        // Mark all as read keeps the voicemails.
        shadowOf(home).clickMenuItem(R.id.action_mark_voicemail);
        waitFor(() -> "true".equals(casey.get("read")) && !badge.isShown());
        assertEquals(List.of(casey), user.voicemails);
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
        // A message is typed and sent from the compose row on the screen.
        EditText text = newChat.getView().findViewById(R.id.messageComposeEdtText);
        text.setText("Welcome aboard");
        assertTrue(onScreen(text) && onScreen(newChat.getView().findViewById(R.id.sendMessage)));
        newChat.getView().findViewById(R.id.sendMessage).performClick();
        waitFor(() -> UmsJobsTest.find("Welcome aboard") != null && UmsJobsTest.find("Welcome aboard").getMsgStatus() == 2);
        // The chat that opens is titled with the recipient.
        CallHistoryFragment conversation = session.content(CallHistoryFragment.class);
        waitFor(() -> conversation.getTitleView() != null && "Ann Lee".contentEquals(conversation.getTitleView().getText()));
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
        CallHistoryFragment conversation = session.content(CallHistoryFragment.class);
        waitFor(() -> conversation.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ChatFragment));
        assertEquals(UmsServer.PEER_USER, conversation.getSelectedMessage().getTo());
        // The stored history shows, its emoticon as emoji, under the day's header.
        waitFor(() -> find(conversation.getView(), "ok \uD83D\uDE42 see you") != null);
        assertTrue(find(conversation.getView(), "Today") != null);
    }

    @Test
    public void clearingASystemNotificationRemovesIt() throws Exception {
        signIn();
        SystemNotificationManager.getInstance().addNotification(new ErrorInfo(1001, "Call settings failed", System.currentTimeMillis()));
        SystemNotificationsActivity screen = Robolectric.buildActivity(SystemNotificationsActivity.class).setup().get();
        idle();
        View clear = screen.findViewById(R.id.clear);
        clear.performClick();
        idle();
        assertEquals(0, SystemNotificationManager.getInstance().getCount());
        // The side menu's image loses the mark of a notification (drawer_with_notification, of four layers).
        Drawable menu = ((Toolbar) home.findViewById(R.id.menu_tool_bar)).getNavigationIcon();
        assertFalse(menu instanceof LayerDrawable && ((LayerDrawable) menu).getNumberOfLayers() == 4);
    }
}
