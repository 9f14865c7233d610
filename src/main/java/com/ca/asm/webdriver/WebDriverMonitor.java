/*
 * Holds each thread's WebDriver and lets scripts end a check with a failure code.
 */
package com.ca.asm.webdriver;

import com.ca.asm.smartpop.job.CheckFailedException;

import org.openqa.selenium.WebDriver;

public class WebDriverMonitor {

    private static final int DEFAULT_ASSERTION_ERROR = 1;

    /**
     * Reading before a driver is set throws IllegalStateException naming the thread. A failed
     * initializer stores nothing, so every such read throws again.
     */
    private static final ThreadLocal<WebDriver> driver = ThreadLocal.withInitial(() -> {
        throw new IllegalStateException(String.format("WebDriver not initialized in %s ", Thread.currentThread().getName()));
    });

    private static ThreadLocal<WebDriver> get() {
        return driver;
    }

    public static WebDriver getDriver() {
        return driver.get();
    }

    public static void fail(String failed) {
        throw new CheckFailedException(Script.WEBDRIVER_ERROR + DEFAULT_ASSERTION_ERROR, failed);
    }


    /**
     * Codes of zero or below fall back to 5001, the same code the one-argument form uses.
     */
    public static void fail(int code, String failed) {
        if (code <=0) code = Script.WEBDRIVER_ERROR + DEFAULT_ASSERTION_ERROR;
        throw new CheckFailedException(code, failed);
    }
    
}
