package org.belrito.iris.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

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
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.fragment.ChatFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.GCMListenerService;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.XsiServer;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A user signed in to the demo servers, as the tests behind the licence check begin: the state a
 * licensed sign-in leaves (the phone permission granted, the credentials, the calling device it
 * picked, one the user is given whose config is the messaging server's, the stored profile),
 * resumed by the home screen's own fast sign-in as after a restart of the app. The push service
 * then hands the app its token, which registers the device with the messaging server.
 */
public class DemoSession {

    public final HomeScreenActivity home;

    private DemoSession(HomeScreenActivity home) {
        this.home = home;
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
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        waitFor(() -> PreferenceUtil.getInt("LOGIN_STATUS", -1) == 100 && HttpManager.getInstance().isConfigLoaded());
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
        return new DemoSession(home);
    }

    /** The conversation with another user, as the home screen opens it. */
    public ChatFragment openChat(String user) throws InterruptedException {
        home.openMessage(Utils.createChatMessage(user, null));
        waitFor(() -> chat() != null && chat().getView() != null
                && chat().getView().findViewById(R.id.sendMessage).hasOnClickListeners());
        return chat();
    }

    private ChatFragment chat() {
        Fragment content = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return content == null ? null : (ChatFragment) content.getChildFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ChatFragment).findFirst().orElse(null);
    }

    /** A push message of the messaging server, as the push service hands it to the app. */
    public void push(String type) {
        Robolectric.setupService(GCMListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("iris").addData("type", type).build());
    }

    /**
     * Signs out as the home screen ends a sign-out, so that no session is left to the next sign-in:
     * the disconnect runs on its own thread and, when it ends, drops the XSI session.
     */
    public void signOut() throws InterruptedException {
        home.cleanUpData();
        home.finish();
        waitFor(() -> XsiSessionManager.getInstance().getXsiRequestManager() == null);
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

    /** Runs what the main looper has due, 50 ms of the app's clock on. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
