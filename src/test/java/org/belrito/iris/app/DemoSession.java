package org.belrito.iris.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import io.reactivex.observers.DisposableObserver;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.AutomaticUpgradeManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.ChatFragment;
import org.belrito.iris.fragment.DialpadFragment;
import org.belrito.iris.fragment.NewCallFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.XsiServer;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A user signed in to the demo servers, as the tests behind the licence check begin: the state a
 * licensed sign-in leaves (the phone permission granted, the credentials, the calling device it
 * picked, one the user is given whose config is the messaging server's, the stored profile),
 * resumed by the home screen's own fast sign-in as after a restart of the app, and the client
 * config as the app's own download stores it. The push service
 * then hands the app its token, which registers the device with the messaging server.
 */
public class DemoSession {

    public final HomeScreenActivity home;

    public final ActivityController<HomeScreenActivity> controller;

    private DemoSession(ActivityController<HomeScreenActivity> controller) {
        this.controller = controller;
        this.home = controller.get();
    }

    public static DemoSession signIn(DemoServers demo, String user, String password) throws Exception {
        HttpManager.getInstance().resetClients();
        // as a sign-in does (LoginActivity's LoginTask), the calling module's earlier session goes
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().reset(true);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
        String xsi = demo.getXsi().getBaseUrl();
        PreferenceUtil.getInstance().saveLoginDetails(user, password, xsi, null, null);
        PreferenceUtil.putString("uAction", XsiServer.ACTIONS_PATH);
        LoginCredentials credentials = new LoginCredentials(user, password, 0, xsi, XsiServer.ACTIONS_PATH, false);
        XsiSessionManager.getInstance().clearSession(true);
        Map<String, String> device = new HashMap<>();
        device.put("deviceType", RuntimeEnvironment.getApplication().getString(R.string.device_type_connect_mobile));
        device.put("deviceName", "phone-" + user);
        device.put("deviceURL", demo.getServerAddress() + "config/iris.xml");
        device.put("userName", user);
        device.put("password", password);
        demo.getXsi().getUser(user).devices.add(device);
        Future<UserProfileData> profile = Executors.newSingleThreadExecutor().submit(() -> {
            XsiSessionManager.getInstance().ensureXsiRequestManager(credentials);
            XsiSessionManager.getInstance().setLoginCredentials(credentials);
            XsiSessionManager.getInstance().selectConnectDevice();
            return XsiSessionManager.getInstance().getXsiRequestManager().getUserProfile();
        });
        waitFor(profile::isDone);
        PreferenceUtil.putSecureString("PROFILE_DATA", new Gson().toJson(profile.get()));
        PreferenceUtil.putSecureString("KEY_GCM_TOKEN", "push-" + user);
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        waitFor(() -> PreferenceUtil.getInt("LOGIN_STATUS", -1) == 100 && HttpManager.getInstance().isConfigLoaded());
        // The client config as a licensed sign-in's own download leaves it (HttpManager.fetchUcaasConfigAsync,
        // fetchConfig): stored with the time of the download, which is the update check's, and merged into the
        // config the update check reads. The server gives it to no unlicensed user; it is the user's config that
        // the server also serves as the device's, which the sign-in has just stored.
        PreferenceUtil.write("RAW_UCAAS_CONFIG_DATA", PreferenceUtil.read("RAW_CONFIG_DATA", null));
        PreferenceUtil.put("AUTOMATIC_UPDATE_UCAAS_CONFIG_DOWNLOADED_TIMESTAMP", System.currentTimeMillis());
        AutomaticUpgradeManager.setConfigDetails(HttpManager.getInstance().getConfigDetails());
        // The push service hands over its token, which registers the device once the messaging
        // server is connected; until then the app drops it, so it comes again each second.
        GCMListenerService push = Robolectric.setupService(GCMListenerService.class);
        long[] next = {0};
        waitFor(() -> {
            if (System.currentTimeMillis() > next[0]) {
                push.onNewToken("push-" + user);
                next[0] = System.currentTimeMillis() + 1000;
            }
            return HttpManager.getInstance().isUmsReady();
        });
        return new DemoSession(controller);
    }

    /** The conversation with another user, as the home screen opens it (a contact's chat button). */
    public ChatFragment openChat(String user) throws InterruptedException {
        MessageBean message = Utils.createChatMessage(user, null);
        MessageHistoryManager.getInstance().assignWindow(message);
        home.openMessage(message);
        waitFor(() -> chat() != null && chat().getView() != null
                && chat().getView().findViewById(R.id.sendMessage).hasOnClickListeners());
        return chat();
    }

    /** A conversation as the user opens it: its row in the home screen's conversation list, tapped. */
    public ChatFragment openConversation(String name) throws InterruptedException {
        RecyclerView list = home.findViewById(R.id.mesgHistoryListView);
        waitFor(() -> row(list, name) != null);
        row(list, name).performClick();
        waitFor(() -> chat() != null && chat().getView() != null
                && chat().getView().findViewById(R.id.sendMessage).hasOnClickListeners());
        return chat();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.full_name);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private ChatFragment chat() {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return content == null ? null : (ChatFragment) content.getChildFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ChatFragment).findFirst().orElse(null);
    }

    /** Gives the number that a call screen's button asks for (a transfer's) on the dial pad of the screen it opens. */
    public void giveNumber(String number) throws InterruptedException {
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG) != null);
        shadowOf(home).clickMenuItem(R.id.new_call_dialpad);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG) != null
                && home.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG).getView() != null);
        View pad = home.getSupportFragmentManager().findFragmentByTag(DialpadFragment.TAG).getView();
        ((TextView) pad.findViewById(R.id.digitsText)).setText(number);
        pad.findViewById(R.id.call_button_layout).performClick();
        idle();
    }

    /**
     * The sign-in's question for this phone's number, once it is shown. A licensed sign-in hands the home screen
     * over with it (LoginHelper.restartToLogin with "phone_number"); the resumed home screen asks it itself only
     * when the config that choosing the device downloads came in before it (checkPhoneNumberSetup).
     */
    public View numberQuestion() throws InterruptedException {
        idle();
        if (home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") == null) {
            home.launchPhoneNumberScreen();
        }
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment") != null
                && home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment").getView() != null);
        return home.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment").getView();
    }

    /** A push message of the messaging server, as the push service hands it to the app. */
    public void push(String type) {
        Robolectric.setupService(GCMListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("iris").addData("type", type).build());
    }

    /**
     * Signs out as the home screen ends a sign-out, so that no session is left to the next sign-in:
     * the disconnect runs on its own thread and, when it ends, drops the XSI session; the finished
     * home screen is then destroyed, as the system does. (A caller lookup that a ringing call still
     * runs may meanwhile open a new session from the stored sign-in, which the next sign-in drops.)
     */
    public void signOut() throws InterruptedException {
        idle(); // answers that have come are handled while the user's data is open, as the sign-out closes it
        Object signedIn = XsiSessionManager.getInstance().getXsiRequestManager();
        home.cleanUpData();
        home.finish();
        // gone at once, as the sign-out closed the user's data: no screen is laid out on it while the XSI session ends
        controller.pause().stop().destroy();
        waitFor(() -> signedIn == null || XsiSessionManager.getInstance().getXsiRequestManager() != signedIn);
    }

    /** Ends a test behind login: signs out the session, if one began, and stops the demo servers, if started. */
    public static void end(DemoSession session, DemoServers demo) throws InterruptedException {
        if (session != null) {
            session.signOut();
        }
        if (demo != null) {
            demo.stop();
        }
    }

    /** The home screen's content once it is a fragment of the given type. */
    public <T extends Fragment> T content(Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** What the app hands to a callback or an observer of the caller's. */
    public static class Answer<T> extends DisposableObserver<T> implements Callback<T> {
        public volatile T value;
        public volatile Throwable error;

        @Override
        public void onNext(T next) {
            value = next;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            value = response.body();
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            error = t;
        }
    }

    /**
     * Whether the view lies whole within the screen: inside its window and each view around it, or, for
     * a view in no window (a widget's), inside the view it is laid out in; a text view as tall as its text.
     */
    public static boolean onScreen(View view) {
        Rect shown = new Rect();
        boolean whole = !(view instanceof TextView) || ((TextView) view).getLayout() == null
                || ((TextView) view).getLayout().getHeight() <= view.getHeight()
                - ((TextView) view).getTotalPaddingTop() - ((TextView) view).getTotalPaddingBottom();
        return whole && view.getWidth() > 0 && view.getGlobalVisibleRect(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** Runs what the main looper has due, 50 ms of the app's clock on. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition is met; a condition met once counts, though it may change after. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            idle();
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }
}
