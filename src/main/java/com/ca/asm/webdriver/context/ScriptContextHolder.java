package com.ca.asm.webdriver.context;

/**
 * Holds the script context of the current thread.
 */
public final class ScriptContextHolder {

    private static final ThreadLocal<ScriptContext> CONTEXT = ThreadLocal.withInitial(ScriptContext::new);

    private ScriptContextHolder() {
    }

    /**
     * This thread's context, made on first use.
     */
    public static ScriptContext getContext() {
        return CONTEXT.get();
    }

    /**
     * Drops this thread's context, so the next script starts with a new one.
     */
    public static void removeContext() {
        CONTEXT.remove();
    }
}
