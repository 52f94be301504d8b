package org.belrito.iris.server;

import com.belrito.voipclient.RemoteParty;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * Stands for the servers the app reaches through HttpManager: access code discovery and the
 * UCaaS management server (under /bam/: branding, authentication, client config, subscriber
 * details, room start), the messaging and presence server UMS (at the root, Basic
 * Authorization: devices, messages, presence, vCards, contact storage, rooms, which need their
 * owner's approval as a test's call sets, and their queue),
 * the user's config (/config/; with an app update only as a test's call sets one, and call
 * recording in the mode a test's call gives the user), the hub
 * (/hub/, with its settings and shared content pages), the attachment server (/attachments/) and
 * the web pages the config points at (/pages/: web call settings, support, a room's guest page,
 * where a guest asks to join the owner's room).
 * HTTP, or HTTPS with a given certificate, on 127.0.0.1; all state is in memory and every answer
 * is computed from it. Its users are those of XsiServer, under the same ids and passwords. Linked
 * to an XsiServer (setXsiServer(XsiServer), as DemoServers does), it hands the client config
 * (/bam/config) only to a subscriber whom that server assigns a client licence service, which it
 * assigns no one: the app's UCaaS way past its licence check is refused as well (403).
 */
public class UmsServer {

    public static final String DEMO_USER = XsiServer.DEMO_USER;
    public static final String DEMO_PASSWORD = XsiServer.DEMO_PASSWORD;
    public static final String PEER_USER = "casey@iris.example";
    public static final String PEER_PASSWORD = "casey-pass-1";
    public static final String DEMO_ACCESS_CODE = "DEMO";
    public static final String BRANDING_VERSION = "1";

    private static final Pattern TIMESTAMP = Pattern.compile("(\\d+)\\s*</timestamp>");

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Set<String> accessCodes = new HashSet<>();
    private final Map<String, String> ucaasTokens = new HashMap<>();
    private final Map<String, String> hubTokens = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private XsiServer xsi;
    private String xsiUrl;
    private String xsiActionsPath = "xsi-actions";
    private long clock;
    private String mandatoryVersion, recommendedVersion;

    private static class User {
        String jid, password, firstName, lastName;
        JsonObject presence;
        JsonObject vcard;
        String contactStorage;
        long contactTimestamp;
        String recordingMode = "on-demand-user-start";
        final Set<String> subscriptions = new HashSet<>();
        final Map<String, JsonObject> devices = new HashMap<>();
        final JsonObject queue = new JsonObject();
    }

    private static class Room {
        String jid, owner, conferenceId;
        final String key = UUID.randomUUID().toString(); // the room password: the owner's accept hands it on
        boolean approval; // whether another user joins only with the key
        final Map<String, JsonObject> participants = new LinkedHashMap<>();
        final Map<String, String> guests = new LinkedHashMap<>(); // waiting to be let in: name by guest id
    }

    private UmsServer(SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "UmsServer");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts over HTTP on a free port with the demo user, a peer and the demo access code. */
    public static UmsServer start() throws IOException {
        return start(null);
    }

    /** As start(), over HTTPS with the key and certificate of the given context; null for HTTP. */
    public static UmsServer start(SSLContext ssl) throws IOException {
        UmsServer ums = new UmsServer(ssl);
        ums.addUser(DEMO_USER, DEMO_PASSWORD, "Dana", "Demo");
        ums.addUser(PEER_USER, PEER_PASSWORD, "Casey", "Colleague");
        ums.addAccessCode(DEMO_ACCESS_CODE);
        ums.server.start();
        return ums;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL, ending in "/". */
    public String getBaseUrl() {
        return (isSecure() ? "https" : "http") + "://127.0.0.1:" + getPort() + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private boolean isSecure() {
        return server instanceof HttpsServer;
    }

    public synchronized void addUser(String jid, String password, String firstName, String lastName) {
        User user = new User();
        user.jid = jid;
        user.password = password;
        user.firstName = firstName;
        user.lastName = lastName;
        // Every user has a contact storage: an empty address book at first.
        user.contactStorage = Base64.getEncoder().encodeToString(
                "<addressbook timestamp=\"0\"><contacts></contacts></addressbook>".getBytes(StandardCharsets.UTF_8));
        user.contactTimestamp = tick();
        users.put(jid.toLowerCase(), user);
        RemoteParty.setRecordingMode(jid, user.recordingMode);
    }

    public synchronized void addAccessCode(String code) {
        accessCodes.add(code.toUpperCase());
    }

    /** The XSI server that the branding of every access code hands out. */
    public synchronized void setXsiServer(String url, String actionsPath) {
        xsiUrl = url;
        xsiActionsPath = actionsPath;
    }

    /** Links the XSI server: the branding hands it out, and its licences decide who gets the client config. */
    public synchronized void setXsiServer(XsiServer xsi) {
        this.xsi = xsi;
        setXsiServer(xsi.getBaseUrl(), xsi.getActionsPath());
    }

    /** The app versions the config's app update asks for (null: none); no app update without either. */
    public synchronized void setAppUpdate(String mandatoryVersion, String recommendedVersion) {
        this.mandatoryVersion = mandatoryVersion;
        this.recommendedVersion = recommendedVersion;
    }

    /** The call recording mode the user's config gives (the user's next sign-in takes it up) and the recording server keeps. */
    public synchronized void setRecordingMode(String jid, String mode) {
        user(jid).recordingMode = mode;
        RemoteParty.setRecordingMode(user(jid).jid, mode);
    }

    /** Whether the room lets another user join only once its owner has accepted the user's request. */
    public synchronized void setJoinRequiresApproval(String roomJid, boolean approval) {
        rooms.get(roomJid.toLowerCase()).approval = approval;
    }

    /** The push token of each device the user has registered. */
    public synchronized List<String> getPushTokens(String jid) {
        List<String> tokens = new ArrayList<>();
        for (JsonObject device : user(jid).devices.values()) {
            tokens.add(string(device, "token"));
        }
        return tokens;
    }

    /** The user's contact storage (its address book XML). */
    public synchronized String getContactStorage(String jid) {
        return new String(Base64.getDecoder().decode(user(jid).contactStorage), StandardCharsets.UTF_8);
    }

    /** An invitation from a room participant to another user, as another client would send it. */
    public synchronized void invite(String roomJid, String inviter, String invitee) {
        JsonObject info = event(roomJid, null, null);
        info.addProperty("inviterJid", inviter);
        info.addProperty("mucKey", rooms.get(roomJid.toLowerCase()).key); // lets the invitee into a room that needs approval
        info.addProperty("timeout", 3600L);
        queue(user(invitee), "mucInviteInfo", info);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            String[] p = path.replaceAll("^/+", "").split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = read(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            switch (p[0]) {
                case "discover":
                    discover(exchange, query.get("spcode"));
                    break;
                case "bam":
                    bam(exchange, method, p, query, body);
                    break;
                case "hub":
                    hub(exchange, p, query, body);
                    break;
                case "pages":
                    pages(exchange, p, body);
                    break;
                case "attachments":
                    attachments(exchange, method, p, body);
                    break;
                case "config":
                    User configUser = basicUser(exchange);
                    if (configUser == null) {
                        send(exchange, 401, null);
                    } else if (path.endsWith(".json")) {
                        send(exchange, 200, gson.toJson(configJson(configUser)).getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, configXml(configUser).getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                default:
                    User user = basicUser(exchange);
                    if (user == null) {
                        send(exchange, 401, null);
                    } else {
                        ums(exchange, method, p, query, body.length == 0 ? new JsonObject() : parse(body), user);
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Discovery and the UCaaS management server.

    private void discover(HttpExchange exchange, String spCode) throws IOException {
        JsonObject answer = new JsonObject();
        if (spCode != null && accessCodes.contains(spCode.toUpperCase())) {
            answer.addProperty("code", 0);
            answer.addProperty("bamRedirectURL", getBaseUrl() + "bam/");
        } else {
            answer.addProperty("code", 404);
            answer.addProperty("message", "Unknown access code");
        }
        json(exchange, 200, answer);
    }

    private void bam(HttpExchange exchange, String method, String[] p, Map<String, String> query, byte[] body)
            throws IOException {
        String resource = p.length > 1 ? p[1] : "";
        if (resource.equals("branding")) {
            String code = query.get("spcode");
            if (code == null || !accessCodes.contains(code.toUpperCase())) {
                send(exchange, 404, null);
                return;
            }
            JsonObject branding = new JsonObject();
            branding.addProperty("brandingVersion", BRANDING_VERSION);
            branding.addProperty("xsiEndpointUrl", xsiUrl);
            branding.addProperty("xsiActionsPath", xsiActionsPath);
            json(exchange, 200, branding);
            return;
        }
        if (resource.equals("version")) {
            JsonObject version = new JsonObject();
            version.addProperty("version", "1.0");
            json(exchange, 200, version);
            return;
        }
        if (resource.equals("authenticate")) {
            JsonObject request = parse(body);
            User user = user(string(request, "bwuserid"));
            JsonObject answer = new JsonObject();
            if (user == null || string(request, "bwauthtoken") == null) {
                answer.addProperty("error", "invalid_grant");
                answer.addProperty("error_description", "Unknown user or missing token");
                json(exchange, 401, answer);
                return;
            }
            String token = UUID.randomUUID().toString();
            ucaasTokens.put(token, user.jid);
            answer.addProperty("ucaas_auth_token", token);
            answer.addProperty("ucaas_userid", user.jid);
            json(exchange, 200, answer);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        User user = authorization == null ? null : user(ucaasTokens.get(authorization.replaceFirst("^Bearer ", "")));
        if (user == null) {
            send(exchange, 401, null);
        } else if (resource.equals("config") && xsi != null && !xsi.hasClientLicence(user.jid)) {
            send(exchange, 403, null);
        } else if (resource.equals("config")) {
            send(exchange, 200, configXml(user).getBytes(StandardCharsets.UTF_8));
        } else if (resource.equals("subscribers") && method.equals("POST")) {
            JsonArray answer = new JsonArray();
            for (JsonElement id : parse(body).getAsJsonArray("bwuserids")) {
                User subscriber = user(id.getAsString());
                if (subscriber != null) {
                    answer.add(subscriber(subscriber));
                }
            }
            json(exchange, 200, answer);
        } else if (resource.equals("directory") && xsi != null) {
            send(exchange, 200, directory(query).getBytes(StandardCharsets.UTF_8));
        } else if (resource.equals("myroom") && p.length > 2 && p[2].equals("start")) {
            String conferenceId = string(parse(body), "conferenceId");
            for (Room room : rooms.values()) {
                if (room.conferenceId.equals(conferenceId)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("lmsUrl", getBaseUrl() + "meet/" + conferenceId);
                    json(exchange, 200, answer);
                    return;
                }
            }
            send(exchange, 404, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private JsonObject subscriber(User user) {
        JsonObject details = new JsonObject();
        details.addProperty("bwuserid", user.jid);
        details.addProperty("impid", user.jid);
        details.addProperty("activationtype", "activated");
        details.addProperty("status", "active");
        for (Room room : rooms.values()) {
            if (room.owner.equals(user.jid)) {
                JsonObject myRoom = new JsonObject();
                myRoom.addProperty("name", user.firstName + " " + user.lastName);
                myRoom.addProperty("conferenceId", room.conferenceId);
                myRoom.addProperty("joinUrl", getBaseUrl() + "meet/" + room.conferenceId);
                myRoom.addProperty("ownerJID", user.jid);
                myRoom.addProperty("mucroomJID", room.jid);
                myRoom.add("pstnAccessNumbers", new JsonArray());
                details.add("myroom", myRoom);
                break;
            }
        }
        return details;
    }

    /**
     * The enterprise directory search: the linked XSI server's enterprise directory searched with
     * the query, each user known here with its UCaaS details (IM id and user id, and the user's room
     * as the subscriber details give it).
     */
    private String directory(Map<String, String> query) {
        Matcher entry = Pattern.compile("<userId>([^<]*)</userId>").matcher(xsi.searchEnterprise(query));
        StringBuffer answer = new StringBuffer();
        while (entry.find()) {
            User user = user(entry.group(1));
            JsonObject room = user == null ? null : subscriber(user).getAsJsonObject("myroom");
            String details = user == null ? ""
                    : "<ucaasDetails><impId>" + user.jid + "</impId><bamUserId>" + user.jid + "</bamUserId>"
                    + (room == null ? "" : "<conferenceId>" + string(room, "conferenceId") + "</conferenceId><mucroomJid>"
                    + string(room, "mucroomJID") + "</mucroomJid><joinUrl>" + string(room, "joinUrl") + "</joinUrl>")
                    + "</ucaasDetails>";
            entry.appendReplacement(answer, Matcher.quoteReplacement(entry.group() + details));
        }
        entry.appendTail(answer);
        return answer.toString();
    }

    // The user's config: where UMS is and the user's credentials on it, the SIP account on the VoIP
    // engine, the call settings and the dialing options, the XSI server's directories (enterprise and
    // personal) that the app searches, and what else the app offers with it.

    private String configXml(User user) {
        String host = "127.0.0.1";
        return "<config>"
                + "<messaging><domain>" + host + "</domain><dns-method>A</dns-method><port>" + getPort() + "</port>"
                + "<username>" + user.jid + "</username><password>" + user.password + "</password>"
                + "<gateway-enabled>true</gateway-enabled></messaging>"
                + "<deployment landing-page=\"MESSAGING\"><component>messaging</component></deployment>"
                + "<attachments enabled=\"true\" secure=\"" + isSecure() + "\" host=\"" + host + "\" port=\"" + getPort()
                + "\" path=\"/attachments/\"/>"
                + "<hub enabled=\"true\" token-url=\"" + getBaseUrl() + "hub/token\" hub-url=\"" + getBaseUrl()
                + "hub/heartbeat\" client-url=\"" + getBaseUrl() + "hub/client\" settings-url=\"" + getBaseUrl()
                + "hub/settings\"/>"
                + "<rooms><enabled>true</enabled><my-room>true</my-room><my-room-show>true</my-room-show>"
                + "<guest-client>true</guest-client><guest-client-url>" + getBaseUrl() + "pages/guest/" + user.jid
                + "</guest-client-url></rooms>"
                + "<calling><callback>true</callback><callthrough>true</callthrough><native>true</native><voip>true</voip>"
                + "<phone-number>true</phone-number>"
                + "<web-call-settings-enabled>true</web-call-settings-enabled><web-call-settings-url>" + getBaseUrl()
                + "pages/call-settings</web-call-settings-url></calling>"
                + "<links type=\"support\" enabled=\"true\"><link url=\"" + getBaseUrl()
                + "pages/support\" target=\"main\" title=\"Support\" description=\"Help with Iris\"/></links>"
                + (mandatoryVersion == null && recommendedVersion == null ? "" : "<app-update><enabled>true</enabled>"
                + (mandatoryVersion == null ? "" : "<mandatory-version>" + mandatoryVersion + "</mandatory-version>")
                + (recommendedVersion == null ? "" : "<recommended-version>" + recommendedVersion + "</recommended-version>")
                + "</app-update>")
                + "<voicemail enabled=\"true\" visual=\"true\"/>"
                + "<directory><enterprise>true</enterprise><personal>true</personal></directory>"
                + "<setting name=\"rooms\" value=\"true\"/><setting name=\"meeting\" value=\"true\"/>"
                + "<sip username=\"" + user.jid.split("@")[0] + "\" password=\"" + user.password + "\" domain=\""
                + user.jid.split("@")[1] + "\"/>"
                + "<setting name=\"audio-calls\" value=\"true\"/><setting name=\"sip-calling\" value=\"true\"/>"
                + "<setting name=\"video-calls\" value=\"true\"/>"
                + "<setting name=\"conference\" value=\"true\"/><setting name=\"transfer\" value=\"true\"/>"
                + "<setting name=\"extended-call-functions\" value=\"true\"/><setting name=\"call-options\" value=\"true\"/>"
                + "<setting name=\"meeting-type\" value=\"meet-me\"/>"
                + "<setting name=\"call-recording\" value=\"true\"/><setting name=\"call-recording-mode\" value=\""
                + user.recordingMode + "\"/><setting name=\"security-classification\" value=\"true\"/>"
                + "<setting name=\"extended-functions\" value=\"true\"/><setting name=\"continuous-dtmf\" value=\"true\"/>"
                + "<setting name=\"direct-transfer\" value=\"true\"/><setting name=\"additional-call-function\" value=\"true\"/>"
                + "</config>";
    }

    private JsonObject configJson(User user) {
        JsonObject config = new JsonObject();
        config.addProperty("domainName", "127.0.0.1");
        config.addProperty("domainDNSMethod", "A");
        config.addProperty("domainPort", getPort());
        config.addProperty("username", user.jid);
        config.addProperty("password", user.password);
        config.addProperty("messageGatewayEnabled", true);
        return config;
    }

    // The hub: a hub token for the XSI token, the heartbeat, and its pages for a token's holder.

    private void hub(HttpExchange exchange, String[] p, Map<String, String> query, byte[] body) throws IOException {
        if (p.length > 1 && (p[1].equals("client") || p[1].equals("settings"))) {
            String jid = hubTokens.get(query.get("token"));
            page(exchange, jid == null ? 401 : 200, p[1].equals("client") ? "Shared content" : "Hub settings",
                    jid + (query.containsKey("buddyid") ? " with " + query.get("buddyid") : ""));
            return;
        }
        JsonObject request = parse(body);
        if (p.length > 1 && p[1].equals("token") && user(string(request, "userName")) != null
                && string(request, "xsiToken") != null) {
            String token = UUID.randomUUID().toString();
            hubTokens.put(token, string(request, "userName"));
            JsonObject answer = new JsonObject();
            answer.addProperty("tokenId", token);
            answer.addProperty("ttl", 3600);
            exchange.getResponseHeaders().add("Set-Cookie", "hubtoken=" + token);
            json(exchange, 200, answer);
        } else if (p.length > 1 && p[1].equals("heartbeat") && hubTokens.containsKey(string(request, "token"))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            json(exchange, 200, answer);
        } else {
            send(exchange, 401, null);
        }
    }

    // The web pages the config points at: the web call settings (posted the user's details), support, a room's guest page.

    private void pages(HttpExchange exchange, String[] p, byte[] body) throws IOException {
        String page = p.length > 1 ? p[1] : "";
        if (page.equals("call-settings")) {
            JsonObject request = parse(body);
            User user = user(string(request, "userId"));
            boolean signedIn = user != null && string(request, "authorization") != null;
            page(exchange, signedIn ? 200 : 401, "Call settings", signedIn ? user.firstName + " " + user.lastName : null);
        } else if (page.equals("support")) {
            page(exchange, 200, "Support", "Help with Iris");
        } else if (page.equals("guest") && p.length > 2 && user(p[2]) != null) {
            User owner = user(p[2]);
            String name = query(new String(body, StandardCharsets.UTF_8)).get("name");
            Room room = rooms.values().stream().filter(r -> r.owner.equals(owner.jid)).findFirst().orElse(null);
            if (name == null) {
                page(exchange, 200, "Join a room", owner.firstName + " " + owner.lastName + " invites you to their room"
                        + "<form method=\"post\"><input name=\"name\"><button>Ask to join</button></form>");
            } else if (room == null) {
                send(exchange, 404, null);
            } else { // the guest's request goes to the owner's queue as a guest entry of the owner's room
                JsonObject guest = event(room.jid, null, null);
                String id = "guest-" + UUID.randomUUID();
                guest.addProperty("participantNick", id);
                guest.addProperty("guestJID", id);
                guest.addProperty("iqId", id);
                guest.addProperty("firstName", name);
                room.guests.put(id, name);
                queue(owner, "mucGCInfo", guest);
                page(exchange, 200, "Join a room", "Waiting for " + owner.firstName + " " + owner.lastName + " to let you in");
            }
        } else {
            send(exchange, 404, null);
        }
    }

    private static void page(HttpExchange exchange, int code, String title, String text) throws IOException {
        if (code != 200) {
            send(exchange, code, null);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        send(exchange, code, ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // The attachment server: an upload URL for a file, the upload, where to download it, the file.

    private void attachments(HttpExchange exchange, String method, String[] p, byte[] body) throws IOException {
        if (p.length == 1 && method.equals("POST")) {
            JsonObject request = parse(body);
            if (user(string(request, "bwuserid")) == null || string(request, "token") == null) {
                send(exchange, 401, null);
                return;
            }
            String id = UUID.randomUUID().toString();
            uploads.put(id, request);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("uploadUrl", getBaseUrl() + "attachments/files/" + id);
            answer.addProperty("expiryDate", format.format(new Date(System.currentTimeMillis() + 30L * 86400000L)));
            answer.addProperty("downloadPath", "/attachments/" + id);
            json(exchange, 200, answer);
        } else if (p.length == 3 && p[1].equals("files") && method.equals("PUT") && uploads.containsKey(p[2])) {
            files.put(p[2], body);
            send(exchange, 201, "{}".getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 3 && p[1].equals("files") && files.containsKey(p[2])) {
            String mimeType = string(uploads.get(p[2]), "mimetype");
            exchange.getResponseHeaders().add("Content-Type", mimeType == null ? "application/octet-stream" : mimeType);
            send(exchange, 200, files.get(p[2]));
        } else if (p.length == 2 && files.containsKey(p[1])) {
            User user = user(exchange.getRequestHeaders().getFirst("bwuserid"));
            JsonObject upload = uploads.get(p[1]);
            boolean allowed = user != null && user.password.equals(exchange.getRequestHeaders().getFirst("password"))
                    && exchange.getRequestHeaders().getFirst("token") != null
                    && (user.jid.equalsIgnoreCase(string(upload, "bwuserid")) || contains(upload.get("allowedusers"), user.jid));
            if (!allowed) {
                send(exchange, 403, null);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("downloadUrl", getBaseUrl() + "attachments/files/" + p[1]);
            json(exchange, 200, answer);
        } else {
            send(exchange, 404, null);
        }
    }

    // UMS: everything below acts for the user of the Basic Authorization header.

    private void ums(HttpExchange exchange, String method, String[] p, Map<String, String> query, JsonObject body,
                     User user) throws IOException {
        String key = method + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
        JsonObject answer = status("0000000");
        if (key.equals("GET version")) {
            answer.add("features", features());
        } else if (p[0].matches("v\\d") && p.length == 4 && p[1].equals("devices")) {
            if (!p[2].equalsIgnoreCase(user.jid)) {
                send(exchange, 403, null);
                return;
            }
            if (method.equals("DELETE")) {
                user.devices.remove(p[3]);
            } else {
                user.devices.put(p[3], body);
            }
        } else if (key.equals("GET v1/messages")) {
            changeLog(user, Long.parseLong(query.getOrDefault("since", "0")), answer);
        } else if (key.equals("POST v1/messages")) {
            storeMessage(user, body.getAsJsonObject("message"));
        } else if (key.equals("PUT v1/messages")) {
            markRead(user, body);
        } else if (key.equals("GET v1/contactstorage")) {
            long since = Long.parseLong(query.getOrDefault("timestamp", "0"));
            answer.addProperty("timestamp", user.contactTimestamp);
            if (user.contactStorage != null && user.contactTimestamp > since) {
                answer.addProperty("contactStorage", user.contactStorage);
            }
        } else if (key.equals("PUT v1/contactstorage")) {
            user.contactStorage = string(body, "contactStorage");
            String blob = new String(Base64.getDecoder().decode(string(body, "timestampBlob")), StandardCharsets.UTF_8);
            Matcher matcher = TIMESTAMP.matcher(blob);
            user.contactTimestamp = matcher.find() ? Long.parseLong(matcher.group(1)) : tick();
        } else if (key.equals("POST v1/vcards")) {
            JsonArray vcards = new JsonArray();
            for (JsonElement element : body.getAsJsonArray("vcards")) {
                User owner = user(string(element.getAsJsonObject(), "jid"));
                String ts = string(element.getAsJsonObject(), "ts");
                if (owner != null && owner.vcard != null
                        && owner.vcard.get("ts").getAsLong() > Long.parseLong(ts == null ? "0" : ts)) {
                    vcards.add(owner.vcard);
                }
            }
            answer.add("vcards", vcards);
        } else if (key.equals("PUT v1/vcards")) {
            if (!p[2].equalsIgnoreCase(user.jid)) {
                send(exchange, 403, null);
                return;
            }
            user.vcard = new JsonObject();
            user.vcard.addProperty("jid", user.jid);
            user.vcard.addProperty("vcard", string(body, "vcard"));
            user.vcard.addProperty("ts", tick());
        } else if (p[0].matches("v\\d") && p.length > 1 && p[1].equals("presence")) {
            presence(method, p, body, user, answer);
        } else if (p.length > 1 && (p[1].equals("rooms") || p[1].equals("muc"))) {
            if (!rooms(method, p, body, user, answer)) {
                send(exchange, 404, null);
                return;
            }
        } else {
            send(exchange, 404, null);
            return;
        }
        json(exchange, 200, answer);
    }

    private JsonObject features() {
        JsonObject features = new JsonObject();
        JsonArray system = new JsonArray();
        for (String name : new String[] {"presence aggregation", "attachments", "presence subscription"}) {
            system.add(feature(name));
        }
        JsonArray domain = new JsonArray();
        for (String name : new String[] {"no sub", "presence subscription", "moderated myroom"}) {
            domain.add(feature(name));
        }
        features.add("system", system);
        features.add("domain", domain);
        return features;
    }

    private static JsonObject feature(String name) {
        JsonObject feature = new JsonObject();
        feature.addProperty("name", name);
        feature.addProperty("enabled", true);
        feature.addProperty("available", true);
        return feature;
    }

    /**
     * A message reaches the named user, the members of a group message or a room's participants.
     * The sending device's own state (isSender, msgStatus) is not passed on.
     */
    private void storeMessage(User sender, JsonObject message) {
        Set<String> to = new HashSet<>();
        String address = string(message, "to");
        Room room = address == null ? null : rooms.get(address.toLowerCase());
        if (room != null) {
            to.addAll(room.participants.keySet());
        } else if (address != null) {
            to.add(address.toLowerCase());
        }
        if (message.has("members")) {
            for (JsonElement member : message.getAsJsonArray("members")) {
                to.add(string(member.getAsJsonObject(), "jid").toLowerCase());
            }
        }
        for (String local : new String[] {"isSender", "msgStatus", "read"}) {
            message.remove(local);
        }
        message.addProperty("from", sender.jid);
        if (string(message, "msgId") == null) {
            message.addProperty("msgId", UUID.randomUUID().toString());
        }
        message.addProperty("createdTs", System.currentTimeMillis());
        message.add("recipients", gson.toJsonTree(to));
        message.add("readBy", new JsonArray());
        message.addProperty("changed", tick());
        messages.add(message);
    }

    private boolean visible(JsonObject message, User user) {
        return user.jid.equalsIgnoreCase(string(message, "from")) || contains(message.get("recipients"), user.jid);
    }

    private void changeLog(User user, long since, JsonObject answer) {
        JsonArray list = new JsonArray();
        long latest = since;
        for (JsonObject message : messages) {
            long changed = message.get("changed").getAsLong();
            if (changed > since && visible(message, user)) {
                JsonObject copy = message.deepCopy();
                copy.remove("recipients");
                copy.remove("readBy");
                copy.remove("changed");
                copy.addProperty("isSender", user.jid.equalsIgnoreCase(string(message, "from")));
                copy.addProperty("read", user.jid.equalsIgnoreCase(string(message, "from"))
                        || contains(message.get("readBy"), user.jid));
                list.add(copy);
                latest = Math.max(latest, changed);
            }
        }
        answer.add("messages", list);
        answer.getAsJsonObject("status").addProperty("latestTime", latest);
    }

    private void markRead(User user, JsonObject request) {
        boolean all = "all".equalsIgnoreCase(string(request, "from"));
        Set<String> ids = new HashSet<>();
        if (request.has("messages")) {
            for (JsonElement id : request.getAsJsonArray("messages")) {
                ids.add(string(id.getAsJsonObject(), "msgId"));
            }
        }
        for (JsonObject message : messages) {
            if (visible(message, user) && (all || ids.contains(string(message, "msgId")))
                    && !contains(message.get("readBy"), user.jid)) {
                message.getAsJsonArray("readBy").add(user.jid);
                message.addProperty("changed", tick());
            }
        }
    }

    private void presence(String method, String[] p, JsonObject body, User user, JsonObject answer) {
        if (p.length == 2) {
            JsonArray list = new JsonArray();
            for (JsonElement jid : body.getAsJsonArray("jids")) {
                User other = user(jid.getAsString());
                if (other != null && (other.presence != null || !other.devices.isEmpty())
                        && (other == user || user.subscriptions.contains(other.jid))) {
                    JsonObject presence = other.presence == null ? new JsonObject() : other.presence.deepCopy();
                    if (!presence.has("show") && !other.devices.isEmpty()) { // none published: a connected user's
                        presence.addProperty("jid", other.jid);
                        presence.addProperty("show", "online");
                    }
                    list.add(presence);
                }
            }
            answer.add("users", list);
            if (list.size() == 0) {
                answer.getAsJsonObject("status").addProperty("code", "1000005");
            }
            return;
        }
        String part = p.length > 3 ? p[3] : "";
        if (part.equals("subscriptions")) {
            user.subscriptions.add(user(p[4]) == null ? p[4] : user(p[4]).jid);
            return;
        }
        JsonObject presence = user.presence;
        if (presence == null) {
            presence = new JsonObject();
            presence.addProperty("jid", user.jid);
            presence.addProperty("res", p[2]);
            user.presence = presence;
        }
        if (part.equals("assistant")) {
            for (String field : new String[] {"expTime", "ringSplash", "attendantNumber", "alertMeFirst"}) {
                if (presence.has(field)) {
                    answer.add(field, presence.get(field));
                }
            }
        } else if (method.equals("DELETE")) {
            presence.remove(part.equals("") ? "show" : part.equals("freetext") ? "status" : "location");
        } else if (part.equals("location")) {
            presence.add("location", body.get("location"));
        } else if (part.equals("locationtext")) {
            presence.add("location", body);
        } else if (part.equals("freetext")) {
            presence.addProperty("status", string(body, "freeText"));
        } else {
            presence.addProperty("show", string(body, "show"));
            presence.add("priority", body.get("priority"));
            copy(body, "expirationDate", presence, "expTime");
            copy(body, "ringsplash", presence, "ringSplash");
            copy(body, "xfernumber", presence, "attendantNumber");
            copy(body, "alertMeFirst", presence, "alertMeFirst");
            answer.add("presence", presence);
        }
    }

    /** Rooms and their event queue; false for an unknown room. */
    private boolean rooms(String method, String[] p, JsonObject body, User user, JsonObject answer) {
        if (p[1].equals("muc") && p.length == 4 && p[3].equals("queue")) {
            for (String list : new String[] {"mucInfo", "mucInviteInfo", "mucGCInfo"}) {
                answer.add(list, user.queue.has(list) ? user.queue.remove(list) : new JsonArray());
            }
            return true;
        }
        if (p[1].equals("rooms") && p.length == 3) {
            if (method.equals("POST")) {
                Room room = new Room();
                room.owner = user.jid;
                // Named as the app reads a room's address: "<seed>-myroom-<the owner's id in hex>@conference.<domain>".
                room.jid = (100000 + rooms.size()) + "-myroom-" + hex(user.jid) + "@conference."
                        + user.jid.split("@")[1];
                room.conferenceId = String.valueOf(100000 + rooms.size());
                rooms.put(room.jid.toLowerCase(), room);
                join(room, user, body, "Owner");
                queue(user, "mucInfo", event(room.jid, "created", null));
                answer.addProperty("roomJid", room.jid);
            } else {
                JsonArray list = new JsonArray();
                for (Room room : rooms.values()) {
                    if (room.participants.containsKey(user.jid.toLowerCase())) {
                        list.add(room.jid);
                    }
                }
                answer.add("roomList", list);
                answer.getAsJsonObject("status").addProperty("code", "0000004");
            }
            return true;
        }
        Room room = rooms.get(p[3].toLowerCase());
        if (room == null) {
            return false;
        }
        String action = p.length > 4 ? p[4] : "";
        String code;
        if (p[1].equals("rooms") && action.equals("participants")) {
            answer.add("participants", gson.toJsonTree(room.participants.values()));
            code = "0000004";
        } else if (p[1].equals("rooms") && method.equals("PUT") && room.approval && !room.owner.equals(user.jid)
                && !room.key.equals(string(body, "mucKey"))) {
            answer.getAsJsonObject("status").addProperty("message", "mucKey Is Missing or empty field");
            code = "1000401";
        } else if (p[1].equals("rooms") && method.equals("PUT")) {
            join(room, user, body, room.owner.equals(user.jid) ? "Owner" : "Member");
            code = "0000102";
        } else if (p[1].equals("rooms") && method.equals("DELETE")) {
            for (String jid : room.participants.keySet()) {
                queue(user(jid), "mucInfo", event(room.jid, "leave", user));
            }
            room.participants.remove(user.jid.toLowerCase());
            code = "0000202";
        } else if (action.equals("config")) {
            JsonObject config = new JsonObject();
            config.addProperty("joinRequiresApproval", room.approval);
            config.addProperty("conferenceId", room.conferenceId);
            config.addProperty("mucSeed", room.jid.split("-myroom-")[0]);
            config.addProperty("hashedRoomName", hex(room.owner));
            answer.add("config", config);
            code = "0000000";
        } else if (action.equals("authorise")) {
            JsonObject request = event(room.jid, "join_request", user);
            request.add("timeout", body.get("timeout"));
            queue(user(room.owner), "mucInfo", request);
            code = "0000303";
        } else if (action.equals("subscribers") && p.length > 6) {
            boolean accept = p[6].equals("accept");
            // The answer comes from the owner, and an accept hands on the room's key.
            JsonObject answered = event(room.jid, accept ? "join_accepted" : "join_rejected", user(room.owner));
            answered.addProperty("mucKey", accept ? room.key : null);
            queue(user(p[5]), "mucInfo", answered);
            code = accept ? "0000702" : "0000802";
        } else if (action.equals("guests") && p.length > 6) {
            String name = room.guests.remove(p[5]);
            if (name == null) {
                return false;
            }
            if (p[6].equals("accept")) { // let in: a guest participant of the room
                JsonObject participant = new JsonObject();
                participant.addProperty("nickname", p[5]);
                participant.addProperty("firstName", name);
                participant.addProperty("affiliation", "Member");
                participant.addProperty("guest", true);
                room.participants.put(p[5].toLowerCase(), participant);
            }
            code = "0000000";
        } else {
            code = "0000000";
        }
        answer.getAsJsonObject("status").addProperty("code", code);
        return true;
    }

    private static String hex(String text) {
        return String.format("%x", new BigInteger(1, text.getBytes(StandardCharsets.UTF_8)));
    }

    private void join(Room room, User user, JsonObject request, String affiliation) {
        JsonObject participant = new JsonObject();
        participant.addProperty("nickname", user.jid);
        participant.addProperty("firstName", string(request, "firstName") == null ? user.firstName : string(request, "firstName"));
        participant.addProperty("lastName", string(request, "lastName") == null ? user.lastName : string(request, "lastName"));
        participant.addProperty("affiliation", affiliation);
        participant.addProperty("guest", false);
        room.participants.put(user.jid.toLowerCase(), participant);
        for (String jid : room.participants.keySet()) {
            queue(user(jid), "mucInfo", event(room.jid, "join", user));
        }
    }

    private JsonObject event(String roomJid, String action, User about) {
        JsonObject info = new JsonObject();
        info.addProperty("pnId", UUID.randomUUID().toString());
        info.addProperty("roomJid", roomJid);
        if (action != null) {
            info.addProperty("action", action);
            info.addProperty("status", "success");
        }
        if (about != null) {
            info.addProperty("participantNick", about.jid);
            info.addProperty("firstName", about.firstName);
            info.addProperty("lastName", about.lastName);
        }
        info.addProperty("createdTs", System.currentTimeMillis());
        return info;
    }

    private static void queue(User user, String list, JsonObject info) {
        if (user != null) {
            if (!user.queue.has(list)) {
                user.queue.add(list, new JsonArray());
            }
            user.queue.getAsJsonArray(list).add(info);
        }
    }

    // Helpers.

    private User basicUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        User user = user(credentials[0]);
        return user != null && credentials.length == 2 && user.password.equals(credentials[1]) ? user : null;
    }

    private User user(String jid) {
        return jid == null ? null : users.get(jid.split("/")[0].toLowerCase());
    }

    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static JsonObject status(String code) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.add("status", status);
        return answer;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void copy(JsonObject from, String name, JsonObject to, String as) {
        if (from.has(name)) {
            to.add(as, from.get(name));
        }
    }

    private static boolean contains(JsonElement array, String jid) {
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                if (element.getAsString().equalsIgnoreCase(jid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void json(HttpExchange exchange, int code, JsonElement body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, code, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
