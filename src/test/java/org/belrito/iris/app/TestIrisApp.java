package org.belrito.iris.app;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.robolectric.TestLifecycleApplication;

/**
 * The app as the tests run it: IrisApp, with what it builds once per process dropped after each
 * test, since Robolectric keeps static state between tests and gives each test a new app: the
 * default Firebase app, the singletons that keep the old app's preferences, context and call settings, and the
 * file provider's roots.
 */
public class TestIrisApp extends IrisApp implements TestLifecycleApplication {
    static {
        mainThreadCallbacks();
    }

    @Override
    public void onCreate() {
        // Threads of the previous test may still ask for the singletons: from here on they get this app.
        Utils.setContext(this);
        dropSingletons();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Lets Retrofit hand the app's callbacks to the main thread, as on a device. Retrofit does so only where
     * java.vm.name reads Dalvik, and reads it once, when a Retrofit is first built; Robolectric loads it anew
     * for each of its sandboxes. So, before the app builds one, Retrofit is set up with Dalvik's name, which is
     * then put back at once, so that OkHttp and the rest still see this JVM.
     */
    public static void mainThreadCallbacks() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestIrisApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private static void dropSingletons() {
        ContactsManager.getInstance().clearInstance();
        MessageHistoryManager.getInstance().release();
        SystemNotificationManager.getInstance().reset();
        try {
            Field preferences = PreferenceUtil.class.getDeclaredField("instance");
            preferences.setAccessible(true);
            preferences.set(null, null);
            // The call settings' request count, which a test's requests still out at its end would keep.
            Field settings = CallSettingsManager.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
            // The file provider's roots, which name the old app's folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
