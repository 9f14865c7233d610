/*
 * Runs a worker that takes job ids from the Redis list q:agent:<name>, loads each job's Redis hash
 * into a Job, hands it to the caller's BiConsumer and writes the job's status changes back to
 * Redis. start first marks agent:<name>:status as 1. mainLoop then blocks until stop sets the
 * volatile stopping flag, and afterwards the executor is drained and shut down. In async mode,
 * jobs run on a fixed pool and a scheduler thread enforces timeouts; otherwise one job runs at a
 * time and the loop waits for it. Every status report, whether from the job, a timer or a
 * rejection, goes through setStatus, which locks on the Job.
 */
package com.ca.asm.smartpop.agent;

import com.ca.asm.smartpop.job.Job;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Status;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.name.Named;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.inject.Inject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

class Agent  {
    
    /**
     * start retries the status write for up to this long, sleeping REDIS_RECONNECT_SLEEP_MS
     * between tries, so it makes about 60 attempts at most.
     */
    private static final long REDIS_CONNECT_MAX_WAIT_MS = TimeUnit.HOURS.toMillis(1);
    private static final long REDIS_RECONNECT_SLEEP_MS = TimeUnit.MINUTES.toMillis(1);

    private final Logger LOGGER;
    
    private final boolean ASYNC_MODE;
    private final boolean EXIT_ON_TIMEOUT;
    private final int JOB_DEFAULT_TIMEOUT;
    private final int JOB_GRACE_TIMEOUT;
    private final int JOB_FINISH_TIMEOUT;
    private final int JOB_EVENTS_TTL;
    
    private final ScheduledExecutorService scheduler;
    private final ExecutorService executor;
    
    private final int STATUS_ACTIVE = 1;
    private final int STATUS_INACTIVE = 0;
    
    /**
     * Seconds each brpop blocks; this bounds how long an idle loop takes to notice stopping.
     */
    private final int BRPOP_TIMEOUT = 5;
    
    private final String name;
    private final String statusKey;
    private final String jobQueue;
    private final JedisPool jedisPool;
    private final ObjectMapper objectMapper;
    
    private volatile boolean stopping = false;

    @Inject
    Agent(Logger LOGGER, JedisPool jedisPool, ObjectMapper objectMapper,
            @Named("asyncMode") boolean ASYNC_MODE,
            @Named("exitOnTimeout") boolean EXIT_ON_TIMEOUT,
            @Named("jobDefaultTimeout") int JOB_DEFAULT_TIMEOUT,
            @Named("jobGraceTimeout") int JOB_GRACE_TIMEOUT,
            @Named("jobFinishTimeout") int JOB_FINISH_TIMEOUT,
            @Named("jobEventsTtl") int JOB_EVENTS_TTL,
            @Named("concurrentJobs") int CONCURRENT_JOBS,
            @Assisted String name) {
        this.LOGGER = LOGGER;
        this.jedisPool = jedisPool;
        this.objectMapper = objectMapper;
        this.name = name;
        this.statusKey = getStatusKey(name);
        this.jobQueue = getJobQueueKey(name);
        this.ASYNC_MODE = ASYNC_MODE;
        this.EXIT_ON_TIMEOUT = EXIT_ON_TIMEOUT;
        this.JOB_DEFAULT_TIMEOUT = JOB_DEFAULT_TIMEOUT;
        this.JOB_GRACE_TIMEOUT = JOB_GRACE_TIMEOUT;
        this.JOB_FINISH_TIMEOUT = JOB_FINISH_TIMEOUT;
        this.JOB_EVENTS_TTL = JOB_EVENTS_TTL;
        if (ASYNC_MODE) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // Core and max sizes are equal and the SynchronousQueue holds nothing, so a job
            // submitted while all CONCURRENT_JOBS threads are busy is rejected instead of queued.
            // The threads are daemons, so they do not keep the JVM alive.
            executor = new ThreadPoolExecutor(CONCURRENT_JOBS, CONCURRENT_JOBS,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    (r) -> {
                        Thread t = new Thread(r);
                        t.setDaemon(true);
                        return t;
                    });
        } else {
            // Sync mode uses one worker thread and needs no scheduler, because mainLoop itself
            // waits on each job with a timeout.
            executor = Executors.newSingleThreadExecutor();
            scheduler = null;
        }
    }

    private static String getStatusKey(String name) {
        return "agent:" + name + ":status";
    }
    
    private static String getJobQueueKey(String name) {
        return "q:agent:" + name;
    }
    
    private boolean setAgentStatus(int status) {
        // The key is read back only for the log line. Any failure, including an unreachable Redis,
        // returns false so start can retry.
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.set(statusKey, Integer.toString(status));
            LOGGER.info(String.format("status key for '%s' was set to %s",
                    statusKey, jedis.get(statusKey)));
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, String.format(
                    "cannot set agent status %d for '%s'", status, statusKey),
                    e);
            return false;
        }
    }
    
    private Job retrieveJob(String jobId) throws IOException {
        try (
                Jedis jedis = jedisPool.getResource()) {
            Map<String,String> jobDef = jedis.hgetAll(jobId);
            // An absent key gives an empty map. It is signalled with EmptyJobReferenceException,
            // which mainLoop logs at FINE before skipping the id.
            if (jobDef.isEmpty()) {
                throw new EmptyJobReferenceException();
            }
            LOGGER.info(String.format("received new job, jobDef = %s", jobDef));
            
            Monitor monitor = null;
            // The monitor field holds JSON text, so it is parsed on its own and removed from a
            // copy before the remaining string fields are mapped onto Job.
            if (jobDef.containsKey("monitor")) {
                ObjectReader objectReader = objectMapper.readerFor(Monitor.class);
                monitor = objectReader.readValue(jobDef.get("monitor"));
                jobDef = new HashMap<>(jobDef);
                jobDef.remove("monitor");
            }
            return objectMapper.convertValue(jobDef, Job.class)
                    .setMonitor(monitor);
        }
    }
    
    private void mainLoop(BiConsumer<Job, Consumer<Status>> jobExecutor) {
        // This connection is held for the whole loop because brpop blocks on it; status writes
        // take their own connections from the pool.
        try (Jedis jedis = jedisPool.getResource()) {
            while(!stopping){
                List<String> jobIds = jedis.brpop(BRPOP_TIMEOUT, jobQueue);
                if (jobIds.isEmpty()) {
                    // timeout
                    continue;
                }
                // first value is the name of the queue that fired
                String jobId = jobIds.get(1);
                try {
                    Job job = retrieveJob(jobId);
                    // Any exception from the job's executor ends as FAILED. That includes
                    // setStatus refusing FINISHED when no result is set.
                    Runnable runJob = () -> {
                        try {
                            jobExecutor.accept(job, (newStatus) -> setStatus(job, newStatus));
                        } catch (Exception ex) {
                            Logger.getLogger(Agent.class.getName()).log(
                                    Level.WARNING, "error while executing job", ex);
                            setStatus(job, Status.FAILED);
                        }
                    };
                    if (ASYNC_MODE) {
                        try {
                            // The timer is scheduled inside the task, and the AtomicReference
                            // hands it the task's own Future, which exists only once submit
                            // returns.
                            final AtomicReference<Future<?>> f = new AtomicReference<>();
                            f.set(executor.submit(() -> {
                                // Example: with a monitor timeout of 30 and a grace of 10, an
                                // unfinished job is marked FAILED after 40 s. If it is still
                                // running JOB_FINISH_TIMEOUT seconds later, the process exits with
                                // 3 when EXIT_ON_TIMEOUT is set.
                                scheduler.schedule(() -> {
                                    Future<?> future = f.get();
                                    if (!future.isDone()) {
                                        LOGGER.info(String.format(
                                                "job timeout (rid=%d)",
                                                getMonitorId(job)));
                                        setStatus(job, Status.FAILED);
                                        scheduler.schedule(() -> {
                                            if (!future.isDone()) {
                                                Logger.getLogger(Agent.class.getName()).severe(String.format(
                                                        "job timeout (rid=%d), killing agent",
                                                        getMonitorId(job)));
                                                if (EXIT_ON_TIMEOUT) {
                                                    System.exit(3);
                                                }
                                            }
                                        }, JOB_FINISH_TIMEOUT, TimeUnit.SECONDS);
                                    }
                                }, getTimeout(job), TimeUnit.SECONDS);
                                runJob.run();
                            }));
                        } catch (RejectedExecutionException ex) {
                            setStatus(job, Status.FAILED);
                            LOGGER.severe(String.format("job rejected, agent busy (rid=%d)", getMonitorId(job)));
                        }
                    } else {
                        try {
                            // Blocks the loop for at most the job timeout plus JOB_FINISH_TIMEOUT;
                            // for example, a default of 60 and a finish time of 10 wait up to 70
                            // s.
                            executor.submit(runJob).get(getTimeout(job) + JOB_FINISH_TIMEOUT, TimeUnit.SECONDS);
                        } catch (TimeoutException ex) {
                            setStatus(job, Status.FAILED);
                            LOGGER.severe(String.format("job timeout (rid=%d), killing agent", getMonitorId(job)));
                            if (EXIT_ON_TIMEOUT) {
                                System.exit(3);
                            }
                        }
                    }
                } catch (EmptyJobReferenceException e) {
                    LOGGER.fine(String.format("got EmptyJobReferenceException, jobIds = %s", jobIds));
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "error occurred", t);
                }
            }
        } catch (JedisConnectionException e) {
            LOGGER.log(Level.SEVERE, "Jedis connection exception", e);
            System.exit(1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "error occurred", e);
            System.exit(2);
        }
    }
    
    void start(BiConsumer<Job, Consumer<Status>> jobExecutor) {
        LOGGER.info(String.format("starting agent %s", this.name));
        // Clears any earlier stop request before the loop starts.
        stopping = false;
        // mark the agent as active, retry if the Redis is not reachable
        boolean activeStatusSet = false;
        long limit = System.currentTimeMillis() + REDIS_CONNECT_MAX_WAIT_MS;
        // If the status is never written within the limit, the agent still goes on to the loop.
        do {
            activeStatusSet = setAgentStatus(STATUS_ACTIVE);
        } while (!activeStatusSet && doRetry(limit));
        // start checking for new jobs
        mainLoop(jobExecutor);
        // Reached after stop. Running jobs get up to the default timeout plus the finish timeout
        // to complete before this returns.
        try {
            executor.shutdown();
            executor.awaitTermination(JOB_DEFAULT_TIMEOUT + JOB_FINISH_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            executor.shutdownNow();
        }
        if (scheduler != null) {
            // Drops pending timeout checks so they no longer run after the loop has ended.
            scheduler.shutdownNow();
        }
    }
    
    /**
     * Marks the agent inactive before raising the flag. mainLoop sees the flag once its current
     * brpop or job wait returns, and a non-graceful stop exits the JVM with 4 at once.
     */
    void stop(boolean graceful) {
        // mark the agent as inactive
        setAgentStatus(STATUS_INACTIVE);
        stopping = true;
        if (!graceful) {
            System.exit(4);
        }
    }
    
    /**
     * Called by the shutdown hook in DefaultMain.
     */
    void stop() {
        stop(true);
    }
    
    /**
     * Locked per job because the timeout timer and the job thread can both report a status. Redis
     * is written only when the status actually changes. A result that cannot be written as JSON
     * throws, and the local status is then left unchanged.
     */
    private void setStatus(Job job, Status newStatus) {
        synchronized (job) {
            Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                    String.format("rid=%d setStatus(%s) called, job in status %s", 
                            getMonitorId(job), toString(newStatus), toString(job.getStatus())));
            
            // A repeat report, such as the timer's FAILED after the job already failed, writes
            // nothing to Redis but still reaches the local set below.
            if (job.getStatus() != newStatus) {
                try (Jedis jedis = jedisPool.getResource()) {
                    String jobRef = job.getJobReference();
                    
                    switch(newStatus) {
                        case STARTED:
                            Date started = new Date();
                            job.setStarted(started);

                            // Status and start time go into the job hash in one hmset.
                            Map<String, String> m = new HashMap<>(2);
                            m.put("status", "started");
                            m.put("t_start", Job.dateToJobTimestamp(started));

                            jedis.hmset(jobRef, m);

                            emitEvent(job, jedis, Status.STARTED.toString());
                            Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                                    String.format("rid=%d emitted started event", getMonitorId(job)));
                            break;
                        case FINISHED:
                            Date finished = new Date();
                            job.setFinished(finished);

                            // Throwing here skips job.setStatus, so the job keeps its previous
                            // status. In a running job, the exception reaches runJob, which then
                            // reports FAILED.
                            if (job.getResult() == null) {
                                Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                                        String.format("rid=%d finished but not emitted any event", getMonitorId(job)));
                                throw new RuntimeException("Marking job as finished without any result!");
                            }
                            else {
                                try {
                                    String resultString = objectMapper.writeValueAsString(job.getResult());
                                    Map<String, String> m2 = new HashMap<>(3);
                                    m2.put("status", "finished");
                                    m2.put("t_finish", Job.dateToJobTimestamp(finished));
                                    m2.put("result", resultString);

                                    jedis.hmset(jobRef, m2);

                                    emitEvent(job, jedis, Status.FINISHED.toString());
                                    Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                                            String.format("rid=%d emitted finished event", getMonitorId(job)));
                                    // The job reference is pushed to the result queue only when
                                    // the job has callbacks.
                                    if (job.getCallbacks().length() > 0) {
                                        jedis.lpush(job.getResultQueue(), jobRef);
                                    }
                                } catch (JsonProcessingException ex) {
                                    LOGGER.log(Level.SEVERE, "error occurred", ex);
                                    throw new RuntimeException(ex);
                                }
                            }
                            break;
                        // FAILED only emits an event; the status field in the job hash is not
                        // rewritten.
                        case FAILED:
                            emitEvent(job, jedis, Status.FAILED.toString());
                            Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                                    String.format("rid=%d emitted failed event", getMonitorId(job)));
                            break;
                        default:
                            Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                                    String.format("rid=%d illegal state - no event emitted", getMonitorId(job)));
                            throw new IllegalStateException();
                    }
                }
            }
            
            Logger.getLogger(Agent.class.getName()).log(Level.INFO,
                    String.format("rid=%d job setStatus(%s) called", 
                            getMonitorId(job), toString(newStatus)));
            job.setStatus(newStatus);
        }
    }
    
    /**
     * Null-tolerant form for logging, so a job with no status yet prints as empty.
     */
    private String toString(Status status) {
        if (status == null) {
            return "";
        }
        return status.toString();
    }
    
    /**
     * Publish reaches current subscribers, while the list keeps events for later readers. Each
     * event resets the list's expiry to JOB_EVENTS_TTL seconds.
     */
    private void emitEvent(Job job, Jedis jedis, String message) {
        jedis.publish(job.getEventsChannel(), message);
        jedis.lpush(job.getEventsQueue(), message);
        jedis.expire(job.getEventsQueue(), JOB_EVENTS_TTL);
    }
    
    /**
     * Returns 0 when there is no monitor; the value is used only in log lines.
     */
    private static int getMonitorId(Job job) {
        if (job == null || (null == job.getMonitor())) {
            return 0;
        }
        else
            return job.getMonitor().getId();
    }
    
    /**
     * Example: a monitor timeout of 30 with a grace of 10 gives 40. A missing monitor or a timeout
     * of 0 gives JOB_DEFAULT_TIMEOUT, without the grace.
     */
    private int getTimeout(Job job) {
        if (job == null || (null == job.getMonitor())
                || (0 == job.getMonitor().getTimeout())) {
            return JOB_DEFAULT_TIMEOUT;
        } else {
            return job.getMonitor().getTimeout() + JOB_GRACE_TIMEOUT;
        }
    }

    /**
     * Sleeps one interval and allows another try while the limit has not passed; an interrupted
     * sleep still returns true.
     */
    private static boolean doRetry(long limit) {
        if (System.currentTimeMillis() < limit) {
            try {
                Thread.sleep(REDIS_RECONNECT_SLEEP_MS);
            } catch (InterruptedException e) {
                // just break sleeping
            }
            return true;
        }
        
        return false;
    }
}
