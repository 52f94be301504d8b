package org.belrito.iris.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrito.android.umslibrary.gson.GsonExclusionStrategy;
import com.belrito.android.umslibrary.gson.UmsConverterFactory;
import com.belrito.android.umslibrary.http.BasicAuthInterceptor;
import com.belrito.android.umslibrary.http.UCAASRestInterface;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.http.UserAgentInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.belrito.iris.datamodel.db.AttachmentDeserializer;
import org.belrito.iris.server.UmsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The messaging jobs through the UMS and UCaaS interfaces, built as HttpManager builds them,
 * against the server replacement.
 */
public class UmsJobsTest {

    private UmsServer server;

    @Before
    public void startServer() throws IOException {
        server = UmsServer.start();
        server.setXsiServer("http://127.0.0.1:1/xsi", "com.broadsoft.xsi-actions");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** As HttpManager.connectUms: Basic auth and user agent, the UMS Gson. */
    private UMSRestInterface ums(String user, String password) {
        GsonBuilder builder = new GsonBuilder().setExclusionStrategies(new GsonExclusionStrategy());
        builder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.Deserializer());
        builder.registerTypeAdapter(Attachment.class, new AttachmentDeserializer());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new BasicAuthInterceptor(user, password))
                .addInterceptor(new UserAgentInterceptor("Iris test")).build();
        return new Retrofit.Builder().baseUrl(server.getBaseUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create(builder.create())).build().create(UMSRestInterface.class);
    }

    /** As HttpManager.createUcaasService. */
    private UCAASRestInterface ucaas(String bamUrl) {
        Gson gson = new GsonBuilder().setExclusionStrategies(new GsonExclusionStrategy()).create();
        return new Retrofit.Builder().addCallAdapterFactory(RxJava2CallAdapterFactory.create()).baseUrl(bamUrl)
                .client(new OkHttpClient()).addConverterFactory(UmsConverterFactory.create(gson))
                .addConverterFactory(GsonConverterFactory.create(gson)).build().create(UCAASRestInterface.class);
    }

    /** As HttpManager.callDiscover: a plain GET, then the branding of the access code. */
    private DiscoverBAMResponse discover(String code) throws IOException {
        String url = server.getBaseUrl() + "discover?spcode=" + code;
        String body = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        return new Gson().fromJson(body, DiscoverBAMResponse.class);
    }

    @Test
    public void discoversTheServersOfAnAccessCode() throws IOException {
        DiscoverBAMResponse discovered = discover(UmsServer.DEMO_ACCESS_CODE);
        assertEquals(0, discovered.getCode());
        DynamicBrandingResponse branding = ucaas(discovered.getBamRedirectURL())
                .getResellerDetailsForSpCode(UmsServer.DEMO_ACCESS_CODE, UmsServer.BRANDING_VERSION).blockingFirst();
        assertEquals("http://127.0.0.1:1/xsi", branding.getXsiEndpointUrl());
        assertEquals(branding.toString(), new Gson().fromJson(branding.toString(), DynamicBrandingResponse.class).toString());
        assertEquals(404, discover("NOPE").getCode());
    }

    @Test
    public void authenticatesReadsTheConfigAndRegistersTheDevice() throws Exception {
        UCAASRestInterface ucaas = ucaas(discover(UmsServer.DEMO_ACCESS_CODE).getBamRedirectURL());
        AuthenticateSubscriberRequest request = new AuthenticateSubscriberRequest(UmsServer.DEMO_ACCESS_CODE);
        request.setBwuserid(UmsServer.DEMO_USER);
        request.setBwauthtoken("xsi-hub-token");
        AuthenticateSubscriberResponse auth = ucaas.authenticateSubscriber(request).blockingFirst();
        String xml = ucaas.getClientConfig("mobile", "Bearer " + auth.getUcaas_auth_token()).execute().body().string();
        ConfigDetailsBean config = new Persister().read(ConfigDetailsBean.class, new StringReader(xml), false);
        assertEquals(server.getPort(), config.getDomainPort());
        assertEquals(DeploymentModel.TargetType.MESSAGING, config.getDeploymentModel().getTargetType());
        assertTrue(config.getAttachmentDetail().isEnabled());

        DeviceRegistrationRequest device = new DeviceRegistrationRequest(false, true, false);
        device.setToken("push-token");
        UMSRestInterface ums = ums(config.getUsername(), config.getPassword());
        assertFalse(ums.register("v2", config.getUsername(), "udid1", device).execute().body().isErrorResponse());
        assertEquals(401, ums(config.getUsername(), "wrong").register("v2", config.getUsername(), "udid1", device)
                .execute().code());
        assertEquals(401, ucaas.getClientConfig("mobile", "Bearer unknown").execute().code());
    }

    @Test
    public void sendsAMessageThatTheOtherUserFetchesAndMarksRead() throws IOException {
        Message message = new Message();
        message.setTo(UmsServer.PEER_USER);
        message.setType("chat");
        message.setBody("hello");
        message.setIsSender(true);
        SendMessageRequest send = new SendMessageRequest();
        send.setMessage(message);
        assertFalse(ums(UmsServer.DEMO_USER, UmsServer.DEMO_PASSWORD).sendNewMessage("udid1", send).execute().body()
                .isErrorResponse());

        UMSRestInterface peer = ums(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        MessageResponse inbox = peer.getChangeLog("udid2", 0).execute().body();
        Message received = inbox.getMessages().get(0);
        assertEquals(UmsServer.DEMO_USER, received.getFrom());
        assertEquals("hello", received.getBody());
        assertFalse(received.isRead());
        assertFalse(received.isSender());
        long since = inbox.getStatus().getLatestTime();
        assertTrue(peer.getChangeLog("udid2", since).execute().body().getMessages().isEmpty());

        MessageListRequest read = new MessageListRequest();
        read.setMessages(Collections.singletonList(new MessageListRequest.MessageId(received.getMsgId())));
        peer.markMessagesAsRead("udid2", read).execute();
        List<Message> changed = peer.getChangeLog("udid2", since).execute().body().getMessages();
        assertTrue(changed.get(0).isRead());
    }

    @Test
    public void publishesPresenceThatASubscriberReads() throws IOException {
        ShowPresenceRequestV4 away = new ShowPresenceRequestV4();
        away.setShow("away");
        away.setPriority(103);
        ums(UmsServer.DEMO_USER, UmsServer.DEMO_PASSWORD).showSuperPresenceV4("udid1", away).execute();

        UMSRestInterface peer = ums(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        PresenceInfoRequest request = new PresenceInfoRequest();
        request.setJids(Collections.singletonList(UmsServer.DEMO_USER));
        PresenceInfoResponse before = peer.getV2PresenceInfo(request).execute().body();
        assertEquals("1000005", before.getStatus().getCode());
        assertTrue(before.isErrorResponse());
        peer.addPresenceSubscription("udid2", UmsServer.DEMO_USER).execute();
        PresenceBean presence = peer.getV2PresenceInfo(request).execute().body().getUsers().get(0);
        assertEquals("away", presence.getShow());
        assertEquals(103, presence.getPriority());
    }

    @Test
    public void createsARoomThatAnotherUserJoinsAndLeaves() throws IOException {
        UMSRestInterface owner = ums(UmsServer.DEMO_USER, UmsServer.DEMO_PASSWORD);
        MUCCreateRoom create = new MUCCreateRoom();
        create.setPersistent(true);
        String room = owner.createRoomJid("udid1", create).execute().body().getRoomJid();
        owner.getMUCQueue("udid1").execute();

        UMSRestInterface peer = ums(UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
        UMSResponse joined = peer.joinRoom("udid2", room, new MUCJoinRoomRequest()).execute().body();
        assertEquals("0000102", joined.getStatus().getCode());
        MUCParticipantList participants = peer.getParticipantList("udid2", room).execute().body();
        assertEquals(2, participants.getParticipants().size());
        assertEquals("Owner", participants.getParticipants().get(0).getAffiliation());
        assertEquals(Collections.singletonList(room), peer.getActiveRoomList("udid2").execute().body().getRoomList());
        MUCBaseInfo event = owner.getMUCQueue("udid1").execute().body().getMucInfo().get(0);
        assertEquals("join", event.getAction());
        assertEquals(UmsServer.PEER_USER, event.getParticipantNick());

        assertEquals("0000202", peer.leaveRoom("udid2", room).execute().body().getStatus().getCode());
        assertTrue(peer.getActiveRoomList("udid2").execute().body().getRoomList().isEmpty());
        server.invite(room, UmsServer.DEMO_USER, UmsServer.PEER_USER);
        assertEquals(room, peer.getMUCQueue("udid2").execute().body().getMucInviteInfo().get(0).getRoomJid());
        assertNull(peer.joinRoom("udid2", "nowhere@conference.belrito.test", new MUCJoinRoomRequest()).execute().body());
    }
}
