/*
 * Runs a class's static main method through reflection as a monitor's work. The class is looked up
 * by a fixed name through the current thread's context class loader, and its main method is
 * resolved. The security-manager callback runs only after both lookups and just before the
 * invocation. An exception thrown inside main is unwrapped, so callers see the original.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.openqa.selenium.WebDriver;

class CustomCodeWorker extends WebDriverWorker {

    private final Runnable activateSecurityManager;

    public CustomCodeWorker(ObjectMapper objectMapper,
                     Runnable activateSecurityManager,
                     ClassLoader classLoader,
                     Path resourceDirectory,
                     ThreadLocal<WebDriver> webDriver,
                     WebDriverFactory webdriverFactory,
                     BrowserUpFactory browserMobFactory,
                     Result result,
                     Monitor monitor,
                     String version) {
        super(objectMapper, classLoader, resourceDirectory, webDriver, webdriverFactory, browserMobFactory, result, monitor, version);
        this.activateSecurityManager = activateSecurityManager;
    }

    @Override
    public void work(BrowserUpProxy proxy) throws Exception {
        // The class is loaded through the thread's context class loader, not the one passed to the
        // constructor.
        final Class<?> untrusted = Thread.currentThread().getContextClassLoader().loadClass("package.CustomerCode");
        final Method main = untrusted.getMethod("main", String[].class);
        // Runs after the class and method are resolved and before main is called.
        activateSecurityManager.run();
        try {
            // Static method, so the receiver is null; the cast makes the empty array a single
            // String[] argument instead of varargs.
            main.invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException ex) {
            // Only Exceptions are unwrapped; Errors and other Throwables stay wrapped in the
            // InvocationTargetException.
            if (ex.getCause() != null && ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            throw ex;
        }
    }
}
