package com.dalbetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPlaneClientTest {

    private HttpServer server;
    private String host;
    /**
     * Volatile because the handler runs on the server's thread while the test thread sets and
     * reads these fields.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    private volatile String lastRequest = "";

    private final ControlPlaneClient client = new ControlPlaneClient();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below to form the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                body.transferTo(in);
            }
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + in.toString(StandardCharsets.UTF_8);
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body; passing 0 would switch it to chunked encoding.
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        host = "http://127.0.0.2:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(int code, String body) {
        status = code;
        reply = body;
    }

    @Test
    public void badRepliesBecomeTypedErrors() throws Exception {
        answer(503, "maintenance");
        try {
            client.getPaymentPlans(host, 1);
            fail();
        } catch (ControlPlaneClient.HttpError e) {
            assertEquals(503, e.code);
            assertEquals("HTTP 503: maintenance", e.getMessage());
        }

        // 312 characters of HTML exceed the preview: 6 for "<html>" plus 214 x's make 220,
        // followed by "...".
        answer(200, "<html>" + "x".repeat(300) + "</html>");
        try {
            client.getPaymentPlans(host, 1);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("non-JSON"));
            assertTrue("preview is cut at 220 chars", e.getMessage().endsWith(("<html>" + "x".repeat(214)) + "..."));
        }

        // An empty body gets its own error instead of the non-JSON one.
        answer(200, "");
        try {
            client.getPaymentPlans(host, 1);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("empty"));
        }
    }

    @Test
    public void failedLoginIsVerificationRequestOrServerMessage() throws Exception {
        answer(200, "{\"success\":false,\"code\":\"email_not_verified\",\"message\":\"Check mail\","
                + "\"login\":\" alice \",\"email\":\"a@example.org\",\"mailSent\":true}");
        try {
            client.login(host, 1, "typed", "secret");
            fail();
        } catch (ControlPlaneClient.EmailVerificationRequiredException e) {
            assertEquals("Check mail", e.getMessage());
            assertEquals("alice", e.login);
            assertEquals("a@example.org", e.email);
            assertTrue(e.mailSent);
        }
        assertTrue(lastRequest, lastRequest.startsWith("POST /api/web/login "));
        // lastRequest is "METHOD URI body", so the JSON body starts at the first '{'.
        JSONObject sent = new JSONObject(lastRequest.substring(lastRequest.indexOf('{')));
        assertEquals("typed", sent.getString("username"));
        assertEquals("secret", sent.getString("password"));

        // needVerification alone also counts; without mailSent or email they default to false and
        // "".
        answer(200, "{\"success\":false,\"needVerification\":true}");
        try {
            client.login(host, 1, "typed", "secret");
            fail();
        } catch (ControlPlaneClient.EmailVerificationRequiredException e) {
            assertFalse(e.mailSent);
            assertEquals("", e.email);
        }
    }

    @Test
    public void successfulLoginBuildsSession() throws Exception {
        // "Ok" marks success when "success" is absent; the server's login replaces the typed one.
        answer(200, "{\"Ok\":true,\"login\":\"server-login\",\"role\":\"user\"}");
        assertEquals("server-login", client.login(host, 1, "typed", "secret").login);
    }

    @Test
    public void paymentPlansSkipNonObjectEntries() throws Exception {
        // Numbers, strings and null in the array are skipped; role and deviceLimit take their
        // defaults "user" and 3.
        answer(200, "{\"success\":true,\"plans\":[1,\"x\",null,{\"id\":\"m1\",\"label\":\"Month\",\"days\":30,\"priceRub\":299}]}");
        List<ControlPlaneClient.PaymentPlan> plans = client.getPaymentPlans(host, 1);
        assertTrue(lastRequest, lastRequest.startsWith("GET /api/payment/plans"));
        assertEquals(1, plans.size());
        ControlPlaneClient.PaymentPlan plan = plans.get(0);
        assertEquals("m1", plan.id);
        assertEquals(30, plan.days);
        assertEquals(299, plan.priceRub);
        assertEquals("user", plan.role);
        assertEquals(3, plan.deviceLimit);

        // A reply without "plans" yields an empty list, not an error.
        answer(200, "{\"success\":true}");
        assertTrue(client.getPaymentPlans(host, 1).isEmpty());
    }

    @Test
    public void profileReplyWithoutProfileIsAnError() throws Exception {
        // A null profileText and a blank config both count as no profile.
        answer(200, "{\"success\":true,\"profileText\":null,\"config\":\"  \"}");
        try {
            client.loadProfilePayload(host, 1, "s1", "typed", "secret");
            fail();
        } catch (IllegalStateException expected) {
            // an empty profile never reaches the caller
        }

        // The server's "error" text becomes the exception message unchanged.
        answer(200, "{\"success\":false,\"error\":\"No subscription\"}");
        try {
            client.loadProfilePayload(host, 1, "s1", "typed", "secret");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("No subscription", e.getMessage());
        }

        // The "uri" key is also accepted, and its value is trimmed.
        answer(200, "{\"success\":true,\"uri\":\" trojan://pw@h.example.org:443 \"}");
        assertEquals("trojan://pw@h.example.org:443",
                client.loadProfilePayload(host, 1, "s1", "typed", "secret").profileText);
        assertTrue(lastRequest, lastRequest.startsWith("POST /api/mobile/profile "));
    }
}
