/*
 * Stand-in for the app maker's run-sharing server, which cannot be had here. It serves HTTPS on
 * loopback with a certificate of its own (made with the JDK's keytool at start) and keeps its
 * state while it runs. Each action is a POST to /<action> with a JSON body; the Bearer token says
 * who calls. Users have a token and a 6-digit code; friends add each other by code; a request asks
 * a friend to follow the caller's run, and once accepted both see each other's latest point.
 */
package sharing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharingServer {
    private static final class User {
        final String token = UUID.randomUUID().toString();
        final String code;
        final Set<String> friends = new LinkedHashSet<>();
        JSONObject point;

        User(String code) { this.code = code; }
    }

    private static final class Request {
        final String id;
        final String from;
        final String to;
        String status = "pending";

        Request(String id, String from, String to) { this.id = id; this.from = from; this.to = to; }

        boolean involves(String code) { return from.equals(code) || to.equals(code); }

        boolean open() { return status.equals("pending") || status.equals("accepted"); }
    }

    /** A refusal: the HTTP status and the message that goes back as {"error": ...}. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byCode = new HashMap<>();
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextRequest = 1;
    private final KeyStore keys;
    private final int port;

    private SharingServer() throws Exception {
        File store = Files.createTempDirectory("sharing").resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "sharing", "-keypass", "sharing").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "sharing".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "sharing".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::answer);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Serves on a free loopback port. */
    public static SharingServer start() throws Exception {
        return new SharingServer();
    }

    public int port() {
        return port;
    }

    /** An SSL context that trusts this server's certificate, as a phone trusts an installed one. */
    public SSLContext trust() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            if (!exchange.getRequestMethod().equals("POST")) throw new Refusal(405, "POST만 받습니다.");
            JSONObject input;
            try {
                input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException error) {
                throw new Refusal(400, "요청 본문이 JSON이 아닙니다.");
            }
            String action = exchange.getRequestURI().getPath().substring(1);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                body = action.equals("register") ? register()
                        : act(action, caller(authorization), input);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = message(refusal.getMessage());
        } catch (JSONException error) {
            status = 400;
            body = message("요청 형식이 올바르지 않습니다: " + error.getMessage());
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private User caller(String authorization) throws Refusal {
        User user = authorization != null && authorization.startsWith("Bearer ") ? byToken.get(authorization.substring(7)) : null;
        if (user == null) throw new Refusal(403, "등록되지 않은 사용자입니다.");
        return user;
    }

    private JSONObject register() throws JSONException {
        String code;
        do code = String.format("%06d", random.nextInt(1_000_000)); while (byCode.containsKey(code));
        User user = new User(code);
        byToken.put(user.token, user);
        byCode.put(code, user);
        return new JSONObject().put("token", user.token).put("code", code);
    }

    private JSONObject act(String action, User me, JSONObject input) throws Refusal, JSONException {
        switch (action) {
            case "code":
                return new JSONObject().put("code", me.code);
            case "friend": {
                User friend = byCode.get(input.getString("code"));
                if (friend == null || friend == me) throw new Refusal(404, "코드에 맞는 친구가 없습니다.");
                me.friends.add(friend.code);
                friend.friends.add(me.code);
                return state(me);
            }
            case "remove": {
                String code = input.getString("code");
                if (!me.friends.remove(code)) throw new Refusal(404, "친구 목록에 없습니다.");
                byCode.get(code).friends.remove(me.code);
                for (Request request : requests.values()) if (request.involves(code) && request.involves(me.code)) request.status = "ended";
                return state(me);
            }
            case "request": {
                String code = input.getString("code");
                if (!me.friends.contains(code)) throw new Refusal(404, "친구에게만 요청할 수 있습니다.");
                Request request = new Request(String.valueOf(nextRequest++), me.code, code);
                requests.put(request.id, request);
                return new JSONObject().put("request", describe(request));
            }
            case "accept":
            case "reject": {
                Request request = requests.get(input.getString("id"));
                if (request == null || !request.to.equals(me.code) || !request.status.equals("pending")) throw new Refusal(404, "대기 중인 요청이 없습니다.");
                request.status = action.equals("accept") ? "accepted" : "rejected";
                return new JSONObject().put("request", describe(request));
            }
            case "end": {
                Request request = requests.get(input.getString("id"));
                if (request == null || !request.involves(me.code) || !request.open()) throw new Refusal(404, "진행 중인 요청이 없습니다.");
                request.status = "ended";
                return new JSONObject().put("request", describe(request));
            }
            case "stop":
                for (Request request : requests.values()) if (request.involves(me.code) && request.open()) request.status = "ended";
                me.point = null;
                return new JSONObject().put("stopped", true);
            case "state":
                return state(me);
            case "point": {
                double lat = input.getDouble("lat"), lon = input.getDouble("lon");
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Refusal(400, "좌표가 올바르지 않습니다.");
                me.point = new JSONObject(input.toString()).put("code", me.code);
                return new JSONObject().put("saved", true);
            }
            default:
                throw new Refusal(404, "알 수 없는 요청입니다: " + action);
        }
    }

    /** My code, friends, open requests, and the latest point of each friend sharing with me. */
    private JSONObject state(User me) throws JSONException {
        JSONArray open = new JSONArray();
        JSONArray points = new JSONArray();
        List<String> sharing = new ArrayList<>();
        for (Request request : requests.values()) {
            if (!request.involves(me.code) || !request.open()) continue;
            open.put(describe(request));
            String other = request.from.equals(me.code) ? request.to : request.from;
            JSONObject point = byCode.get(other).point;
            if (request.status.equals("accepted") && point != null && !sharing.contains(other)) {
                sharing.add(other);
                points.put(point);
            }
        }
        return new JSONObject().put("code", me.code).put("friends", new JSONArray(me.friends))
                .put("requests", open).put("points", points);
    }

    private static JSONObject describe(Request request) throws JSONException {
        return new JSONObject().put("id", request.id).put("from", request.from).put("to", request.to).put("status", request.status);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("error", text);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
