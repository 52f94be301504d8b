/*
 * Declares the Retrofit endpoints of the messaging and presence server. Retrofit turns each method
 * into a Call, and each execute or enqueue of that Call sends one request; path values are filled
 * into the URL template and bodies are serialized by the converter of the Retrofit instance. The
 * endpoints cover device registration, the message log and sending, contact storage, vCards,
 * presence with paths under v1 to v4, and multi-user rooms. Most per-device operations carry the
 * udid as a path segment, while contact storage, vCards and presence lookups do not.
 */
package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * REST interface of the messaging and presence server (UMS). The user is the one of the Basic
 * Authorization header; udid is this device's id for that user.
 */
public interface UMSRestInterface {

    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL, which must end
     * in a slash for its last segment to be kept; this holds for every relative path in this
     * interface.
     */
    @GET("version")
    Call<VersionResponse> getVersion();

    /**
     * Unlike the other endpoints, the API version is a path parameter here, so the caller picks
     * the prefix: "v2" gives v2/devices/{jid}/{udid}.
     */
    @POST("{version}/devices/{jid}/{udid}")
    Call<RegistrationResponse> register(@Path("version") String version, @Path("jid") String jid,
                                        @Path("udid") String udid, @Body DeviceRegistrationRequest request);

    /**
     * Unregistering always uses the v2 path, whatever version was passed to register.
     */
    @DELETE("v2/devices/{jid}/{udid}")
    Call<UMSResponse> unregisterDevice(@Path("jid") String jid, @Path("udid") String udid);

    /** Messages to or from the user that changed after the given server time. */
    @GET("v1/messages/{udid}")
    Call<MessageResponse> getChangeLog(@Path("udid") String udid, @Query("since") long since);

    /**
     * Same path as getChangeLog; only the HTTP method tells reading the log apart from posting a
     * new message.
     */
    @POST("v1/messages/{udid}")
    Call<SendMessageResponse> sendNewMessage(@Path("udid") String udid, @Body SendMessageRequest request);

    /**
     * The body lists the messages to mark, and the PUT changes their read state rather than
     * creating anything.
     */
    @PUT("v1/messages/{udid}/read")
    Call<UMSResponse> markMessagesAsRead(@Path("udid") String udid, @Body MessageListRequest request);

    /**
     * timestamp is a primitive long, so the query parameter is always sent and cannot be left out;
     * the caller has to choose its value.
     */
    @GET("v1/contactstorage")
    Call<ContactStorageResponse> getContactStorage(@Query("timestamp") long timestamp);

    /**
     * Writes the stored data for one contact, addressed by jid rather than by device.
     */
    @PUT("v1/contactstorage/{jid}")
    Call<UMSResponse> setContactStorage(@Path("jid") String jid, @Body SetContactStorageRequest request);

    /**
     * A POST is used for a lookup because the list of wanted vCards travels in the body, not the
     * URL.
     */
    @POST("v1/vcards")
    Call<VCardResponse> getVCards(@Body VCardsRequest request);

    /**
     * Sets the vCard of the given jid; its answer type differs from the plain UMSResponse of most
     * writes.
     */
    @PUT("v1/vcards/{jid}")
    Call<SetVCardResponse> setVCard(@Path("jid") String jid, @Body SetVCardRequest request);

    /**
     * The v1 and v2 lookups take the same request and return the same response type; only the path
     * prefix differs.
     */
    @POST("v1/presence")
    Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest request);

    @POST("v2/presence")
    Call<PresenceInfoResponse> getV2PresenceInfo(@Body PresenceInfoRequest request);

    /**
     * Publishing presence has three versions, each with its own request body type, so the
     * parameter types force the caller to pair each method with the matching body class.
     */
    @PUT("v2/presence/{udid}")
    Call<UMSResponse> showSuperPresence(@Path("udid") String udid, @Body ShowPresenceRequest request);

    @PUT("v3/presence/{udid}")
    Call<UMSResponse> showSuperPresenceV3(@Path("udid") String udid, @Body ShowPresenceRequestV3 request);

    @PUT("v4/presence/{udid}")
    Call<UMSResponse> showSuperPresenceV4(@Path("udid") String udid, @Body ShowPresenceRequestV4 request);

    /**
     * Each delete uses the same path as the PUT of that version, differing only in the HTTP
     * method.
     */
    @DELETE("v2/presence/{udid}")
    Call<UMSResponse> deleteSuperPresence(@Path("udid") String udid);

    @DELETE("v3/presence/{udid}")
    Call<UMSResponse> deleteSuperPresenceV3(@Path("udid") String udid);

    @DELETE("v4/presence/{udid}")
    Call<UMSResponse> deleteSuperPresenceV4(@Path("udid") String udid);

    /**
     * Location and location text are separate sub-resources of v2 presence; this interface has a
     * delete for location but none for location text.
     */
    @PUT("v2/presence/{udid}/location")
    Call<UMSResponse> setSuperPresenceLocation(@Path("udid") String udid, @Body LocationRequest request);

    @PUT("v2/presence/{udid}/locationtext")
    Call<UMSResponse> setSuperPresenceLocationText(@Path("udid") String udid, @Body LocationTextRequest request);

    @DELETE("v2/presence/{udid}/location")
    Call<UMSResponse> deleteSuperPresenceLocation(@Path("udid") String udid);

    @PUT("v2/presence/{udid}/freetext")
    Call<UMSResponse> setSuperPresenceFreeText(@Path("udid") String udid, @Body FreeTextRequest request);

    @DELETE("v2/presence/{udid}/freetext")
    Call<UMSResponse> deleteSuperPresenceFreeText(@Path("udid") String udid);

    /**
     * Assistant data exists on both the v1 and v2 presence paths with the same response type.
     */
    @GET("v1/presence/{udid}/assistant")
    Call<UMSPersonalAssistantData> getPersonalAssistantData(@Path("udid") String udid);

    @GET("v2/presence/{udid}/assistant")
    Call<UMSPersonalAssistantData> getV2PersonalAssistantData(@Path("udid") String udid);

    /**
     * A PUT with no body: the jid in the path is the whole request.
     */
    @PUT("v1/presence/{udid}/subscriptions/{jid}")
    Call<UMSResponse> addPresenceSubscription(@Path("udid") String udid, @Path("jid") String jid);

    /**
     * Creating a room is a POST to the device's room collection; a GET on the same path lists
     * active rooms, and PUT or DELETE with a room segment joins or leaves one.
     */
    @POST("v1/rooms/{udid}")
    Call<CreateRoomResponse> createRoomJid(@Path("udid") String udid, @Body MUCCreateRoom request);

    @GET("v1/rooms/{udid}")
    Call<MUCRoomListResponse> getActiveRoomList(@Path("udid") String udid);

    /**
     * Joining sends a body, while leaving below sends none.
     */
    @PUT("v1/rooms/{udid}/{room}")
    Call<UMSResponse> joinRoom(@Path("udid") String udid, @Path("room") String room, @Body MUCJoinRoomRequest request);

    @DELETE("v1/rooms/{udid}/{room}")
    Call<UMSResponse> leaveRoom(@Path("udid") String udid, @Path("room") String room);

    /**
     * The participant list is read per room through the device's udid.
     */
    @GET("v1/rooms/{udid}/{room}/participants")
    Call<MUCParticipantList> getParticipantList(@Path("udid") String udid, @Path("room") String room);

    /** Room events, invitations and guest requests waiting for the user; reading empties it. */
    @GET("v1/muc/{udid}/queue")
    Call<MUCQueueResponse> getMUCQueue(@Path("udid") String udid);

    /**
     * These paths carry a domain in the segment where the guest endpoints below carry the udid, so
     * the two groups address rooms differently under the shared v1/muc prefix.
     */
    @GET("v1/muc/{domain}/{room}/config")
    Call<MUCRoomConfigResponse> getRoomConfiguration(@Path("domain") String domain, @Path("room") String room);

    /**
     * Posts the authorisation for joining the room; its details travel in the body.
     */
    @POST("v1/muc/{domain}/{room}/authorise")
    Call<UMSResponse> authoriseToJoinRoom(@Path("domain") String domain, @Path("room") String room,
                                          @Body AuthoriseMUCJoinRoomRequest request);

    /**
     * Subscriber accept and reject differ only in their last path segment, and both share the
     * MUCGuestRequest body with the guest endpoints.
     */
    @POST("v1/muc/{domain}/{room}/subscribers/{jid}/accept")
    Call<UMSResponse> acceptSubscriber(@Path("domain") String domain, @Path("room") String room,
                                       @Path("jid") String jid, @Body MUCGuestRequest request);

    @POST("v1/muc/{domain}/{room}/subscribers/{jid}/reject")
    Call<UMSResponse> rejectSubscriber(@Path("domain") String domain, @Path("room") String room,
                                       @Path("jid") String jid, @Body MUCGuestRequest request);

    /**
     * Guest decisions are addressed through the device udid and a guest id instead of a domain and
     * a jid.
     */
    @POST("v1/muc/{udid}/{room}/guests/{guest}/accept")
    Call<UMSResponse> acceptGuestUser(@Path("udid") String udid, @Path("room") String room,
                                      @Path("guest") String guest, @Body MUCGuestRequest request);

    @POST("v1/muc/{udid}/{room}/guests/{guest}/reject")
    Call<UMSResponse> rejectGuestUser(@Path("udid") String udid, @Path("room") String room,
                                      @Path("guest") String guest, @Body MUCGuestRequest request);
}
