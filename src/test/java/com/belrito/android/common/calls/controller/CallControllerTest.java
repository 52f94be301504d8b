package com.belrito.android.common.calls.controller;

import static org.belrito.iris.fragment.ScreensTest.find;
import static org.belrito.iris.fragment.ScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.prefs.PushSettings;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.RemoteParty;
import com.belrito.voipclient.SipEngineCall;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.common.ui.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.DialingServiceFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.UserProfileFragment;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.belrito.iris.util.Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The calling module as the app joins it (CallingModuleManager: CallingModule.init with the app's
 * callbacks, configure with the config the app downloads for the signed-in user and the licences
 * it works out for that user), over the VoIP engine stand-in, whose RemoteParty plays the other end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerTest {

    private static final String AUDIO_LICENCE = "BroadTouch Business Communicator Mobile - Audio";
    private static final String VIDEO_LICENCE = "BroadTouch Business Communicator Mobile - Video";

    private CallController controller;
    private HomeScreenActivity activity;
    private DemoServers demo;
    private DemoSession session;

    /**
     * The state a sign-in leaves behind the licence check: the demo user signed in, with the
     * config the app downloaded; the test's own call then gives the user's services the licensed
     * client service or takes it away, and the module takes up the licences again.
     */
    private void signIn(boolean licensed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE");
        if (session == null) {
            demo = DemoServers.start();
            // the user's Meet-Me bridge, which the XSI server hands out
            demo.getXsi().getUser(DemoServers.USER).meetMeBridges.add(Map.of("bridgeId", "bridge-1", "name", "Team room",
                    "phoneNumber", "5550160", "extension", "4321", "active", "true"));
            session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
            activity = session.home;
        }
        List<String> services = XsiSessionManager.getInstance().getPrimaryUser().getServices();
        services.remove(AUDIO_LICENCE);
        if (licensed) {
            services.add(AUDIO_LICENCE);
        }
        CallingModuleManager.getInstance().refreshConfiguration();
        controller = CallController.getInstance();
    }

    @Before
    public void startModule() throws Exception {
        // the phone's ringtone plays (the player can be prepared), so a ringing call's ringtone
        // stops with it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        signIn(true);
        // the new configuration's SIP login and the manager's SIP refresh both register, one after
        // the other
        await(() -> controller.isSipConnected());
        Thread.sleep(300);
        await(() -> controller.isSipConnected());
    }

    /** The module's session goes, as at a sign-out, so that no call setup is left to the next test. */
    @After
    public void stopModule() throws InterruptedException {
        // A ring's ringtone thread waits a second for Bluetooth: it ends in its own test, not in the next one's module.
        for (Thread ringtone : Thread.getAllStackTraces().keySet()) {
            if (ringtone.getName().equals("RingtoneThread")) {
                ringtone.join(5000);
            }
        }
        DemoSession.end(session, demo);
        CallingModuleManager.getInstance().reset(true);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Dials as the app does; the callee answers once the call screen shows. */
    private SipEngineCall connectedCall(String number) {
        CallingModuleManager.getInstance().startVoiceCall(number);
        await(() -> RemoteParty.lastCall() != null && number.equals(RemoteParty.lastCall().callUri().getUserName())
                && callScreen(R.id.recBtn) != null);
        SipEngineCall call = RemoteParty.lastCall();
        RemoteParty.answer(call.getCallID());
        await(() -> controller.getCurrentCall() != null && controller.getCurrentCall().getId() == call.getCallID()
                && controller.getCallState() == CallController.CALLSTATUS_INCALL);
        return call;
    }

    /** Dials on the dial pad, as the home screen's menu opens it. */
    private void dial(String number) {
        activity.navigateByOption(-1, 1009, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        View pad = activity.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG).getView();
        ((TextView) pad.findViewById(ca.bell.btcmobile.R.id.digitsText)).setText(number);
        assertTrue(DemoSession.onScreen(pad.findViewById(ca.bell.btcmobile.R.id.call_button_layout)));
        pad.findViewById(ca.bell.btcmobile.R.id.call_button_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The number of the next call the app hands to the phone's own calling. */
    private String nextMobileCall() {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !Intent.ACTION_CALL.equals(next.getAction()));
        return next == null ? null : next.getData().getSchemeSpecificPart();
    }

    /** The dialing-service screen, as Settings opens it. */
    private View dialingService() throws InterruptedException {
        activity.navigateByOption(-1, 1015, null, null);
        DetailFragment settings = session.content(DetailFragment.class);
        String row = activity.getString(ca.bell.btcmobile.R.string.dialing_service);
        DemoSession.waitFor(() -> find(settings.getView(), row) != null);
        tapRow(settings.getView(), row);
        return session.content(DialingServiceFragment.class).getView();
    }

    /** Chooses an outgoing call option on the dialing-service screen, once its row is enabled. */
    private void choose(int option) throws InterruptedException {
        View screen = dialingService();
        String row = activity.getString(option);
        DemoSession.waitFor(() -> find(screen, row) != null && find(screen, row).isEnabled());
        tapRow(screen, row);
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // a phone tall enough to show every dialing-service row
    public void aDialPadCallGoesOutByTheRouteOfEachOutgoingCallOption() throws Exception {
        Utils.setOutgoingCallOption(2); // this phone, VoIP off
        dial("2002");
        assertEquals("2002", nextMobileCall());
        // The sign-in's question for this phone's number is put off; the number, one of the user's
        // Anywhere locations, given on the dialing-service screen lets call through (a mobile call,
        // which the server carries on) and call back (the XSI server places the call from the
        // user's line) be chosen there.
        session.numberQuestion().findViewById(ca.bell.btcmobile.R.id.notNowBtn).performClick();
        EditText number = dialingService().findViewById(ca.bell.btcmobile.R.id.editText);
        number.setText("+15550122");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        choose(ca.bell.btcmobile.R.string.call_through);
        dial("2001");
        assertEquals("2001", nextMobileCall());
        choose(ca.bell.btcmobile.R.string.call_back);
        // an emergency number goes to the phone's dialler, as over VoIP, and not as a call back
        dial("911");
        Intent emergency = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:911", emergency.getDataString());
        assertTrue(Intent.ACTION_DIAL.equals(emergency.getAction()) || Intent.ACTION_CALL.equals(emergency.getAction()));
        dial("2003");
        XsiCallManager line = controller.getXsiCallManager();
        await(() -> line.getCurrentCall() != null && "2003".equals(line.getCurrentCall().getDisplayName()));
        assertFalse(line.hasBackgroundCall()); // the server's line holds no call to 911
        line.endCall(activity);
        await(() -> !line.hasCall());
        Utils.setOutgoingCallOption(3); // VoIP
        dial("2004");
        await(() -> RemoteParty.lastCall() != null && "2004".equals(RemoteParty.lastCall().callUri().getUserName()));
        assertFalse(RemoteParty.lastCall().isEnded());
    }

    @Test
    public void theMeetMeRoomIsListedOnTheProfileAndCalled() {
        activity.navigateByOption(-1, 1032, null, null);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG) != null
                && activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG).getView() != null);
        TextView callRoom = activity.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG).getView()
                .findViewById(ca.bell.btcmobile.R.id.callRoomId);
        await(() -> callRoom.getVisibility() == View.VISIBLE);
        assertEquals("Call my room", callRoom.getText().toString());
        callRoom.performClick();
        // the room's bridge is called, and its conference ID sent once the call is answered
        await(() -> RemoteParty.lastCall() != null && "5550160".equals(RemoteParty.lastCall().callUri().getUserName()));
        RemoteParty.answer(RemoteParty.lastCall().getCallID());
        await(() -> "4321#".equals(RemoteParty.lastCall().getSentDtmf()));
        // The side menu's "Call my room" places the same call.
        SipEngineCall fromProfile = RemoteParty.lastCall();
        controller.endCall();
        await(() -> fromProfile.isEnded() && !controller.isCurrentlyCalling());
        RecyclerView menu = activity.findViewById(ca.bell.btcmobile.R.id.RecyclerView);
        menu.findViewHolderForAdapterPosition(0).itemView.findViewById(ca.bell.btcmobile.R.id.callRoomId).performClick();
        await(() -> RemoteParty.lastCall() != null && RemoteParty.lastCall() != fromProfile
                && "5550160".equals(RemoteParty.lastCall().callUri().getUserName()));
    }

    @Test
    public void withoutTheLicensedServiceThereIsNoVoipCalling() throws Exception {
        signIn(false);
        assertFalse(controller.isAudioEnabled());
        CallingModuleManager.getInstance().startVoiceCall("2002");
        shadowOf(Looper.getMainLooper()).idle();
        // no VoIP: the phone's own dialer is offered the number
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2002", dial.getDataString());
        assertFalse(controller.isCurrentlyCalling());
    }

    @Test
    public void outgoingCallRingsConnectsAndEnds() {
        CallingModuleManager.getInstance().startVoiceCall("2002");
        await(() -> RemoteParty.lastCall() != null && controller.getCurrentCall() != null);
        SipEngineCall call = RemoteParty.lastCall();
        assertEquals("2002", call.callUri().getUserName());
        assertEquals(call.getCallID(), controller.getCurrentCall().getId());
        assertFalse(controller.getCurrentCall().isAccepted());

        RemoteParty.answer(call.getCallID());
        await(() -> controller.getCallState() == CallController.CALLSTATUS_INCALL);
        // the app shows its call screen
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment") != null);

        controller.endCall();
        await(() -> !controller.isCurrentlyCalling());
        assertTrue(call.isEnded());
    }

    @Test
    public void incomingCallShowsAndIsAnswered() {
        int id = RemoteParty.ringIn("sip:3003@test.example", false);
        await(() -> controller.getCall(id) != null);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());

        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.audio_call_answer_layout).performClick();

        await(() -> controller.getCallState() == CallController.CALLSTATUS_INCALL);
        assertTrue(RemoteParty.call(id).isActive());
        assertTrue(controller.getCall(id).isAccepted());
        assertTrue(incoming.isFinishing());

        // Callers known only by a SIP name that no one has, with or without a digit or a capital N: once the lookup has
        // answered (the call's second info update for the screens, after the one as it rings), the call shows that name,
        // not a colleague's (such as this one, a 9 in her number and "nn" in her name). Her extension and number are named
        // from the directory, and so is her next call; so is the demo user's Dentist, from the personal directory.
        demo.getXsi().addUser("rosalind@iris.example", "rosalind-pass-1", "Rosalind", "Brannigan", "+15550927", "927");
        controller.endCall();
        await(() -> !controller.isCurrentlyCalling());
        // the answered call's two-minute no-answer timeout goes with it: a call ringing in a second
        // later still rings when the first call's two minutes are up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int next = RemoteParty.ringIn("sip:4004@test.example", false);
        // rung in once the controller holds it, as its incoming call notification shows
        await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> n.fullScreenIntent != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertTrue(RemoteParty.call(next) != null && controller.getCall(next) != null);
        controller.declineIncomingCall();
        await(() -> RemoteParty.call(next) == null);
        List<String> shown = new CopyOnWriteArrayList<>();
        controller.addActiveCallsUpdateListener((ActiveCallsUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActiveCallsUpdateListener.class}, (screens, method, args) -> {
                    if (method.getName().equals("onCallInfoUpdated")) {
                        shown.add(((Call) args[0]).getDisplayName());
                    }
                    return method.getName().equals("equals") ? screens == args[0] : null;
                }));
        for (String[] caller : new String[][] {{"ana", "ana"}, {"zephyr9", "zephyr9"}, {"Nadezhda", "Nadezhda"}, {"N", "N"},
                {"NN", "NN"}, {"927", "Rosalind Brannigan"}, {"+15550927", "Rosalind Brannigan"}, {"+15550927", "Rosalind Brannigan"},
                {"+15550177", "Dentist"}, {"+15550177", "Dentist"}}) {
            shown.clear();
            int sip = RemoteParty.ringIn("sip:" + caller[0] + "@voice.example", false);
            await(() -> shown.size() >= 2);
            assertEquals(caller[1], shown.get(1));
            controller.declineIncomingCall();
            await(() -> RemoteParty.call(sip) == null);
        }
    }

    @Test
    public void aCallRingingInWhileAnotherRingsIsMissedAndCounted() {
        int before = controller.getNewMissedCallsCount();
        int first = RemoteParty.ringIn("sip:3003@test.example", false);
        await(() -> controller.getCall(first) != null);
        int second = RemoteParty.ringIn("sip:4004@test.example", false);
        // the app turns the second call away and reports it as missed: notification and badge count
        await(() -> RemoteParty.call(second) == null);
        await(() -> CallingModuleManager.getInstance().getMissedCallCount() == before + 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = null;
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            if ("action_missed_calls".equals(intent.getAction())) {
                open = intent;
            }
        }
        assertEquals(HomeScreenActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(controller.getCall(first) != null);
    }

    @Test
    public void aCallPushReconnectsSipAndTheCallRingsIn() {
        // the sign-in's account gives the module its XSI account, with which the engine retrieves
        // pushed calls; the push registration left its id. The SIP logins are over before SIP goes.
        await(() -> controller.isSipConnected() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> "SipLoginThread".equals(t.getName())));
        PushSettings.setPushRegistrationId("device-1");
        controller.disconnectSip();
        assertFalse(controller.isSipConnected());

        Robolectric.setupService(GCMListenerService.class).onMessageReceived(new RemoteMessage.Builder("push@iris.example")
                .addData("type", "NewCall").addData("registrationId", "device-1")
                .addData("callingNumber", "sip:5005@test.example").build());
        await(() -> RemoteParty.lastCall() != null && controller.getCall(RemoteParty.lastCall().getCallID()) != null);
        assertTrue(controller.isSipConnected());
        assertEquals("5005", RemoteParty.lastCall().callUri().getUserName());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Intent screen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void anEmergencyNumberIsNotDialledOverVoip() {
        CallingModuleManager.getInstance().startVoiceCall("911");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(Intent.ACTION_DIAL.equals(next.getAction())
                || "com.belrito.android.common.activity.DialogActivity".equals(next.getComponent().getClassName()));
        assertFalse(controller.isCurrentlyCalling());
    }

    @Test
    public void holdMuteAndDtmfReachTheEngine() {
        SipEngineCall call = connectedCall("2002");
        controller.sendDTMF('5');
        controller.sendDTMF('#');
        assertEquals("5#", call.getSentDtmf());

        controller.executeMute();
        assertTrue(call.isAudioMuted());

        controller.toggleHold();
        await(() -> controller.getCurrentCall().isOnHold());
        assertTrue(call.isHeld());
        controller.toggleHold();
        await(() -> !controller.getCurrentCall().isOnHold());
        assertFalse(call.isHeld());
    }

    /** Taps a button of the call screen's controls, by its function (7 Merge, 9 Transfer). */
    private void tapCallScreen(int function) {
        await(() -> callScreenButton(function) != null);
        callScreenButton(function).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View callScreenButton(int function) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        View grid = screen == null || screen.getView() == null ? null : screen.getView().findViewById(R.id.gridControls);
        return grid == null ? null : grid.findViewWithTag(function);
    }

    @Test
    public void theCallScreensTransferHandsACallOnAndItsMergeMakesAConference() throws Exception {
        SipEngineCall single = connectedCall("2002");
        tapCallScreen(9);
        session.giveNumber("4004");
        await(() -> !controller.isCurrentlyCalling());
        assertEquals("4004", single.getTransferTarget());

        SipEngineCall first = connectedCall("2003");
        SipEngineCall second = connectedCall("2004");
        assertTrue(first.isHeld());
        tapCallScreen(7);
        await(() -> controller.getCurrentCall() != null && controller.getCurrentCall().isConference()
                && !controller.hasBackgroundCalls());
        assertEquals(2, RemoteParty.call(controller.getCurrentCall().getId()).getParticipants().size());
        assertTrue(second.isEnded() || first.isEnded());
    }

    /** A view of the call screen (its security row's, CallSecurityFragment's, too). */
    private View callScreen(int id) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        return screen == null || screen.getView() == null ? null : screen.getView().findViewById(id);
    }

    /** Taps a button of the call screen's recording controls; the engine's recording and the row's words follow. */
    private void record(SipEngineCall call, int button, int state, int words) {
        await(() -> callScreen(button).isEnabled());
        callScreen(button).performClick();
        TextView info = (TextView) callScreen(R.id.recordingInfoMessage);
        await(() -> call.getRecordingState() == state && callScreen(R.id.recBtn).isEnabled()
                && (words == 0 ? !info.isShown() : info.isShown() && activity.getString(words).contentEquals(info.getText())));
    }

    @Test
    public void theSecurityRowChangesTheLevelOnTheEngineAndRecordsInEachMode() throws Exception {
        SipEngineCall call = connectedCall("2002");
        await(() -> callScreen(R.id.callSecurityLevelText) != null && callScreen(R.id.callSecurityLevelText).isShown()
                && "UNCLASSIFIED".contentEquals(((TextView) callScreen(R.id.callSecurityLevelText)).getText()));
        // the picker lists the engine's levels; the level picked reaches the engine, and the row shows it
        callScreen(R.id.securityOverrideSpinner).performClick();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        await(() -> find(picker, "UNCLASSIFIED") != null && find(picker, "SECRET") != null);
        View row = find(picker, "CONFIDENTIAL");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView levels = (ListView) row.getParent();
        levels.performItemClick(row, levels.getPositionForView(row), 0);
        await(() -> "CONFIDENTIAL".equals(controller.getVoipManager().getSecurityClassificationLevel())
                && "CONFIDENTIAL".contentEquals(((TextView) callScreen(R.id.callSecurityLevelText)).getText()));

        // on-demand-user-start, the demo user's mode: Record starts, pauses and resumes, Stop stops
        record(call, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_STARTED, R.string.call_recording_recording);
        record(call, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_PAUSED, R.string.call_recording_paused);
        record(call, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_STARTED, R.string.call_recording_recording);
        record(call, R.id.stopBtn, IVoIPDelegate.EventHandler.RECORDING_STOPPED, 0);

        // on-demand, as the user's config gives it at the next sign-in: Record alone, no Stop
        SipEngineCall onDemand = callInRecordingMode(call, "on-demand", "2003");
        record(onDemand, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_STARTED, R.string.call_recording_recording);
        record(onDemand, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_PAUSED, R.string.call_recording_paused);
        record(onDemand, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_STARTED, R.string.call_recording_recording);
        assertFalse(callScreen(R.id.stopBtn).isShown());

        // always: the recording server records the call once connected, and the row says so, with no buttons
        SipEngineCall always = callInRecordingMode(onDemand, "always", "2004");
        TextView info = (TextView) callScreen(R.id.recordingInfoMessage);
        await(() -> always.getRecordingState() == IVoIPDelegate.EventHandler.RECORDING_STARTED && info.isShown()
                && activity.getString(R.string.call_recording_recording).contentEquals(info.getText()));
        assertFalse(callScreen(R.id.recBtn).isShown());

        // always-pause-resume: recorded once connected too; Record pauses and resumes
        SipEngineCall pauseResume = callInRecordingMode(always, "always-pause-resume", "2005");
        record(pauseResume, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_PAUSED, R.string.call_recording_paused);
        record(pauseResume, R.id.recBtn, IVoIPDelegate.EventHandler.RECORDING_STARTED, R.string.call_recording_recording);
    }

    /** Ends the call; at the next sign-in the user's config gives the recording mode, and a call connects in it. */
    private SipEngineCall callInRecordingMode(SipEngineCall call, String mode, String number) throws Exception {
        controller.endCall();
        await(() -> call.isEnded() && activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment") == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the home screen's refresh after the call
        session.signOut();
        demo.getUms().setRecordingMode(DemoServers.USER, mode);
        session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        activity = session.home;
        startModule();
        return connectedCall(number);
    }

    /** Whether the call screen shows the video call's screen. */
    private boolean videoShown() {
        View videoViews = callScreen(R.id.videoViews);
        return videoViews != null && videoViews.isShown();
    }

    /** The view with the given text on a dialog that shows, or null. */
    private static View inDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Voice only, in the video call's control bar's More. */
    private void voiceOnly() {
        callScreen(R.id.callControlGrid).findViewWithTag(13).performClick();
        await(() -> inDialog("Voice only") != null);
        View item = inDialog("Voice only");
        ListView more = (ListView) item.getParent();
        more.performItemClick(item, more.indexOfChild(item), 0);
    }

    /** The remote side asks to add video; the app's prompt is answered with the given button. */
    private void remoteAsksForVideo(SipEngineCall call, String answer) {
        RemoteParty.requestVideo(call.getCallID());
        await(() -> inDialog(answer) != null);
        inDialog(answer).performClick();
    }

    @Test
    public void aChatsVideoCallShowsTheVideoScreenAndItsMediaChanges() throws Exception {
        // the video licence, by the test's own call, and a camera
        XsiSessionManager.getInstance().getPrimaryUser().getServices().add(VIDEO_LICENCE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CallingModuleManager.getInstance().refreshConfiguration();
        session.openChat(UmsServer.PEER_USER);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(ca.bell.btcmobile.R.id.content_tool_bar)).getMenu();
        assertTrue(menu.findItem(ca.bell.btcmobile.R.id.action_video_call).isVisible());
        menu.performIdentifierAction(ca.bell.btcmobile.R.id.action_video_call, 0);
        await(() -> RemoteParty.lastCall() != null && RemoteParty.lastCall().isStartedVideo());
        SipEngineCall call = RemoteParty.lastCall();
        RemoteParty.answer(call.getCallID());
        await(this::videoShown);
        // the security row shows over the video
        await(() -> callScreen(R.id.callSecurityLevelText) != null && DemoSession.onScreen(callScreen(R.id.callSecurityLevelText)));
        // the control bar's buttons show their words (images)
        ViewGroup bar = (ViewGroup) callScreen(R.id.dynamic_row);
        await(() -> bar.getChildCount() == 5);
        for (int i = 0; i < bar.getChildCount(); i++) {
            ImageView word = bar.getChildAt(i).findViewById(R.id.icon);
            assertTrue(word.getDrawable() != null && DemoSession.onScreen(word));
        }

        voiceOnly();
        await(() -> !call.isStartedVideo() && !videoShown());
        remoteAsksForVideo(call, "Decline");
        await(() -> !call.isVideoInvitePending());
        assertFalse(call.isStartedVideo() || controller.getCurrentCall().isVideo());
        remoteAsksForVideo(call, "Accept");
        await(() -> call.isStartedVideo() && videoShown());

        voiceOnly();
        await(() -> !call.isStartedVideo() && !videoShown());
        tapCallScreen(3); // Add video
        RemoteParty.answerVideo(call.getCallID(), true);
        await(() -> call.isStartedVideo() && videoShown());
    }

    @Test
    public void bluetoothHeadsetTakesTheAudioAndItsButtonEndsTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);

        SipEngineCall call = connectedCall("2002");
        await(() -> controller.isBluetoothDeviceAvailable());
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        await(() -> controller.isAudioThroughBluetooth());

        // a short press of the headset's call button ends the call; the app takes the button, so
        // a receiver after it does not get it
        List<Intent> passedOn = new CopyOnWriteArrayList<>();
        IntentFilter after = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        after.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent);
            }
        }, after);
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        await(call::isEnded);
        assertEquals(0, passedOn.size());
    }
}
