/*
 * Routes every request through handle, which records a Hit first and then answers in a fixed
 * order: proxy for an absolute URI, then a basic or digest challenge when the login is missing or
 * wrong, then a registered page, else 404. Request handling runs on the server's threads while
 * tests add pages and read hits, so both collections are concurrent. HTTPS uses a freshly
 * generated certificate served from an in-memory key store. close stops the server without
 * waiting.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.mitm.CertificateAndKey;
import com.browserup.bup.mitm.RootCertificateGenerator;
import com.browserup.bup.mitm.util.KeyStoreUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A web server on loopback for the tests. It serves the pages given to it and records each request
 * that reaches it. Pages under /basic/ need basic login, under /digest/ and /digest-sess/ digest
 * login (MD5 and MD5-sess, qop auth), both as LOGIN. A request for an absolute URI makes it a
 * forward proxy that needs LOGIN as its own basic login and passes on the site's login headers.
 */
final class TestSite implements AutoCloseable {

    static final String USER = "user";
    static final String PASSWORD = "secret";

    /**
     * One recorded request: its method, its URI as sent (absolute when proxied) and its request
     * headers.
     */
    static final class Hit {
        final String method;
        final String uri;
        final Headers headers;

        Hit(HttpExchange ex) {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            headers = ex.getRequestHeaders();
        }
    }

    /**
     * Left package-visible so tests can count every request. Handler threads append to it while
     * tests read, which is why it is a copy-on-write list.
     */
    final List<Hit> hits = new CopyOnWriteArrayList<>();
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Port 0 lets the system pick a free port, and url and port read it back. For HTTPS, a
     * generated root certificate and key are placed in a PKCS12 key store under alias site with
     * password pw and serve as the server's own certificate.
     */
    TestSite(boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            CertificateAndKey ck = RootCertificateGenerator.builder().build().load();
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(KeyStoreUtil.getKeyManagers(KeyStoreUtil.createRootCertificateKeyStore(
                    "PKCS12", ck.getCertificate(), "site", ck.getPrivateKey(), "pw", null), "pw", null, null), null, null);
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        // A single context at / receives every path, so all routing happens in handle.
        server.createContext("/", this::handle);
        server.start();
    }

    TestSite() throws Exception {
        this(false);
    }

    TestSite page(String path, String html) {
        pages.put(path, html);
        return this;
    }

    int port() {
        return server.getAddress().getPort();
    }

    String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + path;
    }

    /**
     * Matches by suffix, so hits("/page") also counts /basic/page, /digest/page and an absolute
     * URI ending in /page.
     */
    List<Hit> hits(String path) {
        return hits.stream().filter(h -> h.uri.endsWith(path)).collect(Collectors.toList());
    }

    private void handle(HttpExchange ex) throws IOException {
        hits.add(new Hit(ex));
        String path = ex.getRequestURI().getPath();
        // The proxy check comes first, so a proxied request is never held to this site's own
        // logins or pages; the target server applies them instead.
        if (ex.getRequestURI().isAbsolute()) {
            proxy(ex);
        } else if (path.startsWith("/basic/") && !basic(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
            send(ex, 401, "login");
        } else if (path.startsWith("/digest") && !digest(ex, path.startsWith("/digest-sess/") ? "MD5-sess" : "MD5")) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"site\", nonce=\"n" + System.nanoTime()
                    + "\", qop=\"auth\", opaque=\"op\", algorithm=" + (path.startsWith("/digest-sess/") ? "MD5-sess" : "MD5"));
            send(ex, 401, "<html><body>login</body></html>");
        } else if (pages.containsKey(path)) {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            send(ex, 200, pages.get(path));
        } else {
            send(ex, 404, "not found");
        }
    }

    /**
     * Exact match against "Basic " plus Base64 of user:secret; a null header never matches.
     */
    private static boolean basic(String authorization) {
        return ("Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
                .equals(authorization);
    }

    /**
     * Checks the digest response the way RFC 2617 computes it.
     */
    private static boolean digest(HttpExchange ex, String algorithm) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> p = new HashMap<>();
        // Collects each key=value pair of the header. Group 3 is the content of a quoted value and
        // group 4 a bare token, as in nc=00000001.
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|([^,\\s]*))").matcher(authorization);
        while (m.find()) {
            p.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
        }
        String ha1 = DigestUtils.md5Hex(USER + ":site:" + PASSWORD);
        if (algorithm.equals("MD5-sess")) {
            // For MD5-sess, HA1 is hashed once more together with the nonce and the client nonce.
            ha1 = DigestUtils.md5Hex(ha1 + ":" + p.get("nonce") + ":" + p.get("cnonce"));
        }
        String ha2 = DigestUtils.md5Hex(ex.getRequestMethod() + ":" + p.get("uri"));
        String expected = DigestUtils.md5Hex(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":"
                + p.get("cnonce") + ":auth:" + ha2);
        // The username and the algorithm parameter must also match, so a correct hash sent without
        // algorithm= is still refused.
        return USER.equals(p.get("username")) && algorithm.equals(p.get("algorithm")) && expected.equals(p.get("response"));
    }

    private void proxy(HttpExchange ex) throws IOException {
        // Proxy requests need the same basic credentials, this time in Proxy-Authorization;
        // otherwise the answer is 407.
        if (!basic(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            send(ex, 407, "proxy login");
            return;
        }
        // NO_PROXY connects directly, so forwarding ignores any http.proxy* system properties a
        // test has set. The request goes out as a GET, carrying only the Authorization header
        // copied below.
        HttpURLConnection c = (HttpURLConnection) new URL(ex.getRequestURI().toString()).openConnection(Proxy.NO_PROXY);
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        int code = c.getResponseCode();
        // 4xx and 5xx bodies come from the error stream, so a 401 still passes through. Of the
        // response headers, only Content-Type and WWW-Authenticate are copied back, which lets the
        // client answer a challenge through the proxy.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            for (String name : List.of("Content-Type", "WWW-Authenticate")) {
                if (c.getHeaderField(name) != null) {
                    ex.getResponseHeaders().add(name, c.getHeaderField(name));
                }
            }
            send(ex, code, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For this server, a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
