/*
 * Base for a concrete check, used as the job executor that Agent calls for each job. accept
 * reports STARTED, runs runCheck on the job's monitor, passes the result through processResult,
 * stores it on the job and reports FINISHED. An internal-error result is stored and reported as
 * FAILED instead. A CheckFailedException becomes a failed result reported as FINISHED. After a
 * finished job, the process exits if a thread is still connecting a socket. The logging MDC
 * carries the monitor id during the run and is cleared at both ends.
 */
package com.ca.asm.smartpop.agent;

import com.ca.asm.smartpop.job.CheckFailedException;
import com.ca.asm.smartpop.job.Job;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.smartpop.job.Status;
import com.ca.asm.smartpop.logging.MDC;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

public abstract class JobExecutor implements BiConsumer<Job, Consumer<Status>> {

    private static final Logger LOGGER = Logger.getLogger(JobExecutor.class.toString());
    
    public abstract Result runCheck(Monitor monitor);

    public abstract Result processResult(Result crudeResult, Monitor monitor);
    
    @Override
    public void accept(Job job, Consumer<Status> stateChange) {
        MDC.clear();
        LOGGER.info(String.format("running job %s", job.getJobReference()));
        // STARTED comes before the monitor check, so a job without a monitor goes from started to
        // failed.
        stateChange.accept(Status.STARTED);
        Monitor monitor = job.getMonitor();
        if (monitor == null) {
            LOGGER.info("no monitor provided in job");
            stateChange.accept(Status.FAILED);
            return;
        } else {
            MDC.putMonitorId(monitor.getId());
        }

        Result crudeResult = null;
        try {
            try {
                crudeResult = runCheck(monitor);

                if (crudeResult.isInternalError()) {
                    // soft failure, no output file or internal error
                    LOGGER.info(String.format("rid=%d no output file or internal error, setting job status to failed",
                            monitor.getId()));
                    // The crude result is kept on the job even though the job is reported as
                    // failed.
                    job.setResult(crudeResult);
                    stateChange.accept(Status.FAILED);
                    return;
                }

                Result authoritativeResult = processResult(crudeResult, monitor);

                job.setResult(authoritativeResult);

                LOGGER.info(String.format("rid=%d result is: %d %s", monitor.getId(),
                        authoritativeResult.getStatus(), authoritativeResult.getMessage()));

                LOGGER.info(String.format("rid=%d setting job status to finished", monitor.getId()));
                stateChange.accept(Status.FINISHED);
            } catch (CheckFailedException ex) {
                LOGGER.info(String.format("rid=%d Check failed: %d %s", monitor.getId(),
                            ex.getCode(), ex.getMessage()));
                // If runCheck returned but processResult threw, the crude result is marked failed;
                // otherwise a new Result is built from the exception's code and message.
                if (crudeResult != null) {
                    crudeResult.setFailed(ex);
                } else {
                    crudeResult = new Result(ex.getCode(), ex.getMessage());
                }

                job.setResult(crudeResult);
                // The result is set first because Agent refuses FINISHED on a job without a
                // result.
                stateChange.accept(Status.FINISHED);
            }
            // Reached only on the two FINISHED paths, where crudeResult is never null.
            if (shouldExit(crudeResult)) {
                // a socket thread is still running, exiting
                LOGGER.info(String.format("rid=%d detected running useless socket thread => exiting with code 1", monitor.getId()));
                System.exit(1);
            } else {
                LOGGER.fine(String.format("rid=%d no remaining socket thread found => OK", monitor.getId()));
            }
        } finally {
            MDC.clear();
        }
    }

    private static boolean shouldExit(Result result) {
        return result.isUselessThreadDetected() || detectRunningSocketThread();
    }

    /**
     * Scans every live thread's stack for a frame in PlainSocketImpl.socketConnect, which means a
     * thread is still blocked opening a connection.
     */
    private static boolean detectRunningSocketThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement ste : t.getStackTrace()) {
                if ("java.net.PlainSocketImpl".equals(ste.getClassName())
                        && "socketConnect".equals(ste.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }
    
}
