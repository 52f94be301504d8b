package org.belrito.iris.calls;

import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import ca.bell.btcmobile.R;

import com.belrito.android.xsilibrary.IXsiRequestManager;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.iris.calls.CallSettingsManager.FeatureState;
import org.belrito.iris.datamodel.db.CallLog;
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
        session.clearSession(true);
        IXsiRequestManager xsi = session.ensureXsiRequestManager(credentials);
        session.setBroadWorksVersion2(xsi.getConnectionInfo());
        session.setLoginCredentials(credentials);
        PreferenceUtil.getInstance().setUserName(XsiServer.DEMO_USER);
        session.setUserProfileData(xsi.getUserProfile());
        session.refreshPrimaryUser();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sign-in fetches Anywhere and mobility, forwarding is fetched on request, Anywhere locations are saved. */
    @Test
    public void callSettingsFollowAndChangeTheServer() throws Exception {
        demo.services.get("BroadWorks Mobility").put("active", "true");
        CallSettingsManager settings = CallSettingsManager.getInstance();
        settings.reset();
        FeatureState<?> anywhere = settings.getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
        FeatureState<?> mobilityState = settings.getFeature(CallSettingsManager.BROADWORKS_MOBILITY);
        waitFor(() -> anywhere.isSynced() && mobilityState.isSynced());
        MobilityData mobility = (MobilityData) mobilityState.getData();
        assertTrue(mobility.isEnabled() && mobility.isIdentityActive());
        assertEquals("+15550111", mobility.getPhoneNumber());

        FeatureState<?> forwarding = settings.getFeature(CallSettingsManager.CFA);
        settings.dispatchFeatureRequest(forwarding);
        waitFor(forwarding::isSynced);
        assertEquals("+15550199", ((ServiceSetting) forwarding.getData()).getPhoneNumber());

        CallLocation phone = new CallLocation();
        phone.setPhoneNumber("+15550133");
        phone.setDescription("Phone");
        phone.setActive(true);
        settings.saveCallForwardRule(phone);
        assertEquals("Phone", demo.anywhereLocations.get(1).get("description"));
        CallLocationList old = (CallLocationList) anywhere.getData();
        CallLocationList changed = new CallLocationList();
        settings.copyAnywhereData(changed, old);
        changed.getLocations().get(0).setActive(false);
        settings.saveAnywhereData(changed, old);
        assertEquals(1, demo.anywhereLocations.size());
        assertEquals("false", demo.anywhereLocations.get(0).get("active"));
    }

    @Test
    public void callLogsAreStoredFromTheServer() throws Exception {
        CallSettingsManager.getInstance().reset();
        CallLogManager.getInstance().requestCallLogs();
        waitFor(CallSettingsManager.getInstance().getFeature(CallSettingsManager.ENHANCED_CALL_LOGS)::isSynced);
        CallLogManager.getInstance().syncCallLogsToDb();
        waitFor(() -> CallLogManager.getInstance().loadCallLogs() != null && CallLogManager.getInstance().loadCallLogs().size() == 2);
        List<CallLog> logs = CallLogManager.getInstance().loadCallLogs();
        assertEquals("Casey Colleague", logs.get(0).getName());
    }

    @Test
    public void directorySearchFindsColleagues() throws Exception {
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
                found.add(e.toString());
            }
        }, 0, false);
        waitFor(() -> !found.isEmpty());
        assertEquals("Casey Colleague", found.get(0));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        XsiSessionManager.getInstance().clearSession(true);
        PreferenceUtil.getInstance().saveLoginDetails(XsiServer.DEMO_USER, "wrong", server.getBaseUrl(), null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        String error = LoginHelper.performLogin(activity, XsiSessionManager.getInstance(), false, null, 0,
                XsiServer.DEMO_USER, "wrong", server.getBaseUrl(), XsiServer.ACTIONS_PATH);
        assertEquals(activity.getString(R.string.invalidpassword), error);
        assertNull(PreferenceUtil.getPassword());
    }
}
