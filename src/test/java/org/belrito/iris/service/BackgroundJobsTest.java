package org.belrito.iris.service;

import static org.belrito.iris.app.DemoSession.idle;
import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import ca.bell.btcmobile.R;

import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.activity.view.CallGridButton;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.xsicore.XsiManager;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.fragment.CallFromFragment;
import org.belrito.iris.fragment.DetailFragment;
import org.belrito.iris.fragment.ScreensTest;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs the app runs outside its screens: push token and push messages, the notification
 * reply, the call-control widget and its actions, the caller's name on a ringing phone, for the
 * signed-in demo user.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DemoServers demo;
    private DemoSession session;
    private HomeScreenActivity home;

    private void signIn() throws Exception {
        demo = demo == null ? DemoServers.start() : demo;
        session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        home = session.home;
        // The config is complete once the home screen has asked the notification service to sign in.
        waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(intent -> intent.getAction().startsWith("notification_signin")));
    }

    @After
    public void signOut() throws InterruptedException {
        DemoSession.end(session, demo);
    }

    /**
     * Runs, as the system would, each start of the notification service that the app has asked for. A start
     * that runs a call action in the background (the sign-in's persona sync, a widget button) ends when the
     * action hands the widget its result.
     */
    private void runStartedServices() throws InterruptedException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (ForegroundNotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                long results = widgetResults();
                Robolectric.buildService(ForegroundNotificationService.class, intent).create().startCommand(0, 1);
                if (intent.getAction().endsWith("_call_from") || intent.getAction().startsWith("widget_call_")) {
                    waitFor(() -> widgetResults() > results);
                }
            }
        }
        idle();
    }

    /** The results of call actions that the widget has been handed so far. */
    private long widgetResults() {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(intent -> "connect.widget.REFRESH_VIEW"
                .equals(intent.getAction()) || "connect.widget.UPDATE_MESSAGE".equals(intent.getAction())).count();
    }

    /**
     * The message the widget shows, or null while it shows its buttons. The message lies within the
     * widget at its own size, 250 x 110 dp (call_feature_widget_info.xml).
     */
    private String widgetMessage(int widgetId) {
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        if (view.findViewById(R.id.container_text).getVisibility() != View.VISIBLE) {
            assertEquals(View.VISIBLE, view.findViewById(R.id.action_button_container).getVisibility());
            return null;
        }
        float dp = app.getResources().getDisplayMetrics().density;
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.round(250 * dp), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.round(110 * dp), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        TextView message = view.findViewById(R.id.tv_msg_text);
        assertTrue(DemoSession.onScreen(message));
        return message.getText().toString();
    }

    /** Taps a view of the widget and runs the service start it asks for. */
    private void tap(int widgetId, int id) throws InterruptedException {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id).performClick();
        runStartedServices();
    }

    /** The peer sends a message to the demo user on the server and the server pushes it to the app. */
    private void pushNewMessage(String msgId, String text) throws Exception {
        String message = "{\"message\":{\"msgId\":\"" + msgId + "\",\"to\":\"" + DemoServers.USER
                + "\",\"type\":\"chat\",\"body\":\"" + text + "\"}}";
        new OkHttpClient().newCall(new Request.Builder().url(demo.getUms().getBaseUrl() + "v1/messages/peer-phone")
                .header("Authorization", Credentials.basic(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD))
                .post(RequestBody.create(MediaType.get("application/json"), message)).build()).execute().close();
        GCMListenerService service = Robolectric.setupService(GCMListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("push@iris.example").addData("type", "NewText")
                .addData("sender", UmsServer.PEER_USER).addData("msgId", msgId).addData("body", text).build());
        waitFor(() -> ((IrisApp) app).getDatabase().findMessage(msgId) != null);
    }

    @Test
    public void aRefreshedPushTokenIsRegisteredWithTheMessagingServer() throws Exception {
        signIn();
        Robolectric.setupService(GCMListenerService.class).onNewToken("refreshed-token");
        waitFor(() -> demo.getUms().getPushTokens(DemoServers.USER).contains("refreshed-token"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void theWidgetShowsItsButtonsWhileSignedInAndThePromptAfterSignOut() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CallFeatureWidgetProvider.class,
                R.layout.widget_call_feature_layout);
        assertEquals(app.getString(R.string.widget_login_text), widgetMessage(widget));
        signIn();
        runStartedServices();
        assertEquals(null, widgetMessage(widget));
        home.signOut(false);
        // The server's answer to the sign-out clears and closes the home screen; under this host it comes on
        // OkHttp's thread (on a device, on the main thread), so the screen is laid out again only once it is closed.
        for (int i = 0; i < 1000 && !home.isFinishing(); i++) {
            Thread.sleep(20);
        }
        runStartedServices();
        assertEquals(app.getString(R.string.widget_login_text), widgetMessage(widget));
    }

    @Test
    @Config(qualifiers = "w320dp-h960dp") // a phone tall enough to show every settings row
    public void theWidgetsPersonaFollowsThePhoneNumberGivenAtSignIn() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CallFeatureWidgetProvider.class,
                R.layout.widget_call_feature_layout);
        demo = DemoServers.start();
        demo.getXsi().getUser(DemoServers.USER).services.put("Dual Persona", Map.of("active", "true"));
        signIn();
        // The sign-in's persona sync runs before this phone's number is known.
        runStartedServices();
        // The sign-in asks for the number; the user's Hoteling Guest service is associated with it.
        demo.getXsi().getUser(DemoServers.USER).services.get("Hoteling Guest").put("hostNumber", "+15550133");
        View ask = session.numberQuestion();
        // Text with no digits is no number: the question stays, as for an empty field.
        ((TextView) ask.findViewById(R.id.phoneNumberEdtTxt)).setText("N/A");
        ask.findViewById(R.id.yesBtn).performClick();
        assertEquals(app.getString(R.string.number_not_available), String.valueOf(((TextView) ask.findViewById(R.id.phoneNumberEdtTxt)).getError()));
        ((TextView) ask.findViewById(R.id.phoneNumberEdtTxt)).setText("+15550133");
        ask.findViewById(R.id.yesBtn).performClick();
        // The number given brings the persona up to date.
        runStartedServices();
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals("Personal +1 5550133", ((TextView) view.findViewById(R.id.tv_persona)).getText().toString());
        // The widget's settings button opens the settings, whose "Call from" shows that persona.
        view.findViewById(R.id.call_setting_container).performClick();
        session.controller.newIntent(shadowOf(app).getNextStartedActivity());
        DetailFragment settings = session.content(DetailFragment.class);
        waitFor(() -> settings.getView() != null && ScreensTest.find(settings.getView(), app.getString(R.string.call_from)) != null);
        ScreensTest.tapRow(settings.getView(), app.getString(R.string.call_from));
        CallFromFragment callFrom = session.content(CallFromFragment.class);
        waitFor(() -> callFrom.getView() != null && ScreensTest.find(callFrom.getView(), "+15550133") != null);
        // A conversation opened after them trims the settings from the back stack.
        session.openChat(UmsServer.PEER_USER);
    }

    @Test
    public void aPushedMessageIsFetchedStoredAndNotified() throws Exception {
        signIn();
        pushNewMessage("push-1", "Lunch at noon?");
        assertEquals("Lunch at noon?", ((IrisApp) app).getDatabase().findMessage("push-1").getBody());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        assertEquals("Lunch at noon?", shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNotificationReplyReachesTheServer() throws Exception {
        signIn();
        pushNewMessage("push-2", "Are you in?");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification.Action reply = shadowOf(notifications).getAllNotifications().get(0).actions[0];
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("KEY_REPLY", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("KEY_REPLY").build()}, intent, typed);
        Robolectric.buildService(NotificationReplyService.class, intent).create().startCommand(0, 1);
        Request inbox = new Request.Builder().url(demo.getUms().getBaseUrl() + "v1/messages/peer-phone?since=0")
                .header("Authorization", Credentials.basic(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD)).build();
        waitFor(() -> {
            try {
                return new OkHttpClient().newCall(inbox).execute().body().string().contains("On my way");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWidgetMovesAndTransfersCallsOnTheUsersLine() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CallFeatureWidgetProvider.class,
                R.layout.widget_call_feature_layout);
        signIn();
        runStartedServices();
        tap(widget, R.id.call_pull_container);
        String noCall = app.getString(R.string.widget_call_move_error) + " " + app.getString(R.string.widget_tap_to_continue_text);
        waitFor(() -> noCall.equals(widgetMessage(widget)));

        XsiManager.ringIn(DemoServers.USER, "+15550142", "Robin");
        XsiManager.ringIn(DemoServers.USER, "+15550143", "Casey");
        tap(widget, R.id.container_text);
        tap(widget, R.id.call_pull_container);
        waitFor(() -> widgetMessage(widget) == null && shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                .findViewById(R.id.progress_bar_call_pull).getVisibility() == View.GONE);
        tap(widget, R.id.call_transfer_container);
        waitFor(() -> app.getString(R.string.widget_call_transfer_success).equals(widgetMessage(widget)));
    }

    @Test
    public void theCallScreenHoldsResumesAndTransfersACallOnTheUsersLine() throws Exception {
        signIn();
        // A call rings in on the user's line and is answered at the mobile phone, which goes off-hook.
        String callId = XsiManager.ringIn(DemoServers.USER, "+15550144", "Jordan");
        CountDownLatch answered = new CountDownLatch(1);
        CallController.getInstance().getXsiManager().answer(callId, (code, result, error, headers) -> answered.countDown());
        waitFor(() -> answered.getCount() == 0);
        // The system hands the phone state broadcast to the calling module's receiver.
        CallController.getInstance().getPhoneCallStateHandler().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        XsiCallManager calls = CallController.getInstance().getXsiCallManager();
        waitFor(() -> calls.getCurrentCall() != null);
        CallingModuleManager.getInstance().refreshActiveCalls();
        InCallFragment screen = CallingModuleManager.getInstance().getServiceHelper();
        waitFor(() -> screen.getView() != null && holdButton(screen).getTitle().equals(app.getString(R.string.btn_call_hold_value)));
        assertEquals("Jordan", ((TextView) screen.getView().findViewById(R.id.tv_call_displayname)).getText().toString());

        holdButton(screen).performClick();
        waitFor(() -> calls.getCurrentCall().isHeld()
                && holdButton(screen).getTitle().equals(app.getString(R.string.btn_call_resume_value)));
        holdButton(screen).performClick();
        waitFor(() -> calls.getCurrentCall().isActive()
                && holdButton(screen).getTitle().equals(app.getString(R.string.btn_call_hold_value)));
        // Transfer (function 9) hands the call on to the number given on the transfer screen.
        screen.getView().findViewById(R.id.gridControls).findViewWithTag(9).performClick();
        session.giveNumber("+15550199");
        waitFor(() -> !calls.hasCall());
    }

    @Test
    public void aRingingCallOnTheUsersLineShowsTheCallersName() throws Exception {
        signIn();
        // The user grants what the home screen asks for.
        shadowOf(app).grantPermissions(shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // A colleague of the enterprise directory calls the user's line.
        demo.getXsi().getUser(DemoServers.USER).calls.add(
                Map.of("callId", "call-1", "name", "Casey Colleague", "address", "tel:+15550101"));
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+15550999");
        assertNull(ShadowToast.getLatestToast());
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+15550101");
        // the toast is shown, and shown again while the call rings, from a thread of its own
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Casey Colleague",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.alerttext)).getText().toString());
        phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /** The phone's state changes and the system broadcasts it; the caller lookup it starts runs to its end. */
    private void phoneState(int state, String extra, String number) throws InterruptedException {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        idle();
    }

    @Test
    public void endOnAMergedConferenceEndsEveryCallOfIt() throws Exception {
        signIn();
        // Two calls ring in on the user's line and are answered at the mobile phone, the first then held.
        String first = XsiManager.ringIn(DemoServers.USER, "+15550145", "Jordan");
        String second = XsiManager.ringIn(DemoServers.USER, "+15550146", "Robin");
        XsiManager line = CallController.getInstance().getXsiManager();
        CountDownLatch done = new CountDownLatch(3);
        line.answer(first, (code, result, error, headers) -> done.countDown());
        line.hold(first, (code, result, error, headers) -> done.countDown());
        line.answer(second, (code, result, error, headers) -> done.countDown());
        waitFor(() -> done.getCount() == 0);
        CallController.getInstance().getPhoneCallStateHandler().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        XsiCallManager calls = CallController.getInstance().getXsiCallManager();
        waitFor(calls::hasBackgroundCall);
        CallingModuleManager.getInstance().refreshActiveCalls();
        InCallFragment screen = CallingModuleManager.getInstance().getServiceHelper();
        waitFor(() -> screen.getView() != null && screen.getView().findViewById(R.id.gridControls).findViewWithTag(7) != null);
        // The conference button (function 7) merges the two calls; End then ends the conference.
        screen.getView().findViewById(R.id.gridControls).findViewWithTag(7).performClick();
        waitFor(calls::hasConference);
        screen.getView().findViewById(R.id.btn_call_hangup).performClick();
        waitFor(() -> !calls.hasCall());
    }

    /** The hold button of the call screen's controls (function 1). */
    private static CallGridButton holdButton(InCallFragment screen) {
        return (CallGridButton) screen.getView().findViewById(R.id.gridControls).findViewWithTag(1);
    }
}
