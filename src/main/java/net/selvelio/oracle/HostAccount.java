package net.selvelio.oracle;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HostAccount {
    static final String ORIGIN = "https://app.example";
    final HostVault vault;
    final DeviceIdentity identity;
    volatile String linkStage = "request";
    private static final String GRANT_FILE = "host-grant.enc";
    private static final String LINK_FILE = "host-link.enc";
    private static final ServerClock clock = new ServerClock(() -> System.currentTimeMillis());
    static long now() { return clock.now(); }
    HostAccount(Context context) throws Exception { vault = new HostVault(context); identity = vault.identity(); }

    LinkRequest startLink() throws Exception {
    var name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
    if (name.length() > 64) name = name.substring(0, 64);
    linkStage = "request";
    var response = post("/v1/native/link/start", new JSONObject().put("certificate", identity.certificateBase64()).put("name", name).put("platform", "android"));
    linkStage = "response";
    var request = linkRequest(response);
    var challenge = new JSONArray(request.transcript);
    if (challenge.length() != 6 || !challenge.getString(0).equals("Example App native account link v2") || !challenge.getString(1).equals(request.id) || !challenge.getString(2).equals(identity.fingerprint) || !challenge.getString(3).equals(name) || challenge.getLong(4) != request.expiresAt || !challenge.getString(5).equals("android") || request.expired(now()) || request.expiresAt > now() + 360_000) throw new IOException("Invalid device-link response");
    linkStage = "storage";
    vault.write(LINK_FILE, response);
    return request;
}

    LinkRequest pendingLink() throws Exception { var value = vault.read(LINK_FILE); return value == null ? null : linkRequest(value); }
private static LinkRequest linkRequest(JSONObject value) throws Exception { return new LinkRequest(value.getString("id"), value.getString("code"), value.getString("transcript"), value.getLong("expiresAt")); }
  void discardLink() { vault.delete(LINK_FILE); }

String pollLink(LinkRequest request) throws Exception {
    var response = post("/v1/native/link/poll", new JSONObject().put("id", request.id).put("signature", identity.sign(request.transcript)));
    if (response.getString("state").equals("pending")) return null;
    if (!response.getString("state").equals("linked") || !response.getString("deviceId").equals(identity.fingerprint) || response.getLong("expiresAt") <= now()) throw new IOException("Invalid linked device");
    var email = response.getString("email"); var grant = identity.decryptGrant(response.getString("encryptedGrant"));
    if (email.trim().isEmpty() || !grant.matches("[a-f0-9]{64}")) throw new IOException("Invalid linked account");
    vault.write(GRANT_FILE, new JSONObject().put("deviceId", identity.fingerprint).put("grant", grant).put("email", email).put("expiresAt", response.getLong("expiresAt")));
    discardLink(); return email;
}

    JSONObject savedGrant() throws Exception { var grant = vault.read(GRANT_FILE); if (grant != null && (!grant.getString("deviceId").equals(identity.fingerprint) || !grant.getString("grant").matches("[a-f0-9]{64}") || grant.getString("email").trim().isEmpty())) throw new IOException("Invalid saved account"); return grant; }

JSONObject grant() throws Exception {
    var grant = savedGrant(); if (grant == null || grant.getLong("expiresAt") <= now()) throw new IOException("Link this phone to Example App before sharing."); return grant;
}

    List<ControllerDevice> controllerDevices() throws Exception {
    var response = call("controller-devices", new JSONObject()); var raw = response.getJSONArray("devices");
    if (!identity.fingerprint.equals(response.getString("deviceId")) || !Boolean.FALSE.equals(response.opt("remoteAccessGranted")) || raw.length() > 120) throw new IOException("Invalid device list");
    var devices = new ArrayList<ControllerDevice>(); var seen = new HashSet<String>();
    for (var index = 0; index < raw.length(); index++) {
    var item = raw.getJSONObject(index); var fingerprint = item.getString("fingerprint"); var name = item.getString("name"); var platform = item.getString("platform");
    var nickname = item.isNull("nickname") ? null : item.getString("nickname");
    if (!fingerprint.matches("[A-F0-9]{64}") || name.isEmpty() || name.length() > 64 || nickname != null && (nickname.isEmpty() || nickname.length() > 48) || !Arrays.asList("windows", "android").contains(platform)) throw new IOException("Invalid saved device");
    if (fingerprint.equals(identity.fingerprint) || !seen.add(fingerprint)) continue;
    devices.add(new ControllerDevice(fingerprint, name, nickname, platform, Boolean.TRUE.equals(item.opt("shared")), Boolean.TRUE.equals(item.opt("allowControl")), Boolean.TRUE.equals(item.opt("browserHosting")), Boolean.TRUE.equals(item.opt("acceptingRequests")), item.getLong("lastSeen"), item.getLong("busyUntil"), item.getLong("linkExpiresAt"), item.optLong("invitationExpiresAt"), item.optLong("revokedAt")));
}
    devices.sort(Comparator.comparing(ControllerDevice::label, String.CASE_INSENSITIVE_ORDER)); return devices;
}

JSONObject call(String action, JSONObject payload) throws Exception {
    if (!Arrays.asList("sync", "browser-host", "browser-answer", "browser-stop", "unlink", "controller-devices", "viewer-configuration", "viewer-request", "viewer-read", "viewer-stop").contains(action)) throw new IOException("Unsupported device operation");
    JSONObject grant;
    try { grant = grant(); } catch (Exception error) { throw new AccountFailure("grant", error); }
    JSONObject parsed;
    try { parsed = post("/v1/native/challenge", new JSONObject().put("deviceId", identity.fingerprint).put("grant", grant.getString("grant")).put("action", action).put("payload", payload)); } catch (Exception error) { throw new AccountFailure("challenge", error); }
    String id, transcript;
    try {
        transcript = parsed.getString("transcript"); id = parsed.getString("id"); var expiresAt = parsed.getLong("expiresAt"); var values = new JSONArray(transcript);
        if (!id.matches("[a-f0-9]{64}") || expiresAt <= now() || expiresAt > now() + 90_000 || values.length() != 6 || !values.getString(0).equals("Example App native action v1") || !values.getString(1).equals(id) || !values.getString(2).equals(identity.fingerprint) || !values.getString(3).equals(action) || !same(values.getJSONObject(4), payload) || values.getLong(5) != expiresAt) throw new IOException("Invalid account proof challenge");
    } catch (Exception error) { throw new AccountFailure("proof", error); }
    // The stage records whether signing or the execute request failed
    var stage = "sign";
    try { var signature = identity.sign(transcript); stage = "execute"; return post("/v1/native/execute", new JSONObject().put("id", id).put("signature", signature)); } catch (Exception error) { throw new AccountFailure(stage, error); }
}

JSONObject offer(String requestId) throws Exception {
    var request = call("browser-host", new JSONObject().put("id", requestId)); var expiresAt = request.getLong("expiresAt");
    var offer = request.getString("offer"); var spki = request.getString("spki"); var controller = request.getString("controller");
    if (!requestId.equals(request.getString("id")) || !identity.fingerprint.equals(request.getString("host")) || !controller.matches("[A-F0-9]{64}") || request.getBoolean("voice") || request.getBoolean("microphone") || request.getLong("leaseMilliseconds") != 30_000 || expiresAt <= now() || expiresAt > now() + 900_000 || !request.getString("requestId").matches("[a-f0-9]{64}")) throw new IOException("Invalid sharing request");
    dataOnlySdp(offer); var rawKey = Base64.getDecoder().decode(spki);
    if (rawKey.length != 422 || !Base64.getEncoder().encodeToString(rawKey).equals(spki) || !DeviceIdentity.hex(MessageDigest.getInstance("SHA-256").digest(rawKey)).toUpperCase(Locale.ROOT).equals(controller) || !DeviceIdentity.hex(MessageDigest.getInstance("SHA-256").digest(offer.getBytes(StandardCharsets.UTF_8))).equals(request.getString("offerHash"))) throw new IOException("Controller identity changed");
    var key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rawKey));
    var rsa = (RSAPublicKey) key; if (rsa.getModulus().bitLength() != 3072 || !rsa.getPublicExponent().equals(BigInteger.valueOf(65537))) throw new IOException("Invalid controller key");
    var transcript = SignedTranscript.encode("Example App browser offer v1", request.getString("requestId"), identity.fingerprint, spki, offer, true);
    var verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(key); verifier.update(transcript.getBytes(StandardCharsets.UTF_8));
    if (!verifier.verify(Base64.getDecoder().decode(request.getString("offerSignature")))) throw new IOException("Controller signature failed");
    SavedViewerApprovals.verifiedViewer(request, identity.fingerprint);
var servers = request.getJSONArray("iceServers");
if (servers.length() != 1) throw new IOException("Invalid relay"); var server = servers.getJSONObject(0); var urls = server.getJSONArray("urls");
if (urls.length() < 1 || urls.length() > 4 || server.getString("username").length() > 100 || server.getString("credential").length() > 100) throw new IOException("Invalid relay");
for (var index = 0; index < urls.length(); index++) if (!urls.getString(index).matches("turns?:turn\\.app\\.example:(443|3478)(\\?transport=(tcp|udp))?")) throw new IOException("Untrusted relay");
return request;
}

void answer(JSONObject request, String answer) throws Exception {
    dataOnlySdp(answer);
    var transcript = SignedTranscript.encode("Example App browser answer v1", request.getString("id"), identity.fingerprint, request.getString("controller"), request.getString("offerHash"), answer, request.getLong("expiresAt"));
    call("browser-answer", new JSONObject().put("id", request.getString("id")).put("answer", answer).put("signature", identity.sign(transcript)));
}

    static void dataOnlySdp(String sdp) throws IOException {
    if (sdp.length() > 12_000 || !sdp.startsWith("v=0\r\n") || sdp.indexOf('\u0000') >= 0) throw new IOException("Invalid data transport");
    int media = 0; boolean fingerprint = false, ufrag = false, pwd = false;
    for (var line : sdp.split("\r\n")) {
        if (line.startsWith("m=")) { media++; if (!line.matches("m=application \\d+ UDP/DTLS/SCTP webrtc-datachannel")) throw new IOException("Media tracks are disabled"); }
        if (line.matches("a=fingerprint:sha-256 ([A-Fa-f0-9]{2}:){31}[A-Fa-f0-9]{2}")) fingerprint = true;
        if (line.matches("a=ice-ufrag:[A-Za-z0-9+/]{4,256}")) ufrag = true;
        if (line.matches("a=ice-pwd:[A-Za-z0-9+/]{22,256}")) pwd = true;
        if (line.startsWith("a=crypto:") || line.startsWith("a=remote-candidates:")) throw new IOException("Unsupported transport");
    }
    if (media != 1 || !fingerprint || !ufrag || !pwd) throw new IOException("Incomplete data transport");
}

private static boolean same(Object first, Object second) throws JSONException {
    if (first instanceof JSONObject && second instanceof JSONObject) {
        var a = (JSONObject) first; var b = (JSONObject) second; if (a.length() != b.length()) return false;
        for (var keys = a.keys(); keys.hasNext();) { var key = keys.next(); if (!b.has(key) || !same(a.get(key), b.get(key))) return false; }
        return true;
    }
    if (first instanceof JSONArray && second instanceof JSONArray) {
        var a = (JSONArray) first; var b = (JSONArray) second; if (a.length() != b.length()) return false;
        for (var index = 0; index < a.length(); index++) if (!same(a.get(index), b.get(index))) return false; return true;
    }
    return Objects.equals(first, second);
}

private static JSONObject post(String path, JSONObject body) throws Exception {
    if (!Arrays.asList("/v1/native/link/start", "/v1/native/link/poll", "/v1/native/challenge", "/v1/native/execute").contains(path)) throw new IOException("Unsupported API");
    var connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(8000); connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
    var bytes = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(bytes.length);
    try {
    try (var output = connection.getOutputStream()) { output.write(bytes); } var status = connection.getResponseCode(); clock.observe(connection.getDate()); if (status != 200) throw new AccountFailure(status);
    try (var input = connection.getInputStream(); var buffer = new ByteArrayOutputStream()) { var chunk = new byte[4096]; int count; while ((count = input.read(chunk)) != -1) { if (buffer.size() + count > 131072) throw new IOException("Oversized account response"); buffer.write(chunk, 0, count); } return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8)); }
    } finally { connection.disconnect(); }
}
}
