/*
 * Most requests take the same path: a path under the user becomes an HttpUrl through base and
 * user, send adds the session's Authorization header and runs it on the shared OkHttpClient, and
 * the XML answer is read with parse, find, text, flag, fields and leaves. Request bodies are built
 * by xml from name and value pairs. State shared between calls is the authenticated flag (set by
 * each successful answer, cleared by logout or by a 401 that signs out), the single-thread search
 * executor and the sessions map that saveConfigFile fills. Many public methods are aliases that
 * forward to another one.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.xsilibrary.conference.MeetMeRoom;
import com.belrito.android.xsilibrary.conference.UvsSession;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallDetail;
import com.belrito.android.xsilibrary.core.CallFeature;
import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DeleteCallLogRequest;
import com.belrito.android.xsilibrary.core.DeviceInfo;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.UCaaSSubscriberDetails;
import com.belrito.android.xsilibrary.core.UserInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UserService;
import com.belrito.android.xsilibrary.core.UvsInfo;
import com.belrito.android.xsilibrary.core.UvsPhoneNumber;
import com.belrito.android.xsilibrary.core.VoicemailContent;
import com.belrito.android.xsilibrary.core.VoicemailMessage;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.query.XsiQueryBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client of the user's XSI server: profile, services and
 * call settings, call logs, directories, voice messages and calls, as XML over HTTP under
 * {server}/{actions path}/v2.0/user/{user id}/, signed in with the login credentials. Every
 * request blocks, so callers run them off the main thread; searchDirectory alone answers through
 * its listener. Errors come as XsiException subclasses: 401 as UnauthorizedXsiException (and a
 * sign-out for a session that was in use), an XSI ErrorInfo as XsiRequestException, any other
 * HTTP error as HttpXsiException, no connection as NetworkProblemException.
 */
public class XsiRequestManager implements IXsiRequestManager {
    /**
     * Content type of every request body; a request whose body is null carries no body and so no
     * content type.
     */
    private static final MediaType XML = MediaType.parse("application/xml; charset=UTF-8");
    /**
     * Results per directory page that searchDirectory asks for; it reaches XsiQueryBuilder as the
     * string "50".
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Shared with the caller and changed in place by changePassword, so every later request built
     * from it signs with the new password.
     */
    private final LoginCredentials credentials;
    private final SignOutListener signOutListener;
    private final String userAgent;
    /**
     * One client for all requests, so connections are pooled and logout can empty that pool; each
     * call waits at most 30 s to connect and 30 s for each read.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Runs directory searches one at a time, in the order they were queued, on a daemon thread
     * that does not keep the process alive; after logout's shutdownNow, execute rejects new
     * searches with RejectedExecutionException.
     */
    private final ExecutorService searches = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "XsiDirectorySearch");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Conference sessions kept by saveConfigFile under a key of two names joined with "_"; every
     * access locks the map itself, because a HashMap is not thread-safe.
     */
    private final Map<String, UvsSession> sessions = new HashMap<>();
    /**
     * True once any request through send gets a successful answer; false again after logout or a
     * 401 that signs out. It is volatile because caller threads and the search thread both read
     * and write it.
     */
    private volatile boolean authenticated;

    /**
     * userAgent may be null, and then OkHttp sends its own default User-Agent; signOutListener may
     * be null, and then a sign-out only clears the flag.
     */
    public XsiRequestManager(Context context, LoginCredentials credentials, SignOutListener signOutListener,
            String userAgent) {
        this.credentials = credentials;
        this.signOutListener = signOutListener;
        this.userAgent = userAgent;
    }

    /**
     * True for a dialable number: digits with optional "+", spaces and separators.
     */
    public static boolean isPhoneNumber(String text) {
        // The pattern needs at least one digit and allows an optional leading "+" followed by
        // digits, spaces, parentheses, dots and hyphens: "+1 (555) 010-2000" matches, but "()-"
        // (no digit) and "12a" do not. Null and blank text give false.
        return text != null && text.trim().matches("\\+?[0-9 ().\\-]*[0-9][0-9 ().\\-]*");
    }

    public String getUsername() {
        return credentials.getUserName();
    }

    public String getPassword() {
        return credentials.getPassword();
    }

    public int getTokenType() {
        return credentials.getTokenType();
    }

    /**
     * Returns the full server address with surrounding slashes trimmed, not a host name;
     * getXspHost on the credentials gives the host.
     */
    public String getDomain() {
        return credentials.getServerAddress();
    }

    public String getActionsPath() {
        return credentials.getXsiActionsPath();
    }

    /**
     * Ends this manager's session: no request is sent, its connections and searches stop.
     */
    public void logout() throws XsiException {
        // With the flag false, a later 401 on credentials marked as a login no longer calls the
        // sign-out listener; credentials not marked as a login still do.
        authenticated = false;
        // Interrupts the running search: one still in its delay ends with no listener call. Queued
        // searches are dropped, and later ones are rejected.
        searches.shutdownNow();
        // Closes the idle pooled connections; this does not cancel calls that are already running.
        client.connectionPool().evictAll();
    }

    public void disconnect() throws XsiException {
        logout();
    }

    // ---- profile and login ----

    /**
     * The server's release. An unknown actions path is reported as service result 4.
     */
    @Override
    public BroadWorksVersion getConnectionInfo() throws XsiException {
        // Asks {server}/{actions path}/v2.0/versions, outside the user path, and reads the root's
        // direct version child; a missing child gives a null version text.
        try {
            return new BroadWorksVersion(text(parse(send("GET", base().addPathSegment("versions").build(), null)), "version"));
        } catch (HttpXsiException e) {
            // Only a 404 is remapped; a 401, another HTTP error or a network failure reaches the
            // caller exactly as send threw it.
            if (e.getStatusCode() == 404) {
                throw new XsiRequestException(new ServiceResult(4, e.getMessage()));
            }
            throw e;
        }
    }

    public BroadWorksVersion getBroadWorksVersion() throws XsiException {
        return getConnectionInfo();
    }

    @Override
    public UserProfileData getUserProfile() throws XsiException {
        // leaves flattens the whole profile to the first text of each element name, so when a name
        // repeats at any depth, only its first occurrence is kept.
        return new UserProfileData(leaves(parse(get("profile"))));
    }

    @Override
    public UCaaSSubscriberDetails fetchSubscriberDetails() throws XsiException {
        getUserProfile();
        return new UCaaSSubscriberDetails();
    }

    public void changePassword(String oldPassword, String newPassword) throws XsiException {
        // The request is signed with the current password; the body carries the old and new ones,
        // escaped by xml.
        send("PUT", "profile/Password/Portal", xml("PortalPassword", "oldPassword", oldPassword, "newPassword", newPassword));
        // Runs only after the PUT succeeds, so a failed change leaves requests signing with the
        // old password.
        credentials.setPassword(newPassword);
    }

    /**
     * A single sign-on token for other servers of the user (the Hub).
     */
    public String fetchHubToken() throws XsiException {
        // Reads the direct token child of the loginToken answer; the result is null when the
        // answer has no such child.
        return text(parse(get("profile/loginToken")), "token");
    }

    public FeatureAccessCodes fetchFeatureAccessCodes() throws XsiException {
        FeatureAccessCodes codes = new FeatureAccessCodes();
        for (Element e : find(parse(get("profile/Fac")), "featureAccessCode")) {
            // Maps each code name to its code in document order, so a code name that repeats keeps
            // the later code.
            codes.getCodes().put(text(e, "codeName"), text(e, "code"));
        }
        return codes;
    }

    public List<DeviceInfo> fetchDevices() throws XsiException {
        List<DeviceInfo> devices = new ArrayList<>();
        for (Element e : find(parse(get("profile/Device")), "accessDevice")) {
            // leaves also reads deeper descendants, so a field such as deviceName comes from the
            // first element of that name anywhere inside the accessDevice.
            Map<String, String> d = leaves(e);
            devices.add(new DeviceInfo(d.get("deviceType"), d.get("deviceName"), d.get("deviceLevel"), d.get("deviceURL"),
                    d.get("userName"), d.get("password"), d.get("deviceId")));
        }
        return devices;
    }

    /**
     * A token for fetching the device configuration, asked for with the device's credentials.
     */
    public String getDeviceToken(String deviceUserName, String devicePassword) throws XsiException {
        // Signs with the device's own Basic credentials; unless they equal the session's, a 401
        // here never triggers the sign-out check in send.
        return text(parse(send("GET", user("profile/Device/token"), null, Credentials.basic(deviceUserName, devicePassword))), "token");
    }

    public String fetchConfigData(String url, String userName, String password) throws XsiException {
        // Takes a full URL instead of a user path and signs with the given credentials, so the
        // session's address and actions path are not used.
        return send("GET", configUrl(url), null, Credentials.basic(userName, password));
    }

    public String fetchConfigDataWithToken(String url, String token) throws XsiException {
        // A Bearer header never equals session(), so a 401 on this download is thrown without
        // signing the session out.
        return send("GET", configUrl(url), null, "Bearer " + token);
    }

    /**
     * A null address and an unparsable one both fail as service result 1; HttpUrl.parse accepts
     * only http and https, so an ftp address fails here too.
     */
    private static HttpUrl configUrl(String url) throws XsiException {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            throw new XsiRequestException(new ServiceResult(1, "Invalid address " + url));
        }
        return parsed;
    }

    /**
     * Whether the user is signed in to a host as a hoteling guest.
     */
    public boolean isLoggedIn() throws XsiException {
        // active is read with flag, so an empty active element counts as logged in.
        return flag(parse(get("services/HotelingGuest")), "active");
    }

    /**
     * Whether the number is the host the user is a hoteling guest of.
     */
    public CallFeature getCallFeature(String number) throws XsiException {
        String host = text(parse(get("services/HotelingGuest")), "hostNumber");
        // PhoneNumberUtils.compare ignores formatting such as spaces and dashes; with no
        // hostNumber in the answer, the feature is false without comparing.
        return new CallFeature(host != null && PhoneNumberUtils.compare(host, number));
    }

    // ---- services and call settings ----

    public CallSettingsData fetchPrimaryUser() throws XsiException {
        CallSettingsData data = new CallSettingsData();
        // Keeps only the service names, appended in the order the answer lists them.
        for (Element e : find(parse(get("services")), "service")) {
            data.getServices().add(text(e, "name"));
        }
        return data;
    }

    public CallSettingsData fetchCallSettings() throws XsiException {
        return fetchPrimaryUser();
    }

    /**
     * Turns a feature id into the XSI path name by dropping spaces, so a name such as "Call
     * Forwarding Always" becomes "CallForwardingAlways"; an id that CallSettingsData has no name
     * for fails with service result -1 before any request.
     */
    private static String service(int id) throws XsiException {
        String name = CallSettingsData.serviceName(id);
        if (name == null) {
            throw new XsiRequestException(new ServiceResult(-1, "Unknown service " + id));
        }
        return name.replace(" ", "");
    }

    /**
     * Do Not Disturb (200), Call Forwarding Always, No Answer, Busy, Not Reachable (201-204) or
     * Remote Office (205).
     */
    public ServiceSetting getServiceSetting(int id) throws XsiException {
        Element e = parse(get("services/" + service(id)));
        // Remote Office keeps its number under remoteOfficeNumber; every other id reads
        // forwardToPhoneNumber, which gives null when the answer has none.
        String number = id == 205 ? text(e, "remoteOfficeNumber") : text(e, "forwardToPhoneNumber");
        String rings = text(e, "numberOfRings");
        // A missing numberOfRings gives 0; a non-numeric one throws NumberFormatException, which
        // is not an XsiException.
        return new ServiceSetting(flag(e, "active"), number, flag(e, "ringSplash"), rings == null ? 0 : Integer.parseInt(rings));
    }

    public ServiceSetting getRemoteOffice(int id) throws XsiException {
        return getServiceSetting(id);
    }

    public void saveServiceSetting(int id, ServiceSetting setting) throws XsiException {
        String name = service(id);
        // Sends only the elements each service takes: DND (200) gets no number, ringSplash goes
        // only to 200 and 201, and numberOfRings only to 202, because xml drops the null values.
        // For 202 with option value 3, the body holds active, forwardToPhoneNumber and
        // numberOfRings 3.
        send("PUT", "services/" + name, xml(name, "active", setting.isActive(),
                id == 205 ? "remoteOfficeNumber" : "forwardToPhoneNumber", id == 200 ? null : setting.getPhoneNumber(),
                "ringSplash", id == 200 || id == 201 ? setting.isOptionEnabled() : null,
                "numberOfRings", id == 202 ? setting.getOptionValue() : null));
    }

    public void updateRemoteOffice(int id, ServiceSetting setting) throws XsiException {
        saveServiceSetting(id, setting);
    }

    /**
     * Whether the service with this feature id is on; null for an id it has no service for.
     */
    public UserInfo getUserInfo(int id) throws XsiException {
        // The id is checked first, so an unknown id returns null instead of the exception
        // service() would throw.
        return CallSettingsData.serviceName(id) == null ? null : new UserInfo(flag(parse(get("services/" + service(id))), "active"));
    }

    /**
     * The user's alternate numbers.
     */
    public List<UserService> getUserServices() throws XsiException {
        List<UserService> list = new ArrayList<>();
        for (Element e : find(parse(get("services/AlternateNumbers")), "alternateEntry")) {
            list.add(new UserService(text(e, "phoneNumber"), text(e, "extension"), true));
        }
        return list;
    }

    public UserService getUserService(String extension) throws XsiException {
        // Fetches the list again on each call and searches it in order; a null extension matches
        // nothing and gives null.
        for (UserService service : getUserServices()) {
            if (extension != null && extension.equals(service.getExtension())) {
                return service;
            }
        }
        return null;
    }

    // ---- BroadWorks Anywhere ----

    public CallLocationList getAnywhereLocations() throws XsiException {
        Element e = parse(get("services/BroadWorksAnywhere"));
        CallLocationList list = new CallLocationList();
        list.setActive(flag(e, "active"));
        list.setAlertAllLocations(flag(e, "alertAllLocationsForClickToDialCalls"));
        // location elements are found at any depth, so each one inside the locations wrapper is
        // read, in document order.
        for (Element l : find(e, "location")) {
            CallLocation location = new CallLocation();
            location.setPhoneNumber(text(l, "phoneNumber"));
            location.setDescription(text(l, "description"));
            location.setActive(flag(l, "active"));
            location.setCallControlEnabled(flag(l, "broadworksCallControl"));
            location.setDiversionInhibitorUsed(flag(l, "useDiversionInhibitor"));
            location.setAnswerConfirmationRequired(flag(l, "answerConfirmationRequired"));
            list.getLocations().add(location);
        }
        return list;
    }

    public CallLocationList getAnywhereData() throws XsiException {
        return getAnywhereLocations();
    }

    public List<String> fetchAnywherePortalNumbers() throws XsiException {
        List<String> numbers = new ArrayList<>();
        for (Element e : find(parse(get("services/BroadWorksAnywhere")), "portalPhoneNumber")) {
            // Takes the trimmed text of every portalPhoneNumber element, at whatever depth it
            // sits.
            numbers.add(e.getTextContent().trim());
        }
        return numbers;
    }

    /**
     * Replaces the service's flags and its whole location list.
     */
    public void saveAnywhereLocations(CallLocationList list) throws XsiException {
        StringBuilder body = new StringBuilder();
        // Each location's markup is built separately; a null list leaves the buffer empty, which
        // still sends an empty locations element.
        if (list.getLocations() != null) {
            for (CallLocation location : list.getLocations()) {
                body.append(xml("location", location(location)));
            }
        }
        // The locations are passed as a StringBuilder, so xml inserts them as markup and does not
        // escape them as text.
        send("PUT", "services/BroadWorksAnywhere", xml("BroadWorksAnywhere", "active", list.isActive(),
                "alertAllLocationsForClickToDialCalls", list.isAlertAllLocations(), "locations", new StringBuilder(body)));
    }

    /**
     * The same field pairs serve the whole-list save, addLocation and updateLocation; the array is
     * passed straight through as xml's varargs, so each pair becomes a child element.
     */
    private static Object[] location(CallLocation l) {
        return new Object[] {"phoneNumber", l.getPhoneNumber(), "description", l.getDescription(), "active", l.isActive(),
                "broadworksCallControl", l.isCallControlEnabled(), "useDiversionInhibitor", l.isDiversionInhibitorUsed(),
                "answerConfirmationRequired", l.isAnswerConfirmationRequired()};
    }

    public void addLocation(CallLocation location) throws XsiException {
        send("POST", "services/BroadWorksAnywhere/Location", xml("BroadWorksAnywhereLocation", location(location)));
    }

    public void updateLocation(String oldNumber, CallLocation location) throws XsiException {
        // The old number goes in the path and the new one in the body, so a location's number can
        // be changed in one request.
        send("PUT", "services/BroadWorksAnywhere/Location/" + oldNumber, xml("BroadWorksAnywhereLocation", location(location)));
    }

    public void updateAnywhereLocation(String oldNumber, CallLocation location) throws XsiException {
        updateLocation(oldNumber, location);
    }

    /**
     * False when the location could not be deleted for want of a connection or of authorisation.
     */
    public boolean deleteLocation(String number) throws HttpXsiException, XsiRequestException, MissingCredentialsException {
        try {
            send("DELETE", "services/BroadWorksAnywhere/Location/" + number, null);
            return true;
        } catch (HttpXsiException | XsiRequestException | MissingCredentialsException e) {
            // The three declared exception types, and any of their subclasses, go to the caller.
            throw e;
        } catch (XsiException e) {
            // Every other XsiException, such as a NetworkProblemException, ends here as false.
            return false;
        }
    }

    // ---- BroadWorks Mobility ----

    /**
     * From release 20 the number and alerting flag are those of the primary mobile identity.
     */
    public MobilityData getMobility(boolean v20) throws XsiException {
        Element e = parse(get("services/BroadWorksMobility"));
        String number = text(e, "mobilePhoneNumber");
        boolean identityActive = flag(e, "active");
        List<Element> identities = find(e, "mobileIdentity");
        // Without v20, or when there is no identity, the top-level mobilePhoneNumber and active
        // are used.
        if (v20 && !identities.isEmpty()) {
            Element primary = identities.get(0);
            // The last identity flagged primary wins; when none is flagged, the first identity
            // stands in.
            for (Element identity : identities) {
                if (flag(identity, "primary")) {
                    primary = identity;
                }
            }
            number = text(primary, "mobileNumber");
            identityActive = flag(primary, "active");
        }
        // The first argument is always the service's own active flag; only the number and the
        // fourth argument follow the chosen identity.
        return new MobilityData(flag(e, "active"), text(e, "phonesToRing"), number, identityActive);
    }

    public void saveMobility(MobilityData data, boolean v20) throws XsiException {
        // For v20 the number is left out of the body; identities are changed with
        // setMobileIdentityEnabled instead.
        send("PUT", "services/BroadWorksMobility", xml("BroadWorksMobility", "active", data.isEnabled(),
                "phonesToRing", data.getPhonesToRing(), "mobilePhoneNumber", v20 ? null : data.getPhoneNumber()));
    }

    public void updateMobility(MobilityData data, boolean v20) throws XsiException {
        saveMobility(data, v20);
    }

    public List<MobileIdentity> getMobileIdentities() throws XsiException {
        List<MobileIdentity> list = new ArrayList<>();
        for (Element e : find(parse(get("services/BroadWorksMobility")), "mobileIdentity")) {
            list.add(new MobileIdentity(text(e, "mobileNumber"), flag(e, "active")));
        }
        return list;
    }

    public void setMobileIdentityEnabled(String mobileNumber, boolean enabled) throws XsiException {
        // The mobile number is the last path segment, and the body carries only the active flag.
        send("PUT", "services/BroadWorksMobility/MobileIdentity/" + mobileNumber, xml("BroadWorksMobilityMobileIdentity", "active", enabled));
    }

    // ---- call logs ----

    private static final String[] CALL_TYPES = {"placed", "received", "missed"};

    public CallLogs getBasicCallLogs() throws XsiException {
        Element root = parse(get("directories/CallLogs"));
        CallLogs logs = new CallLogs();
        // Types are numbered by position in CALL_TYPES (0 placed, 1 received, 2 missed), and
        // entries are appended type by type, so all placed calls come before the received ones.
        for (int type = 0; type < CALL_TYPES.length; type++) {
            for (Element group : find(root, CALL_TYPES[type])) {
                for (Element e : find(group, "callLogsEntry")) {
                    logs.getCallLogs().add(callLog(e, type));
                }
            }
        }
        return logs;
    }

    public CallLogs getEnhancedCallLogs() throws XsiException {
        CallLogs logs = new CallLogs();
        for (Element e : find(parse(get("directories/EnhancedCallLogs")), "callLogsEntry")) {
            // The type comes from callType, compared in lower case: "Missed" gives 2. A missing
            // callType becomes "null" through String.valueOf and, like any unknown value, gives
            // -1.
            logs.getCallLogs().add(callLog(e, Arrays.asList(CALL_TYPES).indexOf(String.valueOf(text(e, "callType")).toLowerCase(Locale.US))));
        }
        return logs;
    }

    private static CallLogInfo callLog(Element e, int type) {
        Map<String, String> fields = fields(e);
        // time is used when present, otherwise startTime; when neither is there, the date is null.
        return new CallLogInfo(fields, type, date(fields.get("time") != null ? fields.get("time") : fields.get("startTime")));
    }

    /**
     * Parses an ISO 8601 time such as "2024-05-01T10:00:00.000-04:00"; null when it is not one.
     */
    private static Date date(String time) {
        if (time == null) {
            return null;
        }
        try {
            // SimpleDateFormat's Z wants an offset like "-0400", so a trailing "Z" becomes "+0000"
            // and "-04:00" loses its colon: "2024-05-01T10:00:00Z" becomes
            // "2024-05-01T10:00:00+0000".
            String t = time.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            // A dot anywhere picks the pattern with milliseconds. A new formatter is made on each
            // call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(t.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(t);
        } catch (java.text.ParseException e) {
            // An unparsable time gives a null date instead of failing the whole log.
            return null;
        }
    }

    public void deleteCallLogEntry(DeleteCallLogRequest request) throws XsiException {
        // getCallType counts from 0 here, unlike deleteCallLogs, which counts from 1; an index
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        String type = CALL_TYPES[request.getCallType()];
        // The type name is capitalised for the path: type 2 and id 7 give
        // .../directories/CallLogs/Missed/7.
        send("DELETE", "directories/CallLogs/" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "/"
                + request.getCallLogId(), null);
    }

    public void deleteAllCallLogs() throws XsiException {
        send("DELETE", "directories/CallLogs", null);
    }

    /**
     * Deletes the enhanced call logs: all for 0, else those of the type after CallLogInfo's
     * numbering (1 placed, 2 received, 3 missed).
     */
    public void deleteCallLogs(int type) throws XsiException {
        // Type 3 gives .../EnhancedCallLogs/missed, in lower case as CALL_TYPES holds it; any type
        // above 3 throws ArrayIndexOutOfBoundsException.
        send("DELETE", "directories/EnhancedCallLogs" + (type == 0 ? "" : "/" + CALL_TYPES[type - 1]), null);
    }

    // ---- directories ----

    public List<ChatContact> searchContacts(String query, List<DirectoryType> sources, boolean shortName) throws XsiException {
        List<ChatContact> results = new ArrayList<>();
        XsiQueryBuilder builder = new XsiQueryBuilder(null, "", "", "");
        for (DirectoryType type : sources) {
            // Directories are searched in the order given, and their results are appended in that
            // order; each is asked only for its first page.
            results.addAll(directory(type, builder.buildSearchQuery(query, type, shortName).toString(), results.size(), 1));
        }
        return results;
    }

    public List<ChatContact> searchByUserId(String userId) throws XsiException {
        // The query is a single userId parameter; directory strips the "?" and splits the rest on
        // "&".
        return directory(DirectoryType.ENTERPRISE, "?userId=" + userId, 0, 1);
    }

    public List<ChatContact> searchByImpId(String impId) throws XsiException {
        return directory(DirectoryType.ENTERPRISE, "?impId=" + impId + "/i", 0, 1);
    }

    /**
     * Searches the directories one after the other on a background thread after the delay: each
     * page is handed to onSearchUpdated with the directory's total, then onSearchCompleted gets
     * all results, or onSearchFailed the last error when every directory failed. A start index
     * above 1 asks for that page of the enterprise directory only; an empty query finds no one.
     */
    public void searchDirectory(final String query, final String sortColumn, final DirectorySearchListener listener,
            final long delayMillis, final List<DirectoryType> sources, final boolean shortName, final int startIndex,
            final boolean secondScreen) {
        // Called on the caller's thread before the search is queued; every later listener call
        // comes from the search thread.
        listener.onSearchStarted();
        searches.execute(() -> {
            ArrayList<ChatContact> all = new ArrayList<>();
            XsiException error = null;
            int failed = 0;
            try {
                // The sleep runs on the single search thread, so each queued search waits its own
                // full delay after the one before it finishes.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // An interrupt, such as logout's shutdownNow sends, ends the search here with no
                // listener call, not even onSearchFailed.
                return;
            }
            // Paging past the first page applies only to the enterprise directory, whatever
            // sources were passed.
            List<DirectoryType> types = startIndex > 1 ? Collections.singletonList(DirectoryType.ENTERPRISE) : sources;
            for (DirectoryType type : types) {
                // A fresh builder for each directory, set to sortColumn and a page size of 50.
                XsiQueryBuilder builder = new XsiQueryBuilder(null, "", sortColumn, String.valueOf(PAGE_SIZE));
                // The query is marked as a phone number when it looks dialable, and shortName is
                // passed to the builder negated.
                String q = builder.buildSearchQuery(query, sortColumn, isPhoneNumber(query), type, !shortName, secondScreen).toString();
                try {
                    int[] total = new int[1];
                    // A startIndex below 1 is raised to 1; total receives the server's
                    // totalAvailableRecords, or the page count when that is missing.
                    ArrayList<ChatContact> page = directory(type, q, 0, Math.max(startIndex, 1), total);
                    all.addAll(page);
                    // Each page goes to the listener as soon as it arrives, before the next
                    // directory is asked.
                    listener.onSearchUpdated(page, query, type, total[0]);
                } catch (XsiException e) {
                    // Only the last failure is kept for onSearchFailed; earlier ones are dropped.
                    error = e;
                    failed++;
                }
            }
            // Failure is reported only when all directories failed: with three sources and two
            // failures, onSearchCompleted gets the one good page. With no directories at all,
            // failed is 0, so completion comes with an empty list.
            if (failed > 0 && failed == types.size()) {
                listener.onSearchFailed(error);
            } else {
                listener.onSearchCompleted(all, query);
            }
        });
    }

    private ArrayList<ChatContact> directory(DirectoryType type, String query, int found, int start) throws XsiException {
        // Gives the five-argument form a scratch array, so the total it computes is not returned.
        return directory(type, query, found, start, new int[1]);
    }

    private ArrayList<ChatContact> directory(DirectoryType type, String query, int found, int start, int[] total)
            throws XsiException {
        // getResponseTag names the directory's path segment, and getEntryTag names the element of
        // each result.
        HttpUrl.Builder url = user("directories/" + type.getResponseTag()).newBuilder();
        // Everything after the first "?" (the whole string when there is none) is split on "&",
        // and a pair with no name before "=" is dropped: "?userId=a&x" adds only userId=a. Values
        // are added unencoded, and OkHttp encodes them.
        for (String pair : query.substring(query.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                url.addQueryParameter(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // The start parameter is always added, after the query's own parameters.
        url.addQueryParameter("start", String.valueOf(start));
        Element root = parse(send("GET", url.build(), null));
        ArrayList<ChatContact> contacts = new ArrayList<>();
        for (Element e : find(root, type.getEntryTag())) {
            Map<String, String> f = fields(e);
            ChatContact c = new ChatContact();
            // An entry with a name alone (a personal or common one) takes it as first name, which a stored caller keeps
            c.setFirstName(f.containsKey("firstName") || f.containsKey("lastName") ? f.get("firstName") : f.get("name"));
            c.setLastName(f.get("lastName"));
            // The display name prefers the server's name; otherwise first and last names are
            // joined and trimmed, so a first name "Ann" with no last name gives "Ann", with no
            // trailing space.
            String name = f.containsKey("name") ? f.get("name") : ((c.getFirstName() == null ? "" : c.getFirstName()) + " "
                    + (c.getLastName() == null ? "" : c.getLastName())).trim();
            c.setDisplayName(name);
            c.setName(name);
            c.setUserId(f.get("userId"));
            c.setGroupId(f.get("groupId"));
            c.setNumber(f.get("number"));
            c.setExtension(f.get("extension"));
            c.setMobile(f.get("mobile"));
            c.setEmailAddress(f.get("emailAddress"));
            c.setImpId(f.get("impId"));
            // The IMP id is also used as the contact's JID.
            c.setJid(f.get("impId"));
            c.setBridgeId(f.get("bridgeId"));
            c.setTitle(f.get("title"));
            c.setDepartment(f.get("department"));
            contacts.add(c);
        }
        String available = text(root, "totalAvailableRecords");
        // Without totalAvailableRecords, the total is found plus this page's size: found 10 and 5
        // entries give 15. A non-numeric value throws NumberFormatException.
        total[0] = available == null ? found + contacts.size() : Integer.parseInt(available);
        return contacts;
    }

    // ---- voice messages ----

    public List<VoicemailMessage> getVoicemails() throws XsiException {
        List<VoicemailMessage> messages = new ArrayList<>();
        for (Element e : find(parse(get("VoiceMessagingMessages")), "messageInfo")) {
            // Caller fields come from callingPartyInfo when the message has one, otherwise from
            // the message element itself; leaves keeps the first field of each name.
            Map<String, String> caller = leaves(find(e, "callingPartyInfo").isEmpty() ? e : find(e, "callingPartyInfo").get(0));
            String address = caller.get("address");
            // A leading tel: or sip: is stripped: "tel:+15550100" gives "+15550100".
            String number = address == null ? null : address.replaceFirst("^(tel|sip):", "");
            // The stored id is the text after the last "/" of messageId, or the whole text when
            // there is no slash; a missing messageId throws NullPointerException.
            String id = text(e, "messageId");
            // time is read as epoch milliseconds and duration as a long; a non-numeric value
            // throws NumberFormatException.
            String time = text(e, "time");
            String duration = text(e, "duration");
            // The address the app labels the caller with (Utils.getCallerLabel): the caller's name
            // when the server sends one.
            messages.add(new VoicemailMessage(id.substring(id.lastIndexOf('/') + 1), number, caller.get("userId"), caller.getOrDefault("name", address),
                    time == null ? null : new Date(Long.parseLong(time)), duration == null ? 0 : Long.parseLong(duration),
                    flag(e, "read"), flag(e, "urgent"), flag(e, "confidential"), text(e, "redirectedTo"),
                    flag(e, "videoMessage") ? 1 : 0, 0));
        }
        return messages;
    }

    /**
     * Counts of the user's messages under the keys VoicemailNotification reads: newVM, oldVM,
     * newUrgentVM, oldUrgentVM and user.
     */
    public HashMap<String, String> fetchVoiceMailSummary() throws XsiException {
        int[] counts = new int[4];
        for (VoicemailMessage m : getVoicemails()) {
            // The index is read plus 2 times urgent: 0 new, 1 read, 2 new urgent, 3 read urgent.
            counts[(m.isRead() ? 1 : 0) + (m.isUrgent() ? 2 : 0)]++;
        }
        HashMap<String, String> summary = new HashMap<>();
        summary.put("user", credentials.getUserName());
        // newVM and oldVM include urgent messages: 2 new normal messages and 1 new urgent one give
        // newVM 3 and newUrgentVM 1.
        summary.put("newVM", String.valueOf(counts[0] + counts[2]));
        summary.put("oldVM", String.valueOf(counts[1] + counts[3]));
        summary.put("newUrgentVM", String.valueOf(counts[2]));
        summary.put("oldUrgentVM", String.valueOf(counts[3]));
        return summary;
    }

    public HashMap<String, String> getVoiceMessageInfo() throws XsiException {
        return fetchVoiceMailSummary();
    }

    /**
     * Reads the message list again, which keeps the server's visual voice mail session alive.
     */
    public void refreshVisualVoiceMail() throws XsiException {
        get("VoiceMessagingMessages");
    }

    public void markVoicemailHeard(String id) throws XsiException {
        // Sends an empty body instead of null, because OkHttp does not allow a PUT without a body.
        send("PUT", "VoiceMessagingMessages/" + id + "/MarkAsRead", "");
    }

    public void markVoicemailNew(String id) throws XsiException {
        send("PUT", "VoiceMessagingMessages/" + id + "/MarkAsUnread", "");
    }

    /**
     * Deletes one message, or all of them for a null id.
     */
    public void deleteVoicemail(String id) throws XsiException {
        send("DELETE", "VoiceMessagingMessages" + (id == null ? "" : "/" + id), null);
    }

    public VoicemailContent downloadVoicemail(String id) throws XsiException {
        List<Element> media = find(parse(get("VoiceMessagingMessages/" + id)), "messageMediaContent");
        // Only the first messageMediaContent is used; without one, or without content in it, the
        // result is null instead of an exception.
        if (media.isEmpty() || text(media.get(0), "content") == null) {
            return null;
        }
        // The content is decoded with Android's Base64 decoder; text that is not valid Base64
        // throws IllegalArgumentException.
        return new VoicemailContent(Base64.decode(text(media.get(0), "content"), Base64.DEFAULT), text(media.get(0), "mediaType"));
    }

    // ---- calls ----

    public CallList getCalls() throws XsiException {
        CallList calls = new CallList();
        for (Element e : find(parse(get("calls")), "call")) {
            // Keeps the ids in the order the answer lists them; a call element without callId adds
            // null.
            calls.getCallIds().add(text(e, "callId"));
        }
        return calls;
    }

    public CallDetail getCallDetail(String callId) throws XsiException {
        // Only the first remoteParty is used; a call without one gives null.
        List<Element> parties = find(parse(get("calls/" + callId)), "remoteParty");
        if (parties.isEmpty()) {
            return null;
        }
        Map<String, String> party = leaves(parties.get(0));
        String address = party.get("address");
        // Strips the scheme and any "@" part: "sip:5550100@host" gives "5550100". A number that is
        // not dialable, such as a SIP user name, is passed on as null while the name is kept.
        String number = address == null ? null : address.replaceFirst("^(tel|sip):", "").replaceFirst("@.*$", "");
        return new CallDetail(isPhoneNumber(number) ? number : null, party.get("name"));
    }

    // ---- conferencing ----

    public ArrayList<MeetMeRoom> getMeetMeRooms() throws XsiException {
        ArrayList<MeetMeRoom> rooms = new ArrayList<>();
        for (Element e : find(parse(get("services/MeetMeConferencing")), "conferenceBridge")) {
            rooms.add(new MeetMeRoom(text(e, "bridgeId"), text(e, "name"), text(e, "phoneNumber"), text(e, "extension"),
                    flag(e, "active")));
        }
        return rooms;
    }

    /**
     * The conference numbers kept for this bridge and device, or null.
     */
    public UvsSession getConfigFile(MeetMeRoom room, String deviceName) throws XsiException {
        synchronized (sessions) {
            // Returns null when no session is stored under the key.
            return sessions.get(room.getName() + "_" + deviceName);
        }
    }

    /**
     * Reads the bridge's dial-in number and extension, "number;extension".
     */
    public UvsSession downloadConfigFile(String deviceName, String bridgeName) throws XsiException {
        Element e = parse(get("services/MeetMeConferencing/" + bridgeName));
        String number = text(e, "phoneNumber");
        String extension = text(e, "extension");
        // An extension is appended after ";": number "5550100" with extension "12" gives
        // "5550100;12", while a null or empty extension leaves "5550100".
        return new UvsSession(bridgeName, deviceName, TextUtils.isEmpty(extension) ? number : number + ";" + extension);
    }

    public void saveConfigFile(UvsSession session) throws XsiException {
        synchronized (sessions) {
            // Marked as stored before it goes into the map, under the same lock getConfigFile
            // reads with; an earlier session under the same key is replaced.
            session.setStored(true);
            sessions.put(session.getBridgeId() + "_" + session.getDeviceName(), session);
        }
    }

    public UvsInfo getUvsInfo() throws XsiException {
        Element e = parse(get("services/Collaborate"));
        // UvsInfo gets the direct leaf children; roomNumber elements are then read at any depth.
        UvsInfo info = new UvsInfo(fields(e));
        for (Element number : find(e, "roomNumber")) {
            info.getPhoneNumbers().add(new UvsPhoneNumber(text(number, "type"), text(number, "number")));
        }
        return info;
    }

    // ---- HTTP ----

    private HttpUrl.Builder base() throws XsiException {
        // Fails before any network use when the user name or secret is empty; with single sign-on,
        // getPassword returns the token, so an empty token fails here too.
        if (credentials == null || TextUtils.isEmpty(credentials.getUserName()) || TextUtils.isEmpty(credentials.getPassword())) {
            throw new MissingCredentialsException();
        }
        // The address must be a full http or https URL; a bare host name parses as null and is
        // reported as service result 1.
        HttpUrl server = credentials.getServerAddress() == null ? null : HttpUrl.parse(credentials.getServerAddress());
        if (server == null) {
            throw new XsiRequestException(new ServiceResult(1, "Invalid server address " + credentials.getServerAddress()));
        }
        HttpUrl.Builder url = server.newBuilder();
        if (!TextUtils.isEmpty(credentials.getXsiActionsPath())) {
            // addPathSegments splits the actions path on "/", so "a/b" adds two segments.
            url.addPathSegments(credentials.getXsiActionsPath());
        }
        return url.addPathSegment("v2.0");
    }

    private HttpUrl user(String path) throws XsiException {
        // The user name is added as one segment, with any "/" in it encoded; the caller's path is
        // split on "/" into segments under it.
        return base().addPathSegment("user").addPathSegment(credentials.getUserName()).addPathSegments(path).build();
    }

    private String get(String path) throws XsiException {
        return send("GET", path, null);
    }

    private String send(String method, String path, String body) throws XsiException {
        return send(method, user(path), body);
    }

    private String send(String method, HttpUrl url, String body) throws XsiException {
        return send(method, url, body, session());
    }

    private String session() {
        // Rebuilt for every request, so a password from changePassword applies at once; a token
        // type above 0 sends the raw token with the BroadWorksSSO scheme.
        return credentials.getTokenType() > 0 ? "BroadWorksSSO " + credentials.getToken()
                : Credentials.basic(credentials.getUserName(), credentials.getPassword());
    }

    /**
     * A 401 to the session's own credentials signs out a session that was in use, or one not
     * being tried by a login.
     */
    private String send(String method, HttpUrl url, String body, String authorization) throws XsiException {
        // A null body gives a request without a body, which OkHttp allows for GET and DELETE.
        Request.Builder request = new Request.Builder().url(url).header("Authorization", authorization)
                .method(method, body == null ? null : RequestBody.create(XML, body));
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            // The whole answer is read before the status is checked, so error bodies can be
            // parsed; try-with-resources closes the response on every path.
            String text = response.body() == null ? "" : response.body().string();
            if (response.code() == 401) {
                // Signs out only when the refused header is the session's own, not a device or
                // configuration one, and the session had succeeded before or is not a login
                // attempt; a wrong password during login therefore only throws.
                if (authorization.equals(session()) && (authenticated || !credentials.isLogin())) {
                    // Cleared before the listener runs, so a 401 from a request already in flight
                    // calls it again only for credentials not marked as a login.
                    authenticated = false;
                    if (signOutListener != null) {
                        signOutListener.onSignOut();
                    }
                }
                throw new UnauthorizedXsiException("Unauthorized");
            }
            if (!response.isSuccessful()) {
                // Only answers that mention ErrorInfo are parsed; one that cannot be parsed throws
                // XsiException from parse, not HttpXsiException.
                Element error = text.contains("ErrorInfo") ? parse(text) : null;
                if (error != null) {
                    String code = text(error, "errorCode");
                    // The XSI errorCode becomes the result code, otherwise the HTTP status: a 400
                    // with errorCode 4002 gives result 4002. A non-numeric errorCode throws
                    // NumberFormatException.
                    throw new XsiRequestException(new ServiceResult(code == null ? response.code() : Integer.parseInt(code),
                            text(error, "summary")));
                }
                throw new HttpXsiException(response.code(), response.message());
            }
            // Any success, including a download signed with other credentials, marks the session
            // as authenticated.
            authenticated = true;
            return text;
        } catch (IOException e) {
            // Timeouts and refused connections both arrive as IOException and are thrown as
            // NetworkProblemException.
            throw new NetworkProblemException(e.getMessage());
        }
    }

    // ---- XML ----

    private static Element parse(String xml) throws XsiException {
        try {
            // A new factory on each call, with default settings; it is not namespace-aware, so tag
            // lookups match names exactly as the answer writes them.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            // Any parse failure, an empty answer included, becomes an XsiException carrying the
            // parser's message.
            throw new XsiException("Unreadable answer: " + e.getMessage());
        }
    }

    private static List<Element> find(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        // getElementsByTagName searches all descendants, not only children, and "*" matches every
        // element; the list is in document order.
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /**
     * Text of the direct child element with this tag, or null.
     */
    private static String text(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are checked, unlike find: a tag nested one level deeper gives
            // null.
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * A flag child is set when present and not "false" (XSI writes some as empty elements).
     */
    private static boolean flag(Element parent, String tag) {
        String value = text(parent, tag);
        // Absent gives false, an empty element or "true" gives true, and "FALSE" gives false.
        return value != null && !"false".equalsIgnoreCase(value);
    }

    /**
     * Texts of the direct children that hold no elements.
     */
    private static Map<String, String> fields(Element parent) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A child that has element children of its own is skipped, so nested groups do not add
            // their joined text.
            if (n instanceof Element && ((Element) n).getElementsByTagName("*").getLength() == 0) {
                map.put(n.getNodeName(), n.getTextContent().trim());
            }
        }
        return map;
    }

    /**
     * Texts of all descendants that hold no elements, the first of each name.
     */
    private static Map<String, String> leaves(Element parent) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Element e : find(parent, "*")) {
            // The first occurrence in document order wins, because find returns elements in that
            // order.
            if (e.getElementsByTagName("*").getLength() == 0 && !map.containsKey(e.getNodeName())) {
                map.put(e.getNodeName(), e.getTextContent().trim());
            }
        }
        return map;
    }

    /**
     * An XSI document: the root, then each name and value pair as an element. Null values are
     * left out; a StringBuilder value is inserted as markup.
     */
    private static String xml(String root, Object... pairs) {
        // Every body declares the same default namespace on its root element.
        StringBuilder sb = new StringBuilder("<").append(root).append(" xmlns=\"http://schema.example.com/xsi\">");
        // Reads pairs two at a time; a trailing name with no value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                // Booleans and numbers go through String.valueOf, so true becomes "true" and 3
                // becomes "3" before escaping.
                String value = pairs[i + 1] instanceof StringBuilder ? pairs[i + 1].toString() : escape(String.valueOf(pairs[i + 1]));
                sb.append('<').append(pairs[i]).append('>').append(value).append("</").append(pairs[i]).append('>');
            }
        }
        return sb.append("</").append(root).append('>').toString();
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added after it are not escaped again: "A&B<C"
        // becomes "A&amp;B&lt;C"; quotes are left unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
