package com.dalbetor.mobile;

import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class SiteApiTransport {
    private SiteApiTransport() {
    }

    static final String ROUTING_HOST = "northgate.example";
    private static final String HUB_IP = "203.0.113.172";
    private static final String CHILD_IP = "203.0.113.63";

    public static List<String> directRuleCidrs() {
        return Collections.unmodifiableList(Arrays.asList(HUB_IP + "/32", CHILD_IP + "/32"));
    }

    public static List<String> directRuleDomains() {
        return Collections.unmodifiableList(Arrays.asList(ROUTING_HOST, "www." + ROUTING_HOST));
    }

    public static List<String> paymentDirectRuleDomains() {
        return Collections.unmodifiableList(Arrays.asList(
                "widget.cloudpayments.ru",
                "api.cloudpayments.ru",
                "cloudpayments.ru"
        ));
    }

    public static List<String> paymentDirectRuleDomainSuffixes() {
        return Collections.unmodifiableList(Arrays.asList(
                "cloudpayments.ru"
        ));
    }

    /**
     * Tries three routes in order and returns the first success: normal DNS, then the same URL
     * with the TCP connection sent to the hub address, then a URL that names the hub address
     * directly. Only the last failure propagates; the earlier ones are only logged. A reply from
     * the service ends the attempts, so a request it got is not sent again.
     */
    public static String request(String method, String path, String jsonBody) throws HttpStatusException, IOException, NoSuchAlgorithmException {
        try {
            // A null override leaves name resolution to the system resolver for this first
            // attempt.
            return execute(method, "https://" + ROUTING_HOST + path, ROUTING_HOST, ROUTING_HOST, null, jsonBody);
        } catch (Exception dnsError) {
            if (serverAnswered(dnsError)) throw dnsError;
            DebugLog.add("site api dns host failed: " + dnsError.getMessage());
            try {
                // The URL still names the routing host, so the Host header and certificate check
                // stay unchanged; only the socket target moves to the hub address.
                return execute(
                        method,
                        "https://" + ROUTING_HOST + path,
                        ROUTING_HOST,
                        ROUTING_HOST,
                        HUB_IP,
                        jsonBody
                );
            } catch (Exception tcpDnsError) {
                if (serverAnswered(tcpDnsError)) throw tcpDnsError;
                DebugLog.add("site api hub tcp+dns host failed: " + tcpDnsError.getMessage());
                try {
                    // The URL names the hub address, so the system never resolves the routing
                    // host. The explicit Host header, the SNI in configure and
                    // peerMatchesRoutingHost still present and check the routing host.
                    return execute(
                            method,
                            "https://" + HUB_IP + path,
                            ROUTING_HOST,
                            ROUTING_HOST,
                            HUB_IP,
                            jsonBody
                    );
                } catch (Exception ipUrlError) {
                    DebugLog.add("site api hub ip url failed: " + ipUrlError.getMessage());
                    throw ipUrlError;
                }
            }
        }
    }

    /** An error status or an empty body came from the service; a gateway's 502 to 504 did not. */
    private static boolean serverAnswered(Exception error) {
        if (error instanceof HttpStatusException) {
            int code = ((HttpStatusException) error).code;
            return code < 502 || code > 504;
        }
        return error instanceof IllegalStateException;
    }

    /**
     * Sends one request and returns the body for 2xx responses. Throws HttpStatusException with
     * the error body for any other status, and IllegalStateException when a 2xx body is empty or
     * whitespace.
     */
    private static String execute(String method, String url, String hostHeader, String sni, String connectIpOverride, String jsonBody) throws HttpStatusException, IOException, NoSuchAlgorithmException {
        // Tags this thread's sockets so their traffic shows up under one tag in Android traffic
        // statistics.
        TrafficStats.setThreadStatsTag(0x53484150);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        // The factory must be set before the connection opens; it decides where TCP goes and which
        // SNI the handshake sends.
        connection.setSSLSocketFactory(createSiteSocketFactory(sni, connectIpOverride));
        connection.setHostnameVerifier(peerMatchesRoutingHost());
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/json");
        // Needed on the IP-URL route, where the URL host alone would carry the address instead of
        // the routing host.
        connection.setRequestProperty("Host", hostHeader);
        connection.setRequestProperty("X-ShapeShift-Client", "android");
        if ("POST".equalsIgnoreCase(method)) {
            // A POST with no body still sends "{}", so the server always receives valid JSON.
            byte[] body = (jsonBody == null ? "{}" : jsonBody).getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
        }
        int code = connection.getResponseCode();
        // Non-2xx responses are read from the error stream, which can be null; readAll turns null
        // into "".
        String response = readAll(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new HttpStatusException(code, response);
        }
        if (response == null || response.trim().isEmpty()) {
            throw new IllegalStateException("Пустой ответ сервера.");
        }
        return response;
    }

    /**
     * Same three-route fallback as request, applied to a file download. Only the path and query of
     * the given URL are used; its host is always replaced by the routing host or hub address.
     */
    public static void downloadToFile(String downloadUrlOrPath, File destination) throws HttpStatusException, IOException, NoSuchAlgorithmException {
        String path = normalizeDownloadPath(downloadUrlOrPath);
        try {
            downloadExecute("GET", "https://" + ROUTING_HOST + path, ROUTING_HOST, ROUTING_HOST, null, destination);
        } catch (Exception dnsError) {
            DebugLog.add("apk download dns host failed: " + dnsError.getMessage());
            try {
                downloadExecute("GET", "https://" + ROUTING_HOST + path, ROUTING_HOST, ROUTING_HOST, HUB_IP, destination);
            } catch (Exception tcpDnsError) {
                DebugLog.add("apk download hub tcp+dns host failed: " + tcpDnsError.getMessage());
                try {
                    downloadExecute("GET", "https://" + HUB_IP + path, ROUTING_HOST, ROUTING_HOST, HUB_IP, destination);
                } catch (Exception ipUrlError) {
                    DebugLog.add("apk download hub ip url failed: " + ipUrlError.getMessage());
                    throw ipUrlError;
                }
            }
        }
    }

    private static void downloadExecute(
            String method,
            String url,
            String hostHeader,
            String sni,
            String connectIpOverride,
            File destination
    ) throws HttpStatusException, IOException, NoSuchAlgorithmException {
        TrafficStats.setThreadStatsTag(0x53484150);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(createSiteSocketFactory(sni, connectIpOverride));
        connection.setHostnameVerifier(peerMatchesRoutingHost());
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        // Ten-minute read timeout, so a large file on a slow link is not cut off; the connect
        // timeout stays short.
        connection.setReadTimeout(600000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Host", hostHeader);
        connection.setRequestProperty("X-ShapeShift-Client", "android");
        int code;
        try {
            code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String response = readAll(connection.getErrorStream());
                throw new HttpStatusException(code, response);
            }
            File parent = destination.getParentFile();
            // Only fails when the folder is missing and cannot be created; an existing folder
            // passes.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Не удалось создать папку обновления.");
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, false)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
        // Any file under 1024 bytes counts as a failed download. A partial file from a failed
        // attempt is left in place, and the next route overwrites it.
        if (!destination.exists() || destination.length() < 1024) {
            throw new IllegalStateException("Скачанный файл обновления повреждён или пуст.");
        }
    }

    /**
     * Builds a factory that connects TCP itself, optionally to an override address, then wraps the
     * socket in TLS from the default context. The SNI is always forced to the routing host.
     */
    private static SSLSocketFactory createSiteSocketFactory(String sni, String connectIpOverride) throws NoSuchAlgorithmException {
        final SSLSocketFactory delegate = SSLContext.getDefault().getSocketFactory();
        // An empty string means no override; trimming lets a blank value behave like null.
        final String tcpOverride = connectIpOverride == null ? "" : connectIpOverride.trim();
        return new SSLSocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket socket = connectTcp(host, port);
                // autoClose true: closing the TLS socket also closes the plain TCP socket under
                // it.
                Socket wrapped = delegate.createSocket(socket, host, port, true);
                return configure(wrapped);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                    throws IOException {
                Socket socket = connectTcp(host, port);
                Socket wrapped = delegate.createSocket(socket, host, port, true);
                return configure(wrapped);
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                // Address-based calls go through the host-string path, so they get the same
                // override check and SNI.
                return createSocket(host.getHostAddress(), port);
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                    throws IOException {
                return createSocket(address.getHostAddress(), port);
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                    throws IOException {
                return configure(delegate.createSocket(socket, host, port, autoClose));
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return delegate.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return delegate.getSupportedCipherSuites();
            }

            // Routes connections for the site host to the override address when one is given.
            private Socket connectTcp(String host, int port) throws IOException {
                String target = host;
                // Only the routing host and its www form are redirected; other hosts, including
                // redirect targets, connect as named. On the IP-URL route the host is already the
                // hub address, so it is used directly.
                if (tcpOverride != null && !tcpOverride.isEmpty()
                        && (ROUTING_HOST.equalsIgnoreCase(host) || ("www." + ROUTING_HOST).equalsIgnoreCase(host))) {
                    target = tcpOverride;
                }
                Socket socket = new Socket();
                // 12-second connect timeout on the raw socket, separate from the connection's own
                // connect timeout.
                socket.connect(new InetSocketAddress(target, port), 12000);
                return socket;
            }

            private Socket configure(Socket wrapped) {
                if (wrapped instanceof SSLSocket) {
                    SSLSocket sslSocket = (SSLSocket) wrapped;
                    SSLParameters params = sslSocket.getSSLParameters();
                    // Replaces whatever SNI the delegate chose. Without this, an IP URL would send
                    // no usable server name and the server could present the wrong certificate.
                    params.setServerNames(Collections.singletonList(new SNIHostName(ROUTING_HOST)));
                    sslSocket.setSSLParameters(params);
                }
                return wrapped;
            }
        };
    }

    // The certificate is checked against the routing host even when the URL uses an IP address.
    private static HostnameVerifier peerMatchesRoutingHost() {
        // The hostname argument is ignored, so the certificate is always checked against the
        // routing host, even when the URL holds an IP. Any exception from the verifier counts as a
        // mismatch.
        return new SiteHostnameVerifier();
    }

    static boolean isRoutingPeer(String hostname, SSLSession session) {
        try {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(ROUTING_HOST, session);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String normalizeDownloadPath(String downloadUrlOrPath) throws MalformedURLException {
        String value = downloadUrlOrPath == null ? "" : downloadUrlOrPath.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Пустая ссылка на обновление.");
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            URL url = new URL(value);
            String path = url.getPath();
            if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                path += "?" + url.getQuery();
            }
            return path;
        }
        return value.startsWith("/") ? value : "/" + value;
    }

    /**
     * Joins lines with no separator, so line breaks in the body are lost. This is fine for JSON
     * but not for text where line breaks matter.
     */
    private static String readAll(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Keeps the numeric status so callers can branch on it; the message holds the status and the
     * raw body.
     */
    public static final class HttpStatusException extends Exception {
        final int code;

        public HttpStatusException(int code, String body) {
            super("HTTP " + code + ": " + (body == null ? "" : body));
            this.code = code;
        }
    }
}
