// Stand-in for the app's server (Command.SERVER_API_URL): the app's JSON commands over plain HTTP
// on 127.0.0.1, answered from in-memory accounts, devices and sightings. One session per account:
// a sign-in ends the earlier one, whose next request gets status 8 (need relogin).
package com.mivevex.finder.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServerStandIn {
    // Statuses as in Command.
    private static final int OK = 0;
    private static final int INPUT_INVALID = 1;
    private static final int ACCOUNT_NOT_EXIST = 2;
    private static final int VER_TOO_LOW = 4;
    private static final int BIND_MORE_THAN_MAX = 6;
    private static final int DEV_NOT_EXIST = 7;
    private static final int NEED_RELOGIN = 8;
    private static final int PWD_ERROR = 16;
    private static final int ACCOUNT_EXIST = 17;
    private static final int NOT_FOUND_DEVICE = 19;

    private static final String AUTH_PREFIX = "YOUR_AUTH_PREFIX,"; // as Command.getMd5AuthValue builds it
    private String mMinVersion = "1.0";
    private static final int MAX_DEVICES = 5;
    // A login's seq lies this far above the account's last one: above any seq that an earlier
    // session's phone holds (it counts up with each request it sends and each answer it reads).
    private static final long SESSION_GAP = 1000;

    private static class Account {
        int uid;
        String password;
        long seq;
        long sessionSeq;      // the seq the latest login answered: a request below it is from an ended session
        String pushChannel;   // the push channel id the app sent with its last keep-alive
    }

    private static class Device {
        int owner;
        String name;
        String type;
        int picId = -1;
        byte[] picture;
        boolean declaredLost;
    }

    private static class Sighting {
        double log;
        double lat;
        long foundTime;
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<>();     // by lower-case e-mail
    private final Map<Integer, Account> mAccountsByUid = new HashMap<>();
    private final Map<String, Device> mDevices = new HashMap<>();       // by MAC
    private final Map<String, Sighting> mSightings = new HashMap<>();   // newest per MAC
    private final Map<String, Integer> mReceived = new HashMap<>();   // requests by cmd
    private int mNextUid = 1001;

    private ServerStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/CommApiEx", this::serve);
    }

    public static ServerStandIn start() {
        try {
            ServerStandIn srv = new ServerStandIn();
            srv.mServer.start();
            return srv;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/CommApiEx";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** How many requests with this cmd arrived. */
    public synchronized int received(String cmd) {
        return mReceived.getOrDefault(cmd, 0);
    }

    /**
     * What is kept for a bound device (owner, name, type, picid, pic in Base64, lost, and the
     * newest sighting's log, lat, foundtime when there is one), or null when it is not bound.
     */
    public synchronized JSONObject device(String mac) throws JSONException {
        Device d = mDevices.get(mac);
        if (d == null) return null;
        JSONObject rec = new JSONObject().put("owner", d.owner).put("name", d.name).put("type", d.type)
                .put("picid", d.picId).put("lost", d.declaredLost)
                .put("pic", d.picture == null ? "" : Base64.getEncoder().encodeToString(d.picture));
        Sighting s = mSightings.get(mac);
        return s == null ? rec : rec.put("log", s.log).put("lat", s.lat).put("foundtime", s.foundTime);
    }

    /** The push channel id the account's app sent with its last keep-alive, or null. */
    public synchronized String pushChannel(String email) {
        Account account = mAccounts.get(email.toLowerCase());
        return account == null ? null : account.pushChannel;
    }

    /** Older app versions get status 4 (version too low) from login and alive. */
    public synchronized void requireVersion(String version) {
        mMinVersion = version;
    }

    /** Does on the server what a login from another phone does: starts a new session, ending the earlier one. */
    public synchronized void signInElsewhere(String email) {
        newSession(mAccounts.get(email.toLowerCase()), 0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject rsp;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            rsp = handle(new JSONObject(body));
        } catch (JSONException | IllegalArgumentException e) {
            rsp = status(INPUT_INVALID);
        }
        byte[] out = rsp.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject handle(JSONObject req) throws JSONException {
        String cmd = req.optString("cmd");
        mReceived.merge(cmd, 1, Integer::sum);
        JSONObject auth = req.getJSONObject("auth");
        String user = req.optString("user").toLowerCase();
        switch (cmd) {
            case "reg": {
                // Sent before any account exists: authenticated with an empty password.
                if (!authOk(auth, "")) return status(PWD_ERROR);
                String password = decode(req.optString("newpassword"));
                if (user.isEmpty() || password.isEmpty()) return status(INPUT_INVALID);
                if (mAccounts.containsKey(user)) return status(ACCOUNT_EXIST);
                Account account = new Account();
                account.uid = mNextUid++;
                account.password = password;
                mAccounts.put(user, account);
                mAccountsByUid.put(account.uid, account);
                return status(OK);
            }
            case "getpasswd": {
                // A real server mails the password; there is no mail here.
                if (!authOk(auth, "")) return status(PWD_ERROR);
                return status(mAccounts.containsKey(user) ? OK : ACCOUNT_NOT_EXIST);
            }
            case "login": {
                Account account = mAccounts.get(user);
                if (account == null) return status(ACCOUNT_NOT_EXIST);
                if (!authOk(auth, account.password)) return status(PWD_ERROR);
                if (versionTooLow(req.optString("version"))) return status(VER_TOO_LOW);
                return status(OK).put("uid", account.uid).put("seq", newSession(account, auth.optLong("seq", 0)));
            }
            default:
                break;
        }

        // Everything else authenticates with the uid and that account's password.
        Account account = mAccountsByUid.get(auth.optInt("uid", 0));
        if (account == null) return status(NEED_RELOGIN);
        if (!authOk(auth, account.password)) return status(PWD_ERROR);
        if (auth.optLong("seq", 0) < account.sessionSeq) return status(NEED_RELOGIN);
        int uid = account.uid;
        JSONObject rsp = status(OK).put("seq", nextSeq(account, auth));
        String mac = req.optString("losserid");
        Device device = mDevices.get(mac);
        boolean owned = device != null && device.owner == uid;
        switch (cmd) {
            case "alive":
                account.pushChannel = req.optString("devid", null);
                if (versionTooLow(req.optString("version"))) return rsp.put("status", VER_TOO_LOW);
                return rsp.put("suberr", OK);
            case "chgpasswd": {
                String password = decode(req.optString("newpassword"));
                if (password.isEmpty()) return rsp.put("status", INPUT_INVALID);
                account.password = password;
                return rsp;
            }
            case "bind": {
                if (mac.isEmpty()) return rsp.put("status", INPUT_INVALID);
                if (!owned) {
                    int count = 0;
                    for (Device d : mDevices.values()) {
                        if (d.owner == uid) count++;
                    }
                    if (count >= MAX_DEVICES) return rsp.put("status", BIND_MORE_THAN_MAX);
                    // A device bound to another account moves to this one.
                    device = new Device();
                    device.owner = uid;
                    mDevices.put(mac, device);
                }
                device.name = req.optString("name");
                device.type = req.optString("type");
                return rsp;
            }
            case "delete":
                if (device != null && !owned) return rsp.put("status", DEV_NOT_EXIST);
                mDevices.remove(mac);
                return rsp;
            case "uploadpic": {
                if (!owned) return rsp.put("status", DEV_NOT_EXIST);
                byte[] picture = Base64.getDecoder().decode(req.optString("pic"));
                device.picId = req.optInt("picid", -1);
                device.picture = picture.length > 0 ? picture : null;
                return rsp;
            }
            case "declare":
                if (!owned) return rsp.put("status", DEV_NOT_EXIST);
                device.declaredLost = req.optInt("declare", 0) == 1;
                return rsp;
            case "fetchlost": {
                if (!owned) return rsp.put("status", DEV_NOT_EXIST);
                Sighting sighting = mSightings.get(mac);
                if (!device.declaredLost || sighting == null) return rsp.put("status", NOT_FOUND_DEVICE);
                return rsp.put("log", sighting.log).put("lat", sighting.lat).put("foundtime", sighting.foundTime);
            }
            case "report": {
                JSONArray macs = req.getJSONArray("losserids");
                long foundTime = req.getLong("foundtime");
                for (int i = 0; i < macs.length(); i++) {
                    Sighting sighting = mSightings.get(macs.getString(i));
                    if (sighting == null || sighting.foundTime <= foundTime) {
                        sighting = new Sighting();
                        sighting.log = req.getDouble("log");
                        sighting.lat = req.getDouble("lat");
                        sighting.foundTime = foundTime;
                        mSightings.put(macs.getString(i), sighting);
                    }
                }
                return rsp;
            }
            default:
                return rsp.put("status", INPUT_INVALID);
        }
    }

    private static JSONObject status(int status) {
        return new JSONObject(Collections.singletonMap("status", status));
    }

    // Base64 text as the app sends passwords; empty when missing.
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    // The answered seq is always above both the account's last one and the one just used.
    private static long nextSeq(Account account, JSONObject auth) {
        account.seq = Math.max(account.seq, auth.optLong("seq", 0)) + 1;
        return account.seq;
    }

    private static long newSession(Account account, long seq) {
        account.seq = account.sessionSeq = Math.max(account.seq, seq) + SESSION_GAP;
        return account.seq;
    }

    // MD5 over prefix + seq + password + random, Base64, as Command.getMd5AuthValue computes it.
    private static boolean authOk(JSONObject auth, String password) {
        String input = AUTH_PREFIX + auth.optString("seq") + password + auth.optString("random");
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest).equals(auth.optString("passwd"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean versionTooLow(String version) {
        if (version.isEmpty()) return false;
        String[] have = version.split("\\.");
        String[] need = mMinVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? parseOr0(have[i]) : 0;
            int n = i < need.length ? parseOr0(need[i]) : 0;
            if (h != n) return h < n;
        }
        return false;
    }

    private static int parseOr0(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
