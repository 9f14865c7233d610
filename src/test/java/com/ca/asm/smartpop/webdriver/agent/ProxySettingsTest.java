/*
 * Checks each monitor setting that the check's BrowserUp proxy applies by running a script through
 * Checks.run and inspecting what loopback TestSite instances recorded. site creates a TestSite
 * with plain, basic and digest pages and registers it, so stopSites can close every site after
 * each test. stopSites also clears the http.proxy* system properties that one test sets, so later
 * tests in the same JVM do not inherit them. Other tests drive BrowserUpFactoryImpl directly for
 * port and bind choices, or use a raw socket server that never closes its connections.
 */
package com.ca.asm.smartpop.webdriver.agent;

import static com.ca.asm.smartpop.webdriver.agent.Checks.monitor;
import static com.ca.asm.smartpop.webdriver.agent.Checks.run;
import static com.ca.asm.smartpop.webdriver.agent.Checks.script;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.bup.BrowserUpProxyServer;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.smartpop.utils.PortRange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Each monitor setting that acts through the check's BrowserUp proxy, seen from a loopback server.
 */
public class ProxySettingsTest {

    /**
     * Login fields shared by the digest tests. The credentials match TestSite.USER and PASSWORD,
     * and "authentication":"digest" selects the digest login.
     */
    private static final String DIGEST_LOGIN =
            "\"account\":\"user\",\"passwd\":\"secret\",\"host\":\"127.0.0.1\",\"authentication\":\"digest\",";

    /**
     * Filled by site() within a single test and emptied only by closing each site in stopSites.
     */
    private final List<TestSite> sites = new ArrayList<>();

    private TestSite site(boolean https) throws Exception {
        TestSite site = new TestSite(https);
        sites.add(site);
        site.page("/page", "<html><head><title>Page</title></head><body>page</body></html>");
        site.page("/basic/page", "<html><head><title>Basic</title></head></html>");
        site.page("/digest/page", "<html><head><title>Digest</title></head></html>");
        site.page("/digest-sess/page", "<html><head><title>Sess</title></head></html>");
        return site;
    }

    @After
    public void stopSites() {
        sites.forEach(TestSite::close);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.proxyUser");
        System.clearProperty("http.proxyPassword");
    }

    private static void assertOk(Result result) {
        assertEquals(result.getMessage(), 0, result.getStatus());
    }

    @Test
    public void denyAndAllowRefuseRequestsWith6001() throws Exception {
        TestSite site = site(false);
        // The synchronous XMLHttpRequest writes the status it received into the page. A request
        // matching the deny pattern must come back as 6001 without ever reaching the site.
        site.page("/filter", "<html><body><p id='s'></p><script>var x = new XMLHttpRequest(); x.open('GET', '/refused', false);"
                + " x.send(); document.getElementById('s').textContent = x.status;</script></body></html>");
        assertOk(run(monitor(script("open|" + site.url("/filter"), "assertText|s|6001"), "", "\"deny\":\"/.*/refused$/\"")));

        site.page("/mixed", "<html><head><title>Mixed</title><script src='http://other.test:" + site.port()
                + "/other.js'></script></head></html>");
        // remapHosts sends both made-up names to loopback. allow lists only allowed.test, so the
        // page loads but its script from other.test is refused.
        assertOk(run(monitor(script("open|http://allowed.test:" + site.port() + "/mixed", "assertTitle|Mixed"), "",
                "\"remapHosts\":\"allowed.test:127.0.0.1,other.test:127.0.0.1\",\"allow\":\"allowed.test\"")));
        assertTrue(site.hits("/refused").isEmpty());
        assertTrue(site.hits("/other.js").isEmpty());
        assertEquals(1, site.hits("/mixed").size());
    }

    @Test
    public void remapHostsReachesTheMappedHost() throws Exception {
        TestSite site = site(false);
        assertOk(run(monitor(script("open|http://made.up.test:" + site.port() + "/page", "assertTitle|Page"), "",
                "\"remapHosts\":\"made.up.test:127.0.0.1\"")));
        assertEquals("made.up.test:" + site.port(), site.hits("/page").get(0).headers.getFirst("Host"));
    }

    @Test
    public void userAgentIsReplaced() throws Exception {
        TestSite site = site(false);
        assertOk(run(monitor(script("open|" + site.url("/page")), "\"ua\":\"WebCheck/1.0\",", "")));
        // The lookup uses "User-agent" because the HTTP server's Headers normalises keys to an
        // initial capital followed by lower case.
        assertEquals(List.of("WebCheck/1.0"), site.hits("/page").get(0).headers.get("User-agent"));
    }

    @Test
    public void tagHeaderHasItsPlaceholdersFilledIn() throws Exception {
        TestSite site = site(false);
        // A factory with its own agent name, version, loopback bind address and a port range from
        // 9300 to 9309.
        BrowserUpFactoryImpl proxies = new BrowserUpFactoryImpl("agent-x", "2.0", InetAddress.getLoopbackAddress(),
                PortRange.create("9300-9309"), true);
        // The tag header's placeholders are expected to read the agent name and version, this
        // host's name as the checkpoint, uid 3, monitor id 7, tagid c9 and the test thread's own
        // id.
        assertOk(run(monitor(script("open|" + site.url("/page")), "\"uid\":3,\"tagid\":\"c9\",\"tag\":\"X-Check:"
                + "{agent_name}/{agent_version}/{checkpoint_name}/{user_id}/{monitor_id}/{check_id}/{thread_id}\",", ""), proxies));
        assertEquals(String.format("agent-x/2.0/%s/3/7/c9/%d", InetAddress.getLocalHost().getHostName(),
                Thread.currentThread().getId()), site.hits("/page").get(0).headers.getFirst("X-check"));
    }

    @Test
    public void basicLogin() throws Exception {
        TestSite site = site(false);
        assertOk(run(monitor(script("open|" + site.url("/basic/page"), "assertTitle|Basic"),
                "\"account\":\"user\",\"passwd\":\"secret\",\"host\":\"127.0.0.1\",\"authentication\":\"basic\",", "")));
    }

    @Test
    public void digestLoginAnswersMd5AndMd5SessChallenges() throws Exception {
        TestSite site = site(false);
        // Two pages are opened in one check: the first answers an MD5 challenge, the second an
        // MD5-sess challenge.
        assertOk(run(monitor(script("open|" + site.url("/digest/page"), "assertTitle|Digest",
                        "open|" + site.url("/digest-sess/page"), "assertTitle|Sess"), "\"timeout\":10,"
                + DIGEST_LOGIN, ""),
                new BrowserUpFactoryImpl(true), 1000));
    }

    /**
     * The test timeout stops a hang if the login never completes on the held-open connection.
     */
    @Test(timeout = 30000)
    public void digestLoginWithAServerThatKeepsItsConnectionsOpen() throws Exception {
        // Port 0 picks a free port. The server listens only on loopback, with a backlog of 50.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // accept throws once the try block closes the server socket, which ends this loop.
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        // Each connection gets its own thread, so a kept-open connection does not
                        // hold up the next accept.
                        new Thread(() -> answerWithoutClosing(s)).start();
                    }
                } catch (IOException closed) {
                }
            });
            // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
            accept.setDaemon(true);
            accept.start();
            assertOk(run(monitor(script("open|http://127.0.0.1:" + server.getLocalPort() + "/digest/page",
                    "assertTitle|Digest"), "\"timeout\":10," + DIGEST_LOGIN, "")));
        }
    }

    /**
     * Answers each request on the connection, 401 until it carries a digest login, and leaves the
     * connection open even after "Connection: close".
     */
    private static void answerWithoutClosing(Socket s) {
        // The socket closes only when the client closes its side and readLine returns null, never
        // after a response.
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            // The outer loop handles one request per turn on the same connection. The inner loop
            // reads header lines up to the blank line and notes whether any of them is a digest
            // Authorization.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                boolean login = false;
                for (; line != null && !line.isEmpty(); line = in.readLine()) {
                    login |= line.toLowerCase().startsWith("authorization: digest ");
                }
                String body = "<html><head><title>Digest</title></head></html>";
                // The fixed Content-Length lets the client find the end of each response without
                // the connection closing. The body is ASCII, so its character count equals its
                // byte count.
                out.write(((login ? "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n"
                        : "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"site\", nonce=\"n1\", qop=\"auth\"\r\n")
                        + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    @Test
    public void proxiesListenOnTheirHostAndTakeAnotherPortWhenTheRangesPortIsBusy() throws Exception {
        // A monitor with an empty script is enough to obtain a proxy from a factory.
        Monitor monitor = monitor(script(), "", "");
        BrowserUpFactoryImpl cli = new BrowserUpFactoryImpl(true);
        BrowserUpProxy proxy = cli.get(monitor);
        cli.close(proxy);
        // The single-argument factory binds its proxy to a loopback address.
        assertTrue(((BrowserUpProxyServer) proxy).getClientBindAddress().isLoopbackAddress());

        // two checks at once with a one-port range: the second proxy falls back to a free port
        BrowserUpFactoryImpl server = new BrowserUpFactoryImpl("agent", "1.0", InetAddress.getLoopbackAddress(),
                PortRange.create("9310-9310"), true);
        // first takes the range's only port, 9310, and stays open while second is requested, so
        // second must use some other free port.
        BrowserUpProxy first = server.get(monitor);
        BrowserUpProxy second = server.get(monitor);
        server.close(second);
        server.close(first);
        assertEquals(9310, first.getPort());
        assertNotEquals(9310, second.getPort());
    }

    @Test
    public void upstreamProxyOfTheMonitorOrOfTheAgent() throws Exception {
        TestSite site = site(false);
        TestSite upstream = site(false);
        String steps = script("open|" + site.url("/page"), "assertTitle|Page");
        // The monitor names its own upstream proxy and login. The upstream TestSite accepts only
        // user and secret as basic proxy login.
        assertOk(run(monitor(steps, "\"proxyAddress\":\"127.0.0.1\",\"proxyPort\":" + upstream.port()
                + ",\"proxyUsername\":\"user\",\"proxyPassword\":\"secret\",", "")));
        assertEquals(1, upstream.hits(site.url("/page")).size());

        // This time the upstream is given as the agent's proxy through system properties, and
        // "proxy":"1" in the monitor routes the check through it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(upstream.port()));
        System.setProperty("http.proxyUser", "user");
        System.setProperty("http.proxyPassword", "secret");
        assertOk(run(monitor(steps, "", "\"proxy\":\"1\"")));
        // The counts are cumulative across both runs: each run sends /page once through the
        // upstream, giving 2 at both the upstream and the site.
        assertEquals(2, upstream.hits(site.url("/page")).size());
        assertEquals(2, site.hits("/page").size());

        // the digest login's own authenticated request goes through the agent's proxy as well
        assertOk(run(monitor(script("open|" + site.url("/digest/page"), "assertTitle|Digest"),
                DIGEST_LOGIN, "\"proxy\":\"1\"")));
        // The site sees the request that draws the 401 and the authenticated retry, and the
        // upstream carried both.
        assertEquals(2, site.hits("/digest/page").size());
        assertEquals(2, upstream.hits(site.url("/digest/page")).size());
    }

    @Test
    public void httpsPageThroughTheMitm() throws Exception {
        // An HTTPS site whose certificate is generated in TestSite, reached through the proxy's
        // man-in-the-middle handling.
        TestSite site = site(true);
        // the digest login reaches a site addressed by IP address through the CONNECT tunnel
        assertOk(run(monitor(script("open|" + site.url("/page"), "assertTitle|Page",
                        "open|" + site.url("/digest/page"), "assertTitle|Digest"), "\"timeout\":10,"
                + DIGEST_LOGIN, ""),
                new BrowserUpFactoryImpl(true), 1000));
        assertEquals(2, site.hits("/digest/page").size());
        // hits("/page") matches by suffix, so the two /digest/page hits count as well: 2 + 1 = 3.
        assertEquals(3, site.hits("/page").size()); // and /page once
    }
}
