/*
 * Runs the agent as a separate JVM in a fresh temporary folder against a loopback TestSite, then
 * judges each run only by the result.json it leaves in that folder. start writes script.xml and
 * custom.properties into the folder and launches the child there, reusing the current runtime and
 * classpath. result closes the child's input, drains its output, waits for it to exit and parses
 * the file. The step-mode test reads the child's output itself and answers each prompt before
 * calling result. The site is shared by the whole class, so tests compare hit counts against
 * counts taken before their own run.
 */
package com.ca.asm.smartpop.webdriver.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CLI as a user runs it: AgentMain -b htmlunit [-s] script.xml custom.properties, in its own
 * process and folder, writing result.json there.
 */
public class CliTest {

    /**
     * Shared by every test in the class; its hit list keeps growing across tests, which is why
     * tests subtract a count taken before they start.
     */
    private static TestSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new TestSite();
        // a request made 300 ms after the page loads, which the quiet period waits for
        site.page("/one", "<html><head><title>One</title></head><body><a href='/two'>next</a><p id='x'></p><script>"
                + "setTimeout(function() { var r = new XMLHttpRequest(); r.open('GET', '/two', false); r.send();"
                + " document.getElementById('x').textContent = 'loaded'; }, 300)</script></body></html>");
        site.page("/two", "<html><head><title>Two</title></head><body><p id='p'>second</p></body></html>");
    }

    @AfterClass
    public static void stopSite() {
        site.close();
    }

    /**
     * Default overload whose properties file holds only quiescenceTime=500, the quiet period that
     * the delayed request on /one relies on.
     */
    private static Process start(Path dir, String script, boolean step) throws Exception {
        return start(dir, script, step, "quiescenceTime=500\n");
    }

    /**
     * Both files are written into dir and passed by relative name, so they resolve only because
     * the child's working folder is dir. jvmOptions go before -cp, so -D options become system
     * properties of the child rather than agent arguments.
     */
    private static Process start(Path dir, String script, boolean step, String properties, String... jvmOptions)
            throws Exception {
        Files.writeString(dir.resolve("script.xml"), script);
        Files.writeString(dir.resolve("custom.properties"), properties);
        // The child uses the same runtime as the test, since java() is built from this JVM's
        // java.home.
        List<String> command = new ArrayList<>(List.of(java()));
        command.addAll(List.of(jvmOptions));
        // Passing the test's own classpath lets the child load AgentMain and everything it depends
        // on without a separate build.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), AgentMain.class.getName(), "-b", "htmlunit"));
        if (step) {
            command.add("-s");
        }
        command.addAll(List.of("script.xml", "custom.properties"));
        // Stderr goes to stderr.log in dir for inspection. Stdout stays a pipe, so every caller
        // must read it, or the child could block once the pipe fills.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectError(dir.resolve("stderr.log").toFile()).start();
    }

    private static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static JsonNode result(Path dir, Process p) throws Exception {
        // Closing stdin ends the child's input, and draining stdout keeps it from blocking on a
        // full pipe. In step mode part of stdout has already been read, and only the rest is
        // drained here.
        p.getOutputStream().close();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        // The test fails if the child has not exited within 120 seconds. The exit code is never
        // checked, only the contents of result.json.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return Checks.MAPPER.readTree(dir.resolve("result.json").toFile());
    }

    @Test
    public void runsTheScriptAndWritesResultJson() throws Exception {
        Path dir = Files.createTempDirectory("cli");
        int before = site.hits.size();
        JsonNode result = result(dir, start(dir, Checks.script("open|" + site.url("/one"), "assertText|x|loaded",
                "clickAndWait|link=next", "assertText|p|second"), false));
        assertEquals(result.toString(), 0, result.path("code").asInt());
        // metrics.user must equal exactly the number of requests the site received during this
        // run, including the XMLHttpRequest that fires 300 ms after /one loads.
        assertEquals(site.hits.size() - before, result.path("metrics").path("user").asInt());
        assertTrue(result.path("metrics").path("dsize").asLong() > 0);
        // The first HAR asset's path must name a file that exists once the process has ended.
        assertTrue(new File(result.path("output").path("assets").path("har").get(0).path("path").asText()).isFile());
    }

    @Test
    public void failedAssertionGives5001() throws Exception {
        Path dir = Files.createTempDirectory("cli");
        JsonNode result = result(dir, start(dir, Checks.script("open|" + site.url("/one"), "assertTitle|Other"), false));
        assertEquals(5001, result.path("code").asInt());
        // The failing assertTitle is step 2, because the open is counted as step 1.
        assertEquals("Script failed at step 2: Assertion failed.", result.path("message").asText());
    }

    @Test
    public void stepModeRunsEachStepAfterAKey() throws Exception {
        Path dir = Files.createTempDirectory("cli");
        int before = site.hits("/one").size();
        Process p = start(dir, Checks.script("open|" + site.url("/one"), "assertTitle|One"), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // There is one prompt per step, two in all. Before the first key /one has not been
        // fetched, so the count is before + 0. Before the second key the open has run once, so it
        // is before + 1.
        for (int step = 0; step < 2; step++) {
            String line;
            // Any other output before the prompt is skipped. A null line here would mean the child
            // ended without prompting.
            do {
                line = out.readLine();
            } while (!line.startsWith("#### Press any key"));
            assertEquals(before + step, site.hits("/one").size());
            // A single newline serves as the key press that releases the next step.
            p.getOutputStream().write('\n');
            p.getOutputStream().flush();
        }
        JsonNode result = result(dir, p);
        assertEquals(result.toString(), 0, result.path("code").asInt());
    }

    @Test
    public void monitorUseProxySendsTheCheckThroughTheAgentsProxy() throws Exception {
        // The second TestSite serves as a forward proxy, because it proxies any request for an
        // absolute URI and requires USER and PASSWORD as basic proxy login.
        try (TestSite upstream = new TestSite()) {
            Path dir = Files.createTempDirectory("cli");
            // The agent's proxy comes from the child's http.proxy* system properties, and
            // monitorUseProxy=true routes the check through it. The upstream must then see exactly
            // one absolute request for /two.
            JsonNode result = result(dir, start(dir, Checks.script("open|" + site.url("/two"), "assertTitle|Two"), false,
                    "monitorUseProxy=true\n", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + upstream.port(),
                    "-Dhttp.proxyUser=" + TestSite.USER, "-Dhttp.proxyPassword=" + TestSite.PASSWORD));
            assertEquals(result.toString(), 0, result.path("code").asInt());
            assertEquals(1, upstream.hits(site.url("/two")).size());
        }
    }
}
