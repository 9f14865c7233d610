/*
 * Tests an Agent built through Guice, with its loop running on a separate thread. A stub executor
 * lets the test control how long each job runs. Jobs go in through AgentServerTest's submit
 * helper, and the test then checks the event lists and the agent's status key. A second test
 * checks how a monitor's post field becomes POST parameters.
 */
package com.ca.asm.smartpop.agent;

import static com.ca.asm.smartpop.webdriver.agent.AgentServerTest.REDIS_URL;
import static com.ca.asm.smartpop.webdriver.agent.AgentServerTest.awaitEvents;
import static com.ca.asm.smartpop.webdriver.agent.AgentServerTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The rules of the agent's loop, with an Agent built the way DefaultMain builds it and a job
 * executor whose check sleeps for the monitor's timeout.
 */
public class AgentTest {

    /**
     * The check only sleeps for timeout seconds, so a job with timeout 2 holds the single job slot
     * while a second job is submitted.
     */
    private final JobExecutor sleeper = new JobExecutor() {
        @Override
        public Result runCheck(Monitor monitor) {
            try {
                Thread.sleep(monitor.getTimeout() * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new Result(0, "OK");
        }

        @Override
        public Result processResult(Result crudeResult, Monitor monitor) {
            return crudeResult;
        }
    };

    @Test
    public void loopRules() throws Exception {
        String name = "loop-" + UUID.randomUUID();
        // concurrentJobs 1 means a second job arrives while the slot is still taken. The random
        // agent name keeps these keys apart from other runs on the same Redis database.
        Injector injector = Guice.createInjector(new PropertyModule(Map.of("redisUrl", REDIS_URL,
                "concurrentJobs", "1", "exitOnTimeout", "false", "jobDefaultTimeout", "5", "jobFinishTimeout", "5")));
        Agent agent = injector.createChildInjector(new AgentModule(
                injector.getInstance(Key.get(String.class, Names.named("redisUrl")))))
                .getInstance(AgentFactory.class).create(name);
        // start blocks while the loop runs, which is why it gets its own thread; stop and join end
        // it below.
        Thread loop = new Thread(() -> agent.start(sleeper));
        loop.start();

        try (JedisPool redis = new JedisPool(REDIS_URL); Jedis jedis = redis.getResource()) {
            String busy = submit(redis, name, "{\"rid\":1,\"timeout\":2}");
            // The newest event sits at index 0. Waiting until it reads "started" guarantees the
            // slot is occupied before the next job is queued.
            while (!"started".equals(jedis.lindex("events:" + busy.substring(4), 0))) {
                Thread.sleep(50);
            }
            // The status key reads "1" while the agent loop runs and "0" once it has stopped.
            assertEquals("1", jedis.get("agent:" + name + ":status"));
            // all concurrentJobs are busy
            assertEquals(List.of("failed"), awaitEvents(redis, submit(redis, name, "{\"rid\":2,\"timeout\":0}"), 10));
            assertEquals(List.of("started", "finished"), awaitEvents(redis, busy, 10));
            // an id whose hash is empty is skipped, and a job without a monitor fails
            jedis.lpush("q:agent:" + name, "job:" + UUID.randomUUID());
            // Passing null to submit writes no monitor field into the hash.
            assertEquals(List.of("started", "failed"), awaitEvents(redis, submit(redis, name, null), 10));

            agent.stop();
            // The join waits at most 15 seconds, so a loop that ignores stop makes the test fail
            // instead of hanging.
            loop.join(15000);
            assertFalse(loop.isAlive());
            assertEquals("0", jedis.get("agent:" + name + ":status"));
        }
    }

    @Test
    public void postParametersAreTheLinesOfTheDecodedPost() throws Exception {
        // "user=bob\nq=a=b\n", zlib-deflated and Base64-encoded
        Monitor monitor = new ObjectMapper().readValue("{\"post\":\"eJwrLU4tsk3KT+IqtE20TeICACw9BPI=\"}", Monitor.class);
        // "q=a=b" shows that only the first = separates the name from the value.
        assertEquals(Map.of("user", "bob", "q", "a=b"), monitor.getPostParameters());
    }
}
