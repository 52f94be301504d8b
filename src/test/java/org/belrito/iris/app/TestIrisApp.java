package org.belrito.iris.app;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as the tests run it: IrisApp, with the default Firebase app removed after each test, since
 * Robolectric keeps static state between tests while IrisApp.onCreate builds it once per process.
 */
public class TestIrisApp extends IrisApp implements TestLifecycleApplication {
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
}
