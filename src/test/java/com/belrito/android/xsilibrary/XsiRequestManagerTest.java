package com.belrito.android.xsilibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.DeleteCallLogRequest;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.VoicemailMessage;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.server.XsiServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XsiRequestManagerTest {
    private XsiServer server;
    private int signOuts;

    @Before
    public void startServer() throws Exception {
        server = XsiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private XsiRequestManager manager(String password, boolean login) {
        LoginCredentials credentials = new LoginCredentials(XsiServer.DEMO_USER, password, -1, server.getBaseUrl(),
                " /" + server.getActionsPath(), login);
        return new XsiRequestManager(null, credentials, () -> signOuts++, "test");
    }

    @Test
    public void loginReadsVersionProfileAndServices() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, true);
        assertEquals(22, xsi.getConnectionInfo().getMajorVersion());
        assertEquals("Dana Demo", xsi.getUserProfile().getName());
        assertTrue(xsi.getUserProfile().getFac().endsWith("/profile/Fac"));
        assertTrue(xsi.fetchPrimaryUser().hasService(208));
        assertTrue(xsi.fetchPrimaryUser().isVoiceMessagingEnabled());
        assertEquals("*11", xsi.fetchFeatureAccessCodes().getDetails().getPhoneNumber());
    }

    @Test
    public void changedCallForwardingIsReadBack() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, false);
        assertFalse(xsi.getServiceSetting(201).isActive());
        xsi.saveServiceSetting(201, new ServiceSetting(true, "+15550188", true, 0));
        ServiceSetting cfa = xsi.getServiceSetting(201);
        assertTrue(cfa.isActive());
        assertEquals("+15550188", cfa.getPhoneNumber());
        assertEquals(3, xsi.getServiceSetting(202).getOptionValue());
        try {
            xsi.getUserService("100");
            fail();
        } catch (XsiRequestException e) {
            assertEquals(4410, e.getServiceResult().getCode());
        }
    }

    @Test
    public void anywhereLocationsAreAddedChangedAndDeleted() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, false);
        CallLocation mobile = new CallLocation();
        mobile.setPhoneNumber("+15550133");
        mobile.setName("Phone");
        mobile.setEnabled(true);
        xsi.addLocation(mobile);
        mobile.setCallControl(true);
        xsi.updateLocation("+15550133", mobile);
        CallLocationList list = xsi.getAnywhereLocations();
        assertEquals(2, list.getLocations().size());
        assertEquals("Phone", list.getLocations().get(1).getDescription());
        assertTrue(list.getLocations().get(1).isCallControlEnabled());
        assertTrue(xsi.deleteLocation("+15550122"));
        assertEquals(1, xsi.getAnywhereData().getLocations().size());
        assertEquals(Arrays.asList("+15550150"), xsi.fetchAnywherePortalNumbers());
    }

    @Test
    public void mobilityIdentityIsSwitched() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, false);
        xsi.setMobileIdentityEnabled(xsi.getMobileIdentities().get(0).getId(), false);
        MobilityData mobility = xsi.getMobility(true);
        assertEquals("+15550111", mobility.getPhoneNumber());
        assertFalse(mobility.isIdentityActive());
        mobility.setEnabled(true);
        xsi.saveMobility(mobility, true);
        assertTrue(xsi.getMobility(false).isEnabled());
    }

    @Test
    public void callLogsAreReadAndDeleted() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, false);
        List<CallLogInfo> logs = xsi.getBasicCallLogs().getCallLogs();
        assertEquals(2, logs.size());
        assertEquals("Casey Colleague", logs.get(0).getName());
        assertEquals(1714570200000L, logs.get(0).getTime().getTime());
        assertTrue(logs.get(1).isMissed());
        assertEquals(Integer.valueOf(2), xsi.getEnhancedCallLogs().getCallLogs().get(1).getCallType());
        DeleteCallLogRequest request = new DeleteCallLogRequest();
        request.setCallLogId(logs.get(1).getCallLogId());
        request.setCallType(logs.get(1).getCallType());
        xsi.deleteCallLogEntry(request);
        assertEquals(1, xsi.getBasicCallLogs().getCallLogs().size());
        xsi.deleteCallLogs(0);
        assertTrue(xsi.getEnhancedCallLogs().getCallLogs().isEmpty());
    }

    @Test
    public void directorySearchPagesThenCompletes() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, false);
        assertEquals("casey@iris.example", xsi.searchContacts("cas", Arrays.asList(DirectoryType.ENTERPRISE), false).get(0).getUserId());
        assertEquals("Robin", xsi.searchContacts("+1555010", Arrays.asList(DirectoryType.ENTERPRISE), false).get(2).getFirstName());
        assertEquals("101", xsi.searchByUserId("casey@iris.example").get(0).getExtension());
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        xsi.searchDirectory("de", "firstName", new DirectorySearchListener() {
            @Override
            public void onSearchUpdated(ArrayList<ChatContact> results, String query, DirectoryType source, int total) {
                events.add(source + ":" + results.size() + "/" + total);
            }

            @Override
            public void onSearchCompleted(ArrayList<ChatContact> results, String query) {
                events.add("done:" + results.get(0).getDisplayName() + "," + results.get(1).getPhoneNumber());
                done.countDown();
            }

            @Override
            public void onSearchFailed(XsiException e) {
                done.countDown();
            }
        }, 0L, Arrays.asList(DirectoryType.ENTERPRISE, DirectoryType.PERSONAL), false, 0, false);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("ENTERPRISE:1/1", "PERSONAL:1/1", "done:Dana Demo,+15550177"), events);
    }

    @Test
    public void voicemailIsListedHeardDownloadedAndDeleted() throws Exception {
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, false);
        VoicemailMessage message = xsi.getVoicemails().get(0);
        assertEquals("vm1", message.getMessageId());
        assertEquals("+15550101", message.getNumber());
        assertTrue(message.isUrgent() && !message.isRead());
        assertEquals("1", xsi.fetchVoiceMailSummary().get("newUrgentVM"));
        xsi.markVoicemailHeard("vm1");
        assertEquals("0", xsi.getVoiceMessageInfo().get("newVM"));
        assertEquals("RIFF-demo-message", new String((byte[]) xsi.downloadVoicemail("vm1").getData(), "UTF-8"));
        xsi.deleteVoicemail(null);
        assertTrue(xsi.getVoicemails().isEmpty());
    }

    @Test
    public void refusedCredentialsSignOutOnlyASessionInUse() throws Exception {
        try {
            manager("wrong", true).getUserProfile();
            fail();
        } catch (UnauthorizedXsiException e) {
            assertEquals(0, signOuts);
        }
        XsiRequestManager xsi = manager(XsiServer.DEMO_PASSWORD, true);
        xsi.getUserProfile();
        xsi.changePassword(XsiServer.DEMO_PASSWORD, "new-pass-2");
        try {
            xsi.getVoicemails();
            fail();
        } catch (UnauthorizedXsiException e) {
            assertEquals(1, signOuts);
        }
        try {
            new XsiRequestManager(null, new LoginCredentials(XsiServer.DEMO_USER, "", null, null, false), null, null).getCalls();
            fail();
        } catch (MissingCredentialsException e) {
            assertEquals(1, signOuts);
        }
    }
}
