/*
 * Stand-in for the account server and approval portal at https://app.example, for the tests and
 * the start on this machine. It serves the account API of shared/PROJECT.md over HTTPS on
 * 127.0.0.1:443 (or the next free loopback address, which it writes to the JVM's hosts file, while
 * another build on this machine holds that one) with real keys and checks (certificates,
 * SHA256withRSA signatures, grants encrypted to the device key), and its admin methods do what a
 * person in the portal or another linked device would do: approve or decline a link code, add and
 * sync another device, share a device with another account, refuse a grant, and play a viewer
 * that signs its offer with its own session key.
 */
package net.selvelio.oracle.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer {
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final List<String> ACTIONS = List.of("sync", "controller-devices",
            "viewer-configuration", "viewer-request", "viewer-read", "viewer-stop", "browser-host",
            "browser-answer", "browser-stop", "unlink");
    private static final long LINK_MS = 300_000, CHALLENGE_MS = 60_000, REQUEST_MS = 600_000;
    private static final long GRANT_MS = 30L * 86_400_000, LEASE_MS = 30_000, ONLINE_MS = 45_000;
    private static final SecureRandom random = new SecureRandom();
    private static AccountServer current;

    private final HttpsServer http;
    private final Map<String, Link> links = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private String lastCode;

    /** Starts a fresh server on 127.0.0.1:443, stopping the previous one of this class loader. */
    public static synchronized AccountServer start() throws Exception {
        if (current != null) current.stop();
        current = new AccountServer();
        return current;
    }

    /** The running server of this class loader, or null. */
    public static synchronized AccountServer current() { return current; }

    private AccountServer() throws Exception {
        char[] password = System.getProperty("oracle.server.keystorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("oracle.server.keystore"))) {
            store.load(input, password);
        }
        // The JDK's own TLS, whatever providers a sandbox has put first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        http = bind();
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Another build's tests may hold 127.0.0.1:443; app.example then goes to the next free loopback address. */
    private static HttpsServer bind() throws IOException {
        for (int last = 1; ; last++) {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) last});
            HttpsServer server;
            try { server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0); }
            catch (BindException taken) { if (last < 254) continue; throw taken; }
            String hosts = System.getProperty("jdk.net.hosts.file");
            if (hosts != null) Files.writeString(Path.of(hosts), loopback.getHostAddress() + " app.example\n");
            return server;
        }
    }

    /** Frees the port. Not synchronized on the instance: stop waits for the handler thread. */
    public void stop() {
        synchronized (AccountServer.class) { if (current == this) current = null; }
        http.stop(0);
    }

    // ---- HTTP ----

    private static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String error) { super(error); this.status = status; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String text;
        try (InputStream input = exchange.getRequestBody()) {
            byte[] body = input.readNBytes(262_145);
            if (!"POST".equals(exchange.getRequestMethod()) || body.length > 262_144) {
                throw new Refusal(400, "invalid-request");
            }
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (this) { text = route(exchange.getRequestURI().getPath(), request).toString(); }
        } catch (Refusal refusal) {
            status = refusal.status;
            text = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (Exception failure) {
            status = 400;
            text = "{\"error\":\"invalid-request\"}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(System.currentTimeMillis()).atOffset(ZoneOffset.UTC)));
        // No kept-alive connections survive into the next test's server.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private JSONObject route(String path, JSONObject body) throws Exception {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/v1/native/link/start": return linkStart(body, now);
            case "/v1/native/link/poll": return linkPoll(body, now);
            case "/v1/native/challenge": return challenge(body, now);
            case "/v1/native/execute": return execute(body, now);
            default: throw new Refusal(404, "not-found");
        }
    }

    // ---- Linking ----

    private static final class Link {
        String id, code, fingerprint, name, platform, transcript, email;
        X509Certificate certificate;
        long expiresAt;
        boolean declined;
        Device device;
    }

    private JSONObject linkStart(JSONObject body, long now) throws Exception {
        Link link = new Link();
        try {
            link.certificate = certificate(Base64.getDecoder().decode(body.getString("certificate")));
        } catch (Exception invalid) {
            throw new Refusal(400, "invalid-certificate");
        }
        link.name = body.getString("name");
        link.platform = body.getString("platform");
        if (link.name.isEmpty() || link.name.length() > 64
                || !List.of("android", "windows").contains(link.platform)) {
            throw new Refusal(400, "invalid-device");
        }
        link.id = randomId();
        link.code = token(CODE_LETTERS, 5) + "-" + token(CODE_LETTERS, 5);
        link.fingerprint = fingerprint(link.certificate);
        link.expiresAt = now + LINK_MS;
        link.transcript = new JSONArray().put("Example App native account link v2").put(link.id)
                .put(link.fingerprint).put(link.name).put(link.expiresAt).put(link.platform).toString();
        links.put(link.id, link);
        lastCode = link.code;
        return new JSONObject().put("id", link.id).put("code", link.code)
                .put("transcript", link.transcript).put("expiresAt", link.expiresAt);
    }

    private JSONObject linkPoll(JSONObject body, long now) throws Exception {
        Link link = links.get(body.getString("id"));
        if (link == null) throw new Refusal(404, "unknown-link");
        verify(link.certificate.getPublicKey(), link.transcript, body.getString("signature"));
        if (link.device == null && link.email != null) {
            link.device = new Device(link.certificate, link.name, link.platform, link.email);
            devices.put(link.device.fingerprint, link.device);
        }
        if (link.device != null) {
            Device device = link.device;
            if (device.revokedAt != 0 || device.grant == null) throw new Refusal(410, "revoked");
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, device.certificate.getPublicKey(), new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(unhex(device.grant)));
            return new JSONObject().put("state", "linked").put("deviceId", device.fingerprint)
                    .put("email", device.email).put("encryptedGrant", encrypted)
                    .put("expiresAt", device.grantExpiresAt);
        }
        if (link.declined) throw new Refusal(410, "declined");
        if (link.expiresAt <= now) throw new Refusal(410, "expired");
        return new JSONObject().put("state", "pending");
    }

    // ---- Challenge and execute ----

    private static final class Challenge {
        String id, action, transcript;
        Device device;
        JSONObject payload;
        long expiresAt;
        boolean used;
    }

    private JSONObject challenge(JSONObject body, long now) throws Exception {
        Device device = devices.get(body.getString("deviceId"));
        if (device == null || device.revokedAt != 0) {
            throw new Refusal(403, device == null ? "unknown-device" : "device-revoked");
        }
        String grant = body.getString("grant");
        if (device.grant == null || device.grantExpiresAt <= now || !MessageDigest.isEqual(
                device.grant.getBytes(StandardCharsets.UTF_8), grant.getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(401, "invalid-grant");
        }
        Challenge challenge = new Challenge();
        challenge.action = body.getString("action");
        challenge.payload = body.getJSONObject("payload");
        if (!ACTIONS.contains(challenge.action)) throw new Refusal(400, "unknown-action");
        challenge.id = randomId();
        challenge.device = device;
        challenge.expiresAt = now + CHALLENGE_MS;
        challenge.transcript = new JSONArray().put("Example App native action v1").put(challenge.id)
                .put(device.fingerprint).put(challenge.action).put(challenge.payload)
                .put(challenge.expiresAt).toString();
        challenges.values().removeIf(old -> old.expiresAt <= now);
        challenges.put(challenge.id, challenge);
        return new JSONObject().put("id", challenge.id).put("transcript", challenge.transcript)
                .put("expiresAt", challenge.expiresAt);
    }

    private JSONObject execute(JSONObject body, long now) throws Exception {
        Challenge challenge = challenges.get(body.getString("id"));
        if (challenge == null) throw new Refusal(404, "unknown-challenge");
        if (challenge.used || challenge.expiresAt <= now) throw new Refusal(410, "challenge-expired");
        Device device = challenge.device;
        verify(device.certificate.getPublicKey(), challenge.transcript, body.getString("signature"));
        challenge.used = true;
        if (device.revokedAt != 0) throw new Refusal(403, "device-revoked");
        JSONObject payload = challenge.payload;
        switch (challenge.action) {
            case "sync": {
                device.update(payload.getBoolean("acceptingRequests"), payload.getBoolean("browserHosting"),
                        payload.getLong("busyUntil"), now);
                JSONArray waiting = new JSONArray();
                for (Request request : requests.values()) {
                    if (request.host == device && request.open(now) && request.answer == null) {
                        waiting.put(new JSONObject().put("id", request.id));
                    }
                }
                return new JSONObject().put("requests", waiting);
            }
            case "controller-devices": {
                JSONArray list = new JSONArray();
                for (Device item : devices.values()) {
                    // shareDevice never invites the owner's own e-mail, so own devices get null.
                    Invitation invitation = item.invitations.get(device.email);
                    if (item.email.equals(device.email) || invitation != null) list.put(entry(item, invitation, now));
                }
                return new JSONObject().put("deviceId", device.fingerprint)
                        .put("remoteAccessGranted", false).put("devices", list);
            }
            case "viewer-configuration":
                return new JSONObject().put("iceServers", iceServers(device, now))
                        .put("leaseMilliseconds", LEASE_MS);
            case "viewer-request": {
                Request request = enter(device, payload, now);
                return new JSONObject().put("id", request.id).put("expiresAt", request.expiresAt);
            }
            case "viewer-read":
                return state(viewed(device, payload), now);
            case "viewer-stop":
                viewed(device, payload).stopped = true;
                return new JSONObject().put("state", "stopped");
            case "browser-host": {
                Request request = hosted(device, payload, now);
                Object viewer = request.viewer == null ? JSONObject.NULL : new JSONObject()
                        .put("fingerprint", request.viewer.fingerprint).put("platform", request.viewer.platform)
                        .put("host", device.fingerprint).put("controller", request.controller);
                return new JSONObject().put("id", request.id).put("requestId", request.requestId)
                        .put("host", device.fingerprint).put("controller", request.controller)
                        .put("spki", request.spki).put("offer", request.offer)
                        .put("offerHash", request.offerHash).put("offerSignature", request.offerSignature)
                        .put("voice", false).put("microphone", false).put("leaseMilliseconds", LEASE_MS)
                        .put("expiresAt", request.expiresAt).put("iceServers", iceServers(device, now))
                        .put("viewer", viewer);
            }
            case "browser-answer": {
                Request request = hosted(device, payload, now);
                if (request.answer != null) throw new Refusal(410, "already-answered");
                String answer = payload.getString("answer"), signature = payload.getString("signature");
                verify(device.certificate.getPublicKey(), answerTranscript(request, answer), signature);
                request.answer = answer;
                request.answerSignature = signature;
                return new JSONObject().put("state", "answered");
            }
            case "browser-stop": {
                String id = payload.has("id") ? payload.getString("id") : null;
                Request named = id == null ? null : requests.get(id);
                if (id != null && (named == null || named.host != device)) throw new Refusal(404, "unknown-request");
                for (Request request : requests.values()) {
                    if (request.host == device && (id == null || request == named)) request.stopped = true;
                }
                device.acceptingRequests = false;
                device.browserHosting = false;
                device.busyUntil = 0;
                return new JSONObject().put("state", "stopped");
            }
            case "unlink":
                device.revokedAt = now;
                device.grant = null;
                for (Request request : requests.values()) if (request.host == device) request.stopped = true;
                return new JSONObject().put("state", "unlinked");
            default:
                throw new Refusal(400, "unknown-action");
        }
    }

    // ---- Devices ----

    /** A linked device of an account: the phone once its link is approved, or one from addDevice. */
    public final class Device {
        public final String fingerprint;
        /** The account's nickname for this device, or null; shown by controller-devices. */
        public volatile String nickname;
        final X509Certificate certificate;
        final String name, platform, email;
        /** Other accounts' e-mail addresses this device is shared with. */
        final Map<String, Invitation> invitations = new HashMap<>();
        String grant;
        long grantExpiresAt, revokedAt, lastSeen, busyUntil;
        boolean acceptingRequests, browserHosting;

        Device(X509Certificate certificate, String name, String platform, String email) throws Exception {
            this.certificate = certificate;
            this.fingerprint = AccountServer.fingerprint(certificate);
            this.name = name;
            this.platform = platform;
            this.email = email;
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            grant = hex(bytes);
            grantExpiresAt = System.currentTimeMillis() + GRANT_MS;
        }

        /** What this device's own sync action would do. */
        public void sync(boolean accepting, boolean hosting, long busyUntil) {
            synchronized (AccountServer.this) { update(accepting, hosting, busyUntil, System.currentTimeMillis()); }
        }

        /** The device goes silent: it is no longer seen. */
        public void offline() {
            synchronized (AccountServer.this) { lastSeen = 0; }
        }

        void update(boolean accepting, boolean hosting, long busy, long now) {
            acceptingRequests = accepting;
            browserHosting = hosting;
            busyUntil = busy;
            lastSeen = now;
        }
    }

    /** A device shared with another account: whether it may control, and until when. */
    private static final class Invitation {
        final boolean allowControl;
        final long expiresAt;
        Invitation(boolean allowControl, long expiresAt) { this.allowControl = allowControl; this.expiresAt = expiresAt; }
    }

    /** A controller-devices entry; invitation is null for the account's own device. No nickname, no key. */
    private JSONObject entry(Device device, Invitation invitation, long now) throws Exception {
        return new JSONObject().put("fingerprint", device.fingerprint).put("name", device.name)
                .putOpt("nickname", device.nickname)
                .put("platform", device.platform).put("shared", invitation != null)
                .put("allowControl", invitation != null && invitation.allowControl)
                .put("browserHosting", device.browserHosting).put("acceptingRequests", device.acceptingRequests)
                .put("lastSeen", device.lastSeen).put("busyUntil", busyUntil(device, now))
                .put("linkExpiresAt", device.grantExpiresAt)
                .put("invitationExpiresAt", invitation == null ? 0 : invitation.expiresAt)
                .put("revokedAt", device.revokedAt);
    }

    /** The device's own busyUntil, or the expiry of an answered open request it hosts. */
    private long busyUntil(Device device, long now) {
        long busy = device.busyUntil;
        for (Request request : requests.values()) {
            if (request.host == device && request.open(now) && request.answer != null) {
                busy = Math.max(busy, request.expiresAt);
            }
        }
        return busy;
    }

    private boolean ready(Device device, long now) {
        return device.revokedAt == 0 && device.grant != null && device.grantExpiresAt > now
                && device.lastSeen > 0 && device.lastSeen >= now - ONLINE_MS
                && busyUntil(device, now) <= now && device.acceptingRequests && device.browserHosting;
    }

    private static JSONArray iceServers(Device device, long now) throws Exception {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        return new JSONArray().put(new JSONObject()
                .put("urls", new JSONArray().put("turns:turn.app.example:443?transport=tcp"))
                .put("username", (now / 1000 + 86_400) + ":" + device.fingerprint.substring(0, 16))
                .put("credential", hex(secret)));
    }

    // ---- Viewer requests ----

    private static final class Request {
        String id, requestId, spki, controller, offer, offerHash, offerSignature, answer, answerSignature;
        Device host, viewer;
        long expiresAt;
        boolean stopped;

        boolean open(long now) { return !stopped && expiresAt > now; }
    }

    /** viewer-request: viewer is the calling linked device, or null for an anonymous viewer. */
    private Request enter(Device viewer, JSONObject payload, long now) throws Exception {
        Device host = devices.get(payload.getString("host"));
        Invitation invitation = host == null || viewer == null ? null : host.invitations.get(viewer.email);
        if (host == null || host == viewer || viewer != null && !host.email.equals(viewer.email)
                && (invitation == null || invitation.expiresAt <= now)) {
            throw new Refusal(404, "unknown-host");
        }
        if (!ready(host, now)) throw new Refusal(410, "host-unavailable");
        Request request = new Request();
        request.requestId = payload.getString("requestId");
        request.spki = payload.getString("spki");
        request.offer = payload.getString("offer");
        request.offerSignature = payload.getString("offerSignature");
        byte[] raw = Base64.getDecoder().decode(request.spki);
        if (!request.requestId.matches("[a-f0-9]{64}") || request.offer.length() > 12_000 || raw.length != 422
                || !Base64.getEncoder().encodeToString(raw).equals(request.spki)) {
            throw new Refusal(400, "invalid-request");
        }
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(raw));
        if (key.getModulus().bitLength() != 3072 || !key.getPublicExponent().equals(RSAKeyGenParameterSpec.F4)) {
            throw new Refusal(400, "invalid-session-key");
        }
        verify(key, transcript("Example App browser offer v1", request.requestId, host.fingerprint,
                request.spki, request.offer, true), request.offerSignature);
        request.id = randomId();
        request.host = host;
        request.viewer = viewer;
        request.controller = hex(sha256(raw)).toUpperCase(Locale.ROOT);
        request.offerHash = hex(sha256(request.offer.getBytes(StandardCharsets.UTF_8)));
        request.expiresAt = now + REQUEST_MS;
        requests.put(request.id, request);
        return request;
    }

    private Request viewed(Device viewer, JSONObject payload) throws Exception {
        Request request = requests.get(payload.getString("id"));
        if (request == null || request.viewer != viewer) throw new Refusal(404, "unknown-request");
        return request;
    }

    private Request hosted(Device host, JSONObject payload, long now) throws Exception {
        Request request = requests.get(payload.getString("id"));
        if (request == null || request.host != host) throw new Refusal(404, "unknown-request");
        if (!request.open(now)) throw new Refusal(410, "request-closed");
        return request;
    }

    /** viewer-read: an answer counts only while the host's signature over it verifies. */
    private JSONObject state(Request request, long now) throws Exception {
        if (request.stopped) return new JSONObject().put("state", "stopped");
        if (request.expiresAt <= now) return new JSONObject().put("state", "expired");
        if (request.answer == null) return new JSONObject().put("state", "pending");
        verify(request.host.certificate.getPublicKey(), answerTranscript(request, request.answer),
                request.answerSignature);
        return new JSONObject().put("state", "answered").put("answer", request.answer)
                .put("signature", request.answerSignature);
    }

    private static String answerTranscript(Request request, String answer) {
        return transcript("Example App browser answer v1", request.id, request.host.fingerprint,
                request.controller, request.offerHash, answer, request.expiresAt);
    }

    /** A viewer played through the admin surface. */
    public final class Viewer {
        public final String id, requestId, spki, controller;
        private final Request request;

        Viewer(Request request) {
            this.request = request;
            id = request.id;
            requestId = request.requestId;
            spki = request.spki;
            controller = request.controller;
        }

        /** What viewer-read answers for this request. */
        public JSONObject read() throws Exception {
            synchronized (AccountServer.this) { return state(request, System.currentTimeMillis()); }
        }

        /** What viewer-stop does. */
        public void stop() {
            synchronized (AccountServer.this) { request.stopped = true; }
        }
    }

    // ---- Admin surface ----

    /** Approves a pending link code (with or without its dash) for email; returns the fingerprint. */
    public synchronized String approveLink(String code, String email) {
        if (email == null || email.trim().isEmpty()) throw new IllegalArgumentException("No e-mail address");
        Link link = pendingLink(code);
        link.email = email;
        return link.fingerprint;
    }

    public synchronized void declineLink(String code) { pendingLink(code).declined = true; }

    /** The code of the newest link request, or null. */
    public synchronized String lastLinkCode() { return lastCode; }

    private Link pendingLink(String code) {
        String wanted = code.replace("-", "").toUpperCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        for (Link link : links.values()) {
            if (link.code.replace("-", "").equals(wanted) && link.email == null && !link.declined
                    && link.expiresAt > now) return link;
        }
        throw new IllegalStateException("No pending link request with code " + code);
    }

    /** The server refuses that device's grant from now on (challenge answers 401). */
    public synchronized void revokeGrant(String fingerprint) {
        Device device = devices.get(fingerprint);
        if (device == null) throw new IllegalArgumentException("Unknown device " + fingerprint);
        device.grant = null;
        device.grantExpiresAt = System.currentTimeMillis();
    }

    /** The device's owner shares it with another account's e-mail until invitationExpiresAt. */
    public synchronized void shareDevice(String fingerprint, String email, boolean allowControl, long invitationExpiresAt) {
        Device device = devices.get(fingerprint);
        if (device == null || device.email.equals(email)) throw new IllegalArgumentException("Cannot share " + fingerprint);
        device.invitations.put(email, new Invitation(allowControl, invitationExpiresAt));
    }

    /** Links another device of the account, with its own RSA 3072 key and certificate. It starts offline. */
    public Device addDevice(String email, String name, String platform) throws Exception {
        if (!List.of("android", "windows").contains(platform) || name.isEmpty() || name.length() > 64) {
            throw new IllegalArgumentException("Invalid device");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(3072, RSAKeyGenParameterSpec.F4));
        X509Certificate certificate = selfSigned(generator.generateKeyPair(), name);
        synchronized (this) {
            Device device = new Device(certificate, name, platform, email);
            devices.put(device.fingerprint, device);
            return device;
        }
    }

    /**
     * Enters a viewer request as viewer-request would, signed by a new 3072-bit session key.
     * viewerFingerprint names the linked device that asks, or is null for an anonymous viewer.
     */
    public Viewer playViewer(String viewerFingerprint, String hostFingerprint, String offerSdp) throws Exception {
        JSONObject payload = signedOffer(hostFingerprint, offerSdp);
        synchronized (this) {
            Device viewer = viewerFingerprint == null ? null : devices.get(viewerFingerprint);
            if (viewerFingerprint != null && (viewer == null || viewer.revokedAt != 0)) {
                throw new IllegalArgumentException("Unknown viewer device " + viewerFingerprint);
            }
            return new Viewer(enter(viewer, payload, System.currentTimeMillis()));
        }
    }

    /** A viewer-request body for hostFingerprint, its offer signed by a new 3072-bit session key. */
    public static JSONObject signedOffer(String hostFingerprint, String offerSdp) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(3072, RSAKeyGenParameterSpec.F4));
        KeyPair session = generator.generateKeyPair();
        String requestId = randomId();
        String spki = Base64.getEncoder().encodeToString(session.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(session.getPrivate());
        signer.update(transcript("Example App browser offer v1", requestId, hostFingerprint, spki, offerSdp, true)
                .getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("host", hostFingerprint).put("requestId", requestId)
                .put("spki", spki).put("offer", offerSdp)
                .put("offerSignature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** A data-only offer with random ICE credentials and DTLS fingerprint. */
    public static String testOffer() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder fingerprint = new StringBuilder();
        for (byte value : bytes) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":")
                    .append(String.format(Locale.ROOT, "%02X", value & 255));
        }
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        return String.join("\r\n", "v=0", "o=- " + (random.nextLong() >>> 2) + " 2 IN IP4 127.0.0.1",
                "s=-", "t=0 0", "a=group:BUNDLE 0", "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
                "c=IN IP4 0.0.0.0", "a=ice-ufrag:" + token(letters, 8), "a=ice-pwd:" + token(letters, 24),
                "a=ice-options:trickle", "a=fingerprint:sha-256 " + fingerprint, "a=setup:actpass",
                "a=mid:0", "a=sctp-port:5000", "a=max-message-size:262144") + "\r\n";
    }

    // ---- Keys, certificates and encodings ----

    /** Parses a DER certificate and requires it valid, self-signed, with an RSA 3072 key. */
    private static X509Certificate certificate(byte[] der) throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        certificate.checkValidity();
        certificate.verify(certificate.getPublicKey());
        if (!certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())
                || ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() != 3072) {
            throw new IllegalArgumentException("Not an RSA 3072 self-signed certificate");
        }
        return certificate;
    }

    /** A version 3 certificate naming commonName as subject and issuer, valid for two years. */
    private static X509Certificate selfSigned(KeyPair pair, String commonName) throws Exception {
        byte[] algorithm = der(0x30, join(der(6, new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x0d, 1, 1, 0x0b }), new byte[] { 5, 0 }));
        byte[] name = der(0x30, der(0x31, der(0x30, join(der(6, new byte[] { 0x55, 4, 3 }),
                der(12, commonName.getBytes(StandardCharsets.UTF_8))))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, join(
                der(23, utc.format(new Date(now - 86_400_000L)).getBytes(StandardCharsets.US_ASCII)),
                der(23, utc.format(new Date(now + 63_072_000_000L)).getBytes(StandardCharsets.US_ASCII))));
        byte[] tbs = der(0x30, join(der(0xa0, der(2, new byte[] { 2 })),
                der(2, new BigInteger(127, random).add(BigInteger.ONE).toByteArray()),
                algorithm, name, validity, name, pair.getPublic().getEncoded()));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        return certificate(der(0x30, join(tbs, algorithm, der(3, join(new byte[] { 0 }, signer.sign())))));
    }

    private static byte[] der(int tag, byte[] value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(tag);
        int length = value.length;
        if (length < 128) {
            output.write(length);
        } else {
            int bytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            output.write(0x80 | bytes);
            for (int index = bytes - 1; index >= 0; index--) output.write(length >>> (index * 8));
        }
        output.writeBytes(value);
        return output.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : parts) output.writeBytes(part);
        return output.toByteArray();
    }

    /** SHA256withRSA over the text's UTF-8 bytes; anything else is a 401. */
    private static void verify(PublicKey key, String text, String signature) {
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            valid = verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception invalid) {
            valid = false;
        }
        if (!valid) throw new Refusal(401, "invalid-signature");
    }

    /** The phone's SignedTranscript.encode: compact JSON array; booleans and numbers bare. */
    private static String transcript(Object... values) {
        StringBuilder text = new StringBuilder("[");
        for (int index = 0; index < values.length; index++) {
            if (index > 0) text.append(',');
            Object value = values[index];
            if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
                text.append(value);
                continue;
            }
            String input = (String) value;
            text.append('"');
            for (int cursor = 0; cursor < input.length(); cursor++) {
                char current = input.charAt(cursor);
                switch (current) {
                    case '"' -> text.append("\\\"");
                    case '\\' -> text.append("\\\\");
                    case '\b' -> text.append("\\b");
                    case '\f' -> text.append("\\f");
                    case '\n' -> text.append("\\n");
                    case '\r' -> text.append("\\r");
                    case '\t' -> text.append("\\t");
                    default -> {
                        if (current < 0x20) text.append(String.format(Locale.ROOT, "\\u%04x", (int) current));
                        else text.append(current);
                    }
                }
            }
            text.append('"');
        }
        return text.append(']').toString();
    }

    private static String fingerprint(X509Certificate certificate) throws Exception {
        return hex(sha256(certificate.getEncoded())).toUpperCase(Locale.ROOT);
    }

    private static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    private static String randomId() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String token(String letters, int length) {
        StringBuilder token = new StringBuilder();
        for (int index = 0; index < length; index++) token.append(letters.charAt(random.nextInt(letters.length())));
        return token.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    private static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) Integer.parseInt(text.substring(index * 2, index * 2 + 2), 16);
        }
        return bytes;
    }
}
