/*
 * End-to-end tests that launch the agent in a separate JVM and feed it jobs through Redis the same
 * way the scheduler does. They then read back the event list, the result hash, the results list
 * and the agent's log file. startAgent writes the properties file and starts the process once for
 * the whole class. stopAgent terminates the process and expects the status key to be back at 0.
 * submit and awaitEvents are public statics so that AgentTest can reuse them against its
 * in-process agent.
 */
package com.ca.asm.smartpop.webdriver.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The agent as it runs in production (AgentMain AGENT custom.properties, in its own process) with
 * Redis at REDIS_URL (redis://127.0.0.1:6379/15 by default) and chrome at the WebDriver service
 * that webDriverUrl names (chromedriver on 127.0.0.1:4444/wd/hub by default).
 */
public class AgentServerTest {

    /**
     * Public so that AgentTest points its agent at the same Redis database.
     */
    public static final String REDIS_URL = System.getenv().getOrDefault("REDIS_URL", "redis://127.0.0.1:6379/15");
    /**
     * A random agent name gives each run its own queue, status key and results list.
     */
    private static final String AGENT = "test-" + UUID.randomUUID();

    private static JedisPool redis;
    private static TestSite site;
    private static Path dir;
    private static Process agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        redis = new JedisPool(REDIS_URL);
        site = new TestSite();
        // The button sits 300px down on a page more than 3000px tall, so scrolling moves it.
        // Clicking it writes "clicked" into #out, and the inline script logs the console line the
        // chrome tests look for.
        site.page("/page", "<html><head><title>Page</title></head><body style='margin:0'><div style='height:300px'></div>"
                + "<button id='b' style='height:40px' onclick=\"document.getElementById('out').textContent='clicked'\">b</button>"
                + "<div style='height:3000px'></div><p id='out'>none</p>"
                + "<script>console.log('hello from page')</script></body></html>");
        dir = Files.createTempDirectory("agent");
        // Backslashes are doubled because the properties format treats \ as an escape, which would
        // break Windows paths in resourcePath and logDir. logFileSuffix t produces the
        // AGENT_t.log.0 file the tests read, and the port range 9400-9419 gives the agent 20 proxy
        // ports.
        Files.writeString(dir.resolve("custom.properties"), String.format("redisUrl=%s%nresourcePath=%s%nlogDir=%s%n"
                + "logFileSuffix=t%nquiescenceTime=200%nbrowsermobPortRange=9400-9419%nexitOnTimeout=false%n",
                REDIS_URL, dir, dir).replace("\\", "\\\\"));
        // The agent runs on the test's own java binary and classpath, with dir as its working
        // directory so the relative custom.properties resolves. Its stdout and stderr are merged
        // into out.log.
        agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AgentMain.class.getName(), AGENT, "custom.properties")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
    }

    @AfterClass
    public static void stopAgent() throws Exception {
        // The assertion below expects the agent to have reset its status to 0 after this
        // termination.
        agent.destroy();
        agent.waitFor();
        try (Jedis jedis = redis.getResource()) {
            assertEquals("0", jedis.get("agent:" + AGENT + ":status"));
        }
        site.close();
        redis.close();
    }

    /**
     * Writes a job hash for the agent, as the scheduler does, and queues it; answers the hash's key.
     */
    public static String submit(JedisPool redis, String agentName, String monitor) {
        String id = UUID.randomUUID().toString();
        Map<String, String> job = new HashMap<>();
        job.put("job_id", id);
        job.put("agent_name", agentName);
        // The creation time in whole Unix seconds.
        job.put("t_create", Long.toString(System.currentTimeMillis() / 1000));
        // The event list and event channel are keyed by the same id that follows "job:".
        job.put("events_queue", "events:" + id);
        job.put("events_chan", "chan:" + id);
        job.put("result_queue", "results:" + agentName);
        job.put("callbacks", "1");
        if (monitor != null) {
            job.put("monitor", monitor);
        }
        try (Jedis jedis = redis.getResource()) {
            // The hash is written before the id is queued, so it is complete by the time the agent
            // can pop the id.
            jedis.hmset("job:" + id, job);
            jedis.lpush("q:agent:" + agentName, "job:" + id);
        }
        // Callers get the events key by dropping the four-character "job:" prefix.
        return "job:" + id;
    }

    /**
     * The job's events, oldest first, once the last one is "finished" or "failed".
     */
    public static List<String> awaitEvents(JedisPool redis, String job, int seconds) throws Exception {
        // For example, "job:abc" becomes "events:abc".
        String events = "events:" + job.substring(4);
        try (Jedis jedis = redis.getResource()) {
            // Polls every 100 ms, so seconds * 10 attempts approximate the requested wait; 10
            // seconds means 100 polls.
            for (int i = 0; i < seconds * 10; i++) {
                // The agent pushes events at the head, so index 0 is the newest, and the full list
                // is reversed below.
                String last = jedis.lindex(events, 0);
                if ("finished".equals(last) || "failed".equals(last)) {
                    List<String> all = jedis.lrange(events, 0, -1);
                    Collections.reverse(all);
                    return all;
                }
                Thread.sleep(100);
            }
        }
        throw new AssertionError("job did not end: " + job);
    }

    private static String monitor(int rid, String browser, String url, String... steps) throws Exception {
        // Every script opens the page and asserts its title before running the caller's extra
        // steps.
        List<String> script = new ArrayList<>(List.of("open|" + url, "assertTitle|Page"));
        script.addAll(List.of(steps));
        // remapHosts maps site.test, the host chromeResult uses, to 127.0.0.1. The post field
        // holds the script deflated and Base64-encoded.
        return String.format("{\"rid\":%d,\"timeout\":60,\"options\":{\"browser\":\"%s\",\"remapHosts\":\"site.test:127.0.0.1\"},"
                + "\"post\":\"%s\"}", rid, browser, Checks.post(Checks.script(script.toArray(new String[0]))));
    }

    private static JsonNode chromeResult(int rid, String browser, String... steps) throws Exception {
        // The page is reached through the remapped site.test name rather than site.url.
        String job = submit(redis, AGENT, monitor(rid, browser, "http://site.test:" + site.port() + "/page", steps));
        // Allows 120 seconds, since the browser runs at the WebDriver service.
        assertEquals(List.of("started", "finished"), awaitEvents(redis, job, 120));
        try (Jedis jedis = redis.getResource()) {
            return Checks.MAPPER.readTree(jedis.hget(job, "result"));
        }
    }

    @Test
    public void runsAJobAndWritesItsResultBack() throws Exception {
        // htmlunit runs inside the agent process, so this test needs no WebDriver service.
        String job = submit(redis, AGENT, monitor(41, "htmlunit", site.url("/page")));
        assertEquals(List.of("started", "finished"), awaitEvents(redis, job, 60));
        try (Jedis jedis = redis.getResource()) {
            Map<String, String> hash = jedis.hgetAll(job);
            assertEquals("finished", hash.get("status"));
            assertTrue(hash.containsKey("t_start") && hash.containsKey("t_finish"));
            JsonNode result = Checks.MAPPER.readTree(hash.get("result"));
            assertEquals(result.toString(), 0, result.path("code").asInt());
            assertEquals(1, result.path("metrics").path("user").asInt());
            // The agent pushes the job key onto the list named in the hash's result_queue field.
            assertTrue(jedis.lrange("results:" + AGENT, 0, -1).contains(job));
            long ttl = jedis.ttl("events:" + job.substring(4));
            // The event list has been given an expiry of at most one hour.
            assertTrue(ttl > 0 && ttl <= 3600);
            assertEquals("1", jedis.get("agent:" + AGENT + ":status"));
        }
        // the browser thread's lines in the agent's log file (JUL adds the generation .0) carry the rid
        assertTrue(Files.readAllLines(dir.resolve(AGENT + "_t.log.0")).stream()
                .anyMatch(l -> l.contains("WebDriverWorker] rid=41 Har created")));
    }

    @Test
    public void chromeThroughTheWebDriverServiceReportsHarAndConsoleMessages() throws Exception {
        JsonNode result = chromeResult(42, "chrome");
        assertEquals(result.toString(), 0, result.path("code").asInt());
        assertTrue(result.path("metrics").path("user").asInt() >= 1);
        // The HAR file is named with a 32-hex-digit session id followed by ".0.har", and the
        // session id is recovered from that name.
        Path har = Paths.get(result.path("output").path("assets").path("har").get(0).path("path").asText());
        String session = har.getFileName().toString().replace(".0.har", "");
        assertTrue(session.matches("[0-9a-f]{32}"));
        JsonNode log = Checks.MAPPER.readTree(har.toFile()).path("log");
        assertEquals("1.0", log.path("creator").path("version").asText());
        assertEquals("chrome", log.path("browser").path("name").asText());
        // The page's console.log line shows up in output.messages.
        assertTrue(result.toString(), result.path("output").path("messages").toString().contains("hello from page"));
        // the service's video and log files are looked for and, not being there, logged
        assertTrue(Files.readAllLines(dir.resolve(AGENT + "_t.log.0")).stream()
                .anyMatch(l -> l.endsWith("Asset video file is not available: " + dir.resolve(session + ".mp4"))));
    }

    @Test
    public void chromeNamedWithItsVersionStillReportsConsoleMessages() throws Exception {
        // The ":stable" suffix only sets the browser version; the name is still chrome, so console
        // logging stays enabled.
        JsonNode result = chromeResult(43, "chrome:stable");
        assertEquals(result.toString(), 0, result.path("code").asInt());
        assertTrue(result.toString(), result.path("output").path("messages").toString().contains("hello from page"));
    }

    @Test
    public void clickAtFindsItsElementOnAScrolledPage() throws Exception {
        // The page is scrolled 250px before clickAt, so the element's position must be taken after
        // the scroll. The 5,5 offset falls inside the 40px-high button, and assertText confirms
        // the onclick handler ran.
        JsonNode result = chromeResult(44, "chrome", "runScript|window.scrollTo(0, 250)", "clickAt|id=b|5,5",
                "assertText|out|clicked");
        assertEquals(result.toString(), 0, result.path("code").asInt());
    }
}
