/*
 * Runs monitor checks for the agent by executing each script in its own worker thread. When the
 * class is initialised it installs the security manager and fetches WebDriverMonitor's driver
 * holder by reflection. The constructor builds the WebDriver and BrowserUp factories from
 * properties. runCheck creates a ScriptWorker per monitor, sharing the class loader, mapper,
 * factories and driver holder, waits for it, and returns the Result object it handed over.
 * processResult passes results through unchanged.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.ca.asm.smartpop.agent.JobExecutor;
import com.ca.asm.smartpop.job.CheckFailedException;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.smartpop.utils.PortRange;
import com.ca.asm.smartpop.webdriver.sandbox.WebDriverClassLoader;
import com.ca.asm.smartpop.webdriver.sandbox.WebDriverSecurityManager;
import com.ca.asm.webdriver.WebDriverMonitor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.openqa.selenium.WebDriver;

class WebDriverExecutor extends JobExecutor {

    private static final ThreadLocal<WebDriver> DRIVER;
    private static final WebDriverSecurityManager MANAGER = new WebDriverSecurityManager();
    private static final WebDriverClassLoader LOADER = new WebDriverClassLoader();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Set once, when the class is first initialised and before any check runs, and it applies
        // to the whole JVM.
        System.setSecurityManager(MANAGER);
        try {
            Method get = WebDriverMonitor.class.getDeclaredMethod("get");
            get.setAccessible(true);
            DRIVER = (ThreadLocal<WebDriver>) get.invoke(null);
            get.setAccessible(false);
        } catch (NoSuchMethodException | SecurityException |
                 IllegalAccessException | IllegalArgumentException |
                 InvocationTargetException ex) {

            // Turns any reflection failure into an Error, so the class fails to initialise.
            throw new Error(ex);
        }
    }

    private final Path resourcePath;
    private final WebDriverFactory wd;
    private final BrowserUpFactory bm;
    private final int waitTimeout;
    private final int quiescenceTime;
    private final String version;

    public WebDriverExecutor(Map<String, String> properties, String agentName) {
        resourcePath = Paths.get(properties.get("resourcePath"));
        version = properties.get("version");

        try {
            // One host address serves both the WebDriver factory and the BrowserUp proxies, which
            // take their ports from browsermobPortRange.
            InetAddress ia = InetAddress.getByName(properties.get("browsermobHost"));
            PortRange portRange = PortRange.create(properties.get("browsermobPortRange"));

            wd = new WebDriverFactoryImpl(
                    new URL(properties.get("webDriverUrl")),
                    new URL(properties.get("webDriverRemoteUrl")),
                    ia,
                    Integer.parseInt(properties.get("implicitWait")),
                    Boolean.parseBoolean(properties.get("enableVNC")));
            bm = new BrowserUpFactoryImpl(agentName, version, ia, portRange, false);
        } catch (MalformedURLException | UnknownHostException ex) {
            // Bad URLs or a host that cannot be resolved make the constructor fail with an
            // unchecked exception.
            throw new RuntimeException(ex);
        }

        waitTimeout = Integer.parseInt(properties.get("waitTimeout"));
        quiescenceTime = Integer.parseInt(properties.get("quiescenceTime"));
    }

    @Override
    public Result runCheck(Monitor monitor) {
        Result result = new Result(0, "OK");

        // Run the check in a separate daemon thread and wait for it.
        WebDriverWorker worker = new ScriptWorker(
                MAPPER,
                LOADER,
                resourcePath,
                DRIVER,
                wd,
                bm,
                result,
                monitor,
                waitTimeout,
                quiescenceTime,
                version);

        Thread t = new Thread(worker);
        // A daemon thread does not keep the JVM alive if the worker hangs.
        t.setDaemon(true);
        t.start();

        try {
            // If this thread is interrupted while waiting, the worker keeps running and the
            // interruption surfaces as a RuntimeException.
            t.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }

        // After join, every write the worker made to result is visible here.
        return result;
    }

    @Override
    public Result processResult(Result result, Monitor monitor) throws CheckFailedException {
        return result;
    }
}
