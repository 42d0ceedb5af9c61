// Stand-in for the service's web API (sign-in, catalog, profiles, billing): an in-process
// com.sun.net.httpserver server on 127.0.0.2 answering every path ControlPlaneClient calls, in the
// reply shapes it parses. Point the app's host setting at baseUrl(). Accounts are registered and
// verified for real (the e-mail code is printed and readable through codeFor), passwords are
// checked, billing answers unpaid until a test calls markPaid, and role "admin" is never given.
package com.dalbetor.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WebApiStandIn {
    public static final String HOST = "127.0.0.2";
    public static final String LIVE_NODE_HOST = "127.0.0.3";
    public static final String DEAD_NODE_HOST = "127.0.0.4";
    private static final String SNI = "northgate.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** id, label, days, priceRub, deviceLimit */
    private static final Object[][] PLANS = {{"month", "1 month", 30, 299, 3}, {"year", "12 months", 365, 2990, 3}};

    private static final class Account {
        final String login, email, password, key = hex(16), uuid = UUID.randomUUID().toString();
        String code, expires = "";
        boolean verified, subscriptionActive;
        Account(String login, String email, String password) { this.login = login; this.email = email; this.password = password; }
    }

    private static final class Order {
        final String id, planId, email;
        boolean paid, extended;
        Account account;
        Order(String id, String planId, String email) { this.id = id; this.planId = planId; this.email = email; }
    }

    // All state below is guarded by this.
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JSONObject> catalog = new ArrayList<>();
    private final List<ServerSocket> nodeSockets = new ArrayList<>();
    private HttpServer server;
    private String androidVersion = "1.46";
    private String lastOrderId = "";

    /** Starts the API and the catalog's node sockets; returns the API port. */
    public synchronized int start() throws IOException {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // else ~40 ms per reply (Nagle + delayed ACK)
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String trojan = LIVE_NODE_HOST + ":" + openNodeSocket(), vless = LIVE_NODE_HOST + ":" + openNodeSocket();
        int closedPort;
        try (ServerSocket released = new ServerSocket(0, 1, InetAddress.getByName(DEAD_NODE_HOST))) {
            closedPort = released.getLocalPort();
        }
        catalog.add(entry("nl-ams-1-trojan", "Amsterdam Trojan", "Netherlands", "NL", "Amsterdam", trojan, "Trojan"));
        catalog.add(entry("nl-ams-1-vless", "Amsterdam VLESS", "Netherlands", "NL", "Amsterdam", vless, "VLESS"));
        catalog.add(entry("de-fra-1-trojan", "Frankfurt Trojan", "Germany", "DE", "Frankfurt", DEAD_NODE_HOST + ":" + closedPort, "Trojan"));
        return port();
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.2:PORT", the value for the app's host setting. */
    public String baseUrl() {
        return "http://" + HOST + ":" + port();
    }

    /** Stops the API and the node sockets. Not under the lock: HttpServer.stop waits for handlers. */
    public void stop() {
        HttpServer running;
        List<ServerSocket> sockets;
        synchronized (this) {
            running = server;
            sockets = new ArrayList<>(nodeSockets);
            nodeSockets.clear();
        }
        if (running != null) running.stop(0);
        for (ServerSocket socket : sockets) {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** The e-mail code last made for the account (by login or e-mail); null once verified. */
    public synchronized String codeFor(String loginOrEmail) {
        return existing(loginOrEmail).code;
    }

    /** Turns the account's subscription on (30 days from now) or off. */
    public synchronized void setSubscriptionActive(String login, boolean active) {
        Account account = existing(login);
        account.subscriptionActive = active;
        account.expires = active ? plusDays(Instant.now(), 30) : "";
    }

    /** The Android version the sign-in replies offer under clientVersions (default "1.46"). */
    public synchronized void setAndroidVersion(String version) {
        androidVersion = version;
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    /** Closes the socket of a live catalog node, so that the node stops answering. */
    public synchronized void closeNode(String serverId) throws IOException {
        String endpoint = catalogEntry(serverId).optString("Endpoint");
        int port = Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1));
        for (ServerSocket socket : nodeSockets) {
            if (socket.getLocalPort() == port) socket.close();
        }
    }

    /** Marks the order paid and activates (or extends) the subscription of the account with its e-mail. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) throw new IllegalArgumentException("no order " + orderId);
        if (order.paid) return;
        Account account = existing(order.email);
        Instant base = Instant.now();
        if (account.subscriptionActive && !account.expires.isEmpty() && Instant.parse(account.expires).isAfter(base)) {
            base = Instant.parse(account.expires);
            order.extended = true;
        }
        account.expires = plusDays(base, (Integer) plan(order.planId)[2]);
        account.subscriptionActive = true;
        order.account = account;
        order.paid = true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            JSONObject body = request.startsWith("POST ")
                    ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim())
                    : new JSONObject();
            String orderId = queryParam(exchange.getRequestURI().getRawQuery(), "orderId");
            synchronized (this) {
                reply = route(request, body, orderId);
            }
            if (reply == null) {
                status = 404;
                reply = fail("Not found: " + request);
            }
        } catch (JSONException error) {
            status = 400;
            reply = fail("Bad JSON: " + error.getMessage());
        } catch (RuntimeException error) {
            status = 500;
            reply = fail(String.valueOf(error));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String request, JSONObject in, String orderId) throws JSONException {
        switch (request) {
            case "POST /api/web/register": return register(in);
            case "POST /api/web/verify-email": return verifyEmail(in);
            case "POST /api/web/resend-verification": return resend(in);
            case "POST /api/web/login":
            case "POST /api/web/ping": return login(in);
            case "POST /api/mobile/profile": return profile(in);
            case "GET /api/mobile/catalog": return ok().put("servers", new JSONArray(catalog));
            case "GET /api/payment/config":
                return ok().put("provider", "cloudpayments").put("widgetConfigured", true).put("mockInDevelopment", false);
            case "GET /api/payment/plans": return plans();
            case "POST /api/payment/create": return createPayment(in);
            case "GET /api/payment/status": return paymentStatus(orderId);
            case "GET /api/payment/mock": return fail("Mock payments are disabled.").put("paid", false);
            default: return null;
        }
    }

    private JSONObject register(JSONObject in) throws JSONException {
        String login = in.optString("username").trim(), email = in.optString("email").trim(), password = in.optString("password");
        if (login.isEmpty() || !email.contains("@") || password.isEmpty()) {
            return fail("Login, a valid e-mail and a password are required.");
        }
        if (find(login) != null) return fail("Login is already taken.");
        if (find(email) != null) return fail("E-mail is already registered.");
        Account account = new Account(login, email, password);
        accounts.add(account);
        sendCode(account);
        return ok().put("needVerification", true).put("mailSent", true).put("smtpConfigured", true)
                .put("login", login).put("email", email);
    }

    private JSONObject verifyEmail(JSONObject in) throws JSONException {
        Account account = accountFor(in);
        if (account == null) return fail("Account not found.");
        if (!account.verified) {
            if (account.code == null || !account.code.equals(in.optString("code").trim())) return fail("Wrong code.");
            account.verified = true;
            account.code = null;
        }
        return ok().put("login", account.login).put("email", account.email).put("emailVerified", true);
    }

    private JSONObject resend(JSONObject in) throws JSONException {
        Account account = accountFor(in);
        if (account == null) return fail("Account not found.");
        if (account.verified) return ok().put("alreadyVerified", true).put("mailSent", false).put("smtpConfigured", true);
        sendCode(account);
        return ok().put("alreadyVerified", false).put("mailSent", true).put("smtpConfigured", true);
    }

    /** Login and ping. An unverified account gets no new code here (mailSent false); resend makes one. */
    private JSONObject login(JSONObject in) throws JSONException {
        Account account = signedIn(in);
        if (account == null) return fail("Wrong login or password.");
        if (!account.verified) {
            return fail("Confirm your e-mail with the code from the letter.").put("code", "email_not_verified")
                    .put("needVerification", true).put("username", account.login).put("email", account.email)
                    .put("mailSent", false);
        }
        JSONObject versions = new JSONObject().put("android", androidVersion)
                .put("androidUrl", "/downloads/shapeshift-vpn.apk").put("windows", "").put("windowsUrl", "");
        return ok().put("login", account.login).put("email", account.email).put("key", account.key)
                .put("expires", account.expires).put("role", "user").put("emailVerified", true)
                .put("subscriptionActive", account.subscriptionActive).put("clientVersions", versions);
    }

    private JSONObject profile(JSONObject in) throws JSONException {
        Account account = signedIn(in);
        if (account == null) return fail("Wrong login or password.");
        if (!account.verified) return fail("E-mail is not verified.").put("code", "email_not_verified");
        String serverId = in.optString("serverId", in.optString("ServerId")).trim();
        JSONObject entry = catalogEntry(serverId);
        if (entry == null) return fail("Unknown server: " + serverId);
        if (!account.subscriptionActive) return fail("No active subscription.");
        String endpoint = entry.getString("Endpoint");
        String name = URLEncoder.encode(entry.getString("Name"), StandardCharsets.UTF_8).replace("+", "%20");
        String text = "VLESS".equals(entry.getString("Protocol"))
                ? "vless://" + account.uuid + "@" + endpoint + "?sni=" + SNI + "&type=tcp#" + name
                : "trojan://" + account.key + "@" + endpoint + "?sni=" + SNI + "#" + name;
        return ok().put("profileText", text);
    }

    private JSONObject plans() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object[] plan : PLANS) {
            array.put(new JSONObject().put("id", plan[0]).put("label", plan[1]).put("days", plan[2])
                    .put("priceRub", plan[3]).put("role", "user").put("deviceLimit", plan[4]));
        }
        return ok().put("plans", array);
    }

    private JSONObject createPayment(JSONObject in) throws JSONException {
        Object[] plan = plan(in.optString("planId").trim());
        String email = in.optString("email").trim();
        if (plan == null) return fail("Unknown plan.");
        if (!in.optBoolean("offerAccepted", false)) return fail("The offer must be accepted.");
        if (!email.contains("@")) return fail("A valid e-mail is required.");
        Order order = new Order("ord-" + hex(8), (String) plan[0], email);
        orders.put(order.id, order);
        lastOrderId = order.id;
        JSONObject widget = new JSONObject().put("publicId", "pk_standin").put("description", "ShapeShift VPN: " + plan[1])
                .put("amount", plan[3]).put("currency", "RUB").put("invoiceId", order.id)
                .put("accountId", email).put("email", email);
        return ok().put("orderId", order.id).put("provider", "cloudpayments").put("paymentUrl", "")
                .put("statusUrl", "/api/payment/status?orderId=" + order.id).put("widgetPayload", widget);
    }

    private JSONObject paymentStatus(String orderId) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null) return fail("Unknown order: " + orderId);
        JSONObject reply = ok().put("paid", order.paid).put("status", order.paid ? "paid" : "pending");
        if (!order.paid) return reply;
        return reply.put("login", order.account.login).put("key", order.account.key).put("expires", order.account.expires)
                .put("role", "user").put("deviceLimit", plan(order.planId)[4]).put("extended", order.extended);
    }

    private void sendCode(Account account) {
        account.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        System.out.println("WebApiStandIn: e-mail code for " + account.login + " <" + account.email + ">: " + account.code);
    }

    private Account find(String loginOrEmail) {
        String key = loginOrEmail == null ? "" : loginOrEmail.trim();
        return accounts.stream().filter(a -> a.login.equalsIgnoreCase(key) || a.email.equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    private Account existing(String loginOrEmail) {
        Account account = find(loginOrEmail);
        if (account == null) throw new IllegalArgumentException("no account " + loginOrEmail);
        return account;
    }

    private Account accountFor(JSONObject in) {
        Account account = find(in.optString("username"));
        return account != null ? account : find(in.optString("email"));
    }

    private Account signedIn(JSONObject in) {
        Account account = find(in.optString("username"));
        return account != null && account.password.equals(in.optString("password")) ? account : null;
    }

    private JSONObject catalogEntry(String id) {
        return catalog.stream().filter(entry -> entry.optString("Id").equals(id)).findFirst().orElse(null);
    }

    private static Object[] plan(String id) {
        return Arrays.stream(PLANS).filter(plan -> plan[0].equals(id)).findFirst().orElse(null);
    }

    private static JSONObject entry(String id, String name, String country, String code, String city, String endpoint, String protocol) {
        return new JSONObject(Map.of("Id", id, "Name", name, "Country", country, "CountryCode", code,
                "City", city, "Endpoint", endpoint, "Protocol", protocol));
    }

    /** A port on LIVE_NODE_HOST that accepts and closes connections, so a TCP ping succeeds. */
    private int openNodeSocket() throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(LIVE_NODE_HOST));
        nodeSockets.add(socket);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (IOException closedByStop) {
                    // the loop ends once stop() has closed the socket
                }
            }
        }, "WebApiStandIn-node-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return socket.getLocalPort();
    }

    private static String queryParam(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String plusDays(Instant base, int days) {
        return base.plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String message) {
        return new JSONObject(Map.of("success", false, "message", message));
    }

    private static String hex(int bytes) {
        return String.format("%0" + (2 * bytes) + "x", new BigInteger(8 * bytes, RANDOM));
    }
}
