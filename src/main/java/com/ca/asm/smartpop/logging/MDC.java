package com.ca.asm.smartpop.logging;

/**
 * The monitor id of the job that the current thread runs. Threads started by a job's thread
 * inherit it, so the browser work logs it too.
 */
public final class MDC {

    private static final InheritableThreadLocal<Integer> MONITOR_ID = new InheritableThreadLocal<>();

    private MDC() {
    }

    public static void putMonitorId(int monitorId) {
        MONITOR_ID.set(monitorId);
    }

    /**
     * Null when this thread runs no job.
     */
    public static Integer getMonitorId() {
        return MONITOR_ID.get();
    }

    public static void clear() {
        MONITOR_ID.remove();
    }
}
