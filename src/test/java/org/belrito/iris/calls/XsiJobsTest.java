/*
 * Runs the XSI directory search and the login against an XsiServer that is started before each
 * test and stopped after it. The setup builds the signed-in state by hand, in the order the
 * session needs. First it creates the request manager from the demo credentials. Then it stores
 * the server's version, the credentials, the user name in preferences and the profile read through
 * that manager, and finally it refreshes the primary user. One test searches the directory through
 * ContactsManager; the other clears the session and calls LoginHelper.performLogin with a wrong
 * password.
 */
package org.belrito.iris.calls;

import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.IXsiRequestManager;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.server.XsiServer;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The XSI jobs from their first callers, against the XSI server replacement, signed in as the
 * demo user: the session that LoginHelper.performLogin sets up before the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiJobsTest {

    private XsiServer server;
    private XsiServer.User demo;

    @Before
    public void signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server = XsiServer.start();
        demo = server.getUser(XsiServer.DEMO_USER);
        LoginCredentials credentials = new LoginCredentials(XsiServer.DEMO_USER, XsiServer.DEMO_PASSWORD, 0,
                server.getBaseUrl(), XsiServer.ACTIONS_PATH, true);
        XsiSessionManager session = XsiSessionManager.getInstance();
        // The session is cleared first so that nothing from an earlier test is reused.
        session.clearSession(true);
        // Every later setup step reads through this request manager, so it has to exist before
        // them.
        IXsiRequestManager xsi = session.ensureXsiRequestManager(credentials);
        session.setBroadWorksVersion(xsi.getConnectionInfo());
        session.setLoginCredentials(credentials);
        PreferenceUtil.getInstance().setUserName(XsiServer.DEMO_USER);
        session.setUserProfileData(xsi.getUserProfile());
        session.refreshPrimaryUser();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void directorySearchFindsColleagues() throws Exception {
        // The list is thread-safe because the listener may be called back off the test thread
        // while waitFor polls it.
        final List<String> found = new CopyOnWriteArrayList<>();
        ContactsManager.getInstance().fetchContactsFromServer("cas", null, new DirectorySearchListener() {
            @Override
            public void onSearchUpdated(ArrayList<ChatContact> results, String query, DirectoryType source, int total) {
            }

            @Override
            public void onSearchCompleted(ArrayList<ChatContact> results, String query) {
                found.add(results.get(0).getDisplayName());
            }

            @Override
            public void onSearchFailed(XsiException e) {
                // A failure is recorded as well, so the wait still ends and the assertion shows
                // the exception text in place of a name.
                found.add(e.toString());
            }
        }, 0, false);
        waitFor(() -> !found.isEmpty());
        // Only the first result is recorded, so this checks the first match the server returns for
        // "cas".
        assertEquals("Casey Colleague", found.get(0));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // Clears the session that the setup built, so the login starts from no session.
        XsiSessionManager.getInstance().clearSession(true);
        PreferenceUtil.getInstance().saveLoginDetails(XsiServer.DEMO_USER, "wrong", server.getBaseUrl(), null, null);
        // A bare created Activity is passed as the context that performLogin takes.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String error = LoginHelper.performLogin(activity, XsiSessionManager.getInstance(), false, null, 0,
                XsiServer.DEMO_USER, "wrong", server.getBaseUrl(), XsiServer.ACTIONS_PATH);
        assertEquals(activity.getString(R.string.invalidpassword), error);
        // After the refused login no password is stored, even though one was saved just before.
        assertNull(PreferenceUtil.getPassword());
    }
}
