/*
 * Runs one monitor script from the command line, outside the agent. run turns a properties map
 * into Monitor options and constructor arguments, serves the given script bytes as the monitor's
 * post stream, and runs a CliWorker with a new Result. In step mode the worker pauses for a key
 * before each command and skips the proxy, timeouts and screenshots; otherwise it follows
 * ScriptWorker's normal path. The Result is written to ./result.json afterwards, even when the
 * worker throws.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.ca.asm.smartpop.job.IpVersion;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.webdriver.Command;
import com.ca.asm.webdriver.Script;
import com.ca.asm.webdriver.WebDriverMonitor;
import com.ca.asm.webdriver.context.ScriptContextHolder;
import com.ca.asm.webdriver.context.ScriptStorage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;

public class WebDriverCli implements Runnable {

    /**
     * Driver holder returned by WebDriverMonitor's static get method and handed to CliWorker as
     * its driver holder.
     */
    private static final ThreadLocal<WebDriver> DRIVER;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        MAPPER.enable(SerializationFeature.INDENT_OUTPUT);

        // setAccessible lets the reflective call succeed even if get is not public; any failure
        // becomes an Error, so the class cannot initialise.
        try {
            Method get = WebDriverMonitor.class.getDeclaredMethod("get");
            get.setAccessible(true);
            DRIVER = (ThreadLocal<WebDriver>) get.invoke(null);
            get.setAccessible(false);
        } catch (NoSuchMethodException | SecurityException |
                IllegalAccessException | IllegalArgumentException |
                InvocationTargetException ex) {

            throw new Error(ex);
        }
    }

    private final Map<String, String> properties;
    private final String browserName;
    private final byte[] input;
    /**
     * True selects interactive step mode; it also forces the monitor timeout to 0.
     */
    private final boolean doStep;

    public WebDriverCli(Map<String, String> properties, String browserName, byte[] input, boolean doStep) {
        this.browserName = browserName;
        this.input = input;
        this.properties = properties;
        this.doStep = doStep;
    }

    @Override
    public void run() {
        Result result = new Result(0, "OK");

        HashMap<String, String> options = new HashMap<>();
        options.put("browser", browserName);
        // When monitorUseProxy is true, proxy is set to 1 and the putIfAbsent below leaves
        // monitorProxy unused; otherwise proxy takes monitorProxy, which may be null.
        if (Boolean.parseBoolean(properties.getOrDefault("monitorUseProxy", "false"))) options.put("proxy", "1");
        options.put("deny", properties.get("monitorDenyRequests"));
        options.put("allow", properties.get("monitorAllowRequests"));
        options.putIfAbsent("proxy", properties.get("monitorProxy"));

        // Step mode passes a timeout of 0, which means no overall deadline in ScriptWorker;
        // otherwise monitorTimeout in seconds is used, defaulting to 0. Only IPv4 is enabled.
        Monitor monitor = new Monitor(
                0, 0, null,
                properties.get("monitorHost"), // host
                0, null,
                properties.get("monitorUser"), properties.get("monitorPassword"), // username, password
                null, null, null,
                doStep ? 0 : Integer.parseInt(properties.getOrDefault("monitorTimeout", "0")), // timeout
                EnumSet.of(IpVersion.IPV_4), // ipv4 or 6?
                properties.get("monitorUserAgent"), // userAgent
                properties.get("monitorHeaders"), // headers
                0,
                properties.get("monitorParameters"),
                options, null, null,
                properties.get("monitorAuthentication"),
                properties.get("monitorProxyProtocol"),
                properties.get("monitorProxyAddress"),
                Integer.parseInt(properties.getOrDefault("monitorProxyPort", "0")),
                properties.get("monitorProxyUsername"),
                properties.get("monitorProxyPassword")) {

            @Override
            public InputStream getPostStream() throws IOException {
                // Each call returns a fresh stream over the same input bytes, so the script can be
                // read more than once.
                return new ByteArrayInputStream(input);
            }
        };

        try {
            // implicitWait, waitTimeout and quiescenceTime have no defaults, so a missing one
            // makes parseInt throw NumberFormatException; the finally block still writes the
            // result.
            new CliWorker(
                    doStep,
                    MAPPER,
                    getClass().getClassLoader(),
                    Paths.get("."),
                    DRIVER,
                    new WebDriverFactoryImpl(
                            Integer.parseInt(properties.get("implicitWait"))),
                    new BrowserUpFactoryImpl(
                            Boolean.parseBoolean(properties.getOrDefault("ignoreInvalidCertificate", "false"))),
                    result,
                    monitor,
                    Integer.parseInt(properties.get("waitTimeout")),
                    Integer.parseInt(properties.get("quiescenceTime")),
                    properties.get("version")).run();
        }
        finally {
            try {
                // Written relative to the working directory. An IOException is logged and not
                // rethrown, so it does not replace an exception thrown by the worker.
                File output = new File("./result.json");
                System.out.println(String.format("### Writing check result: %s", output));
                MAPPER.writeValue(output, result);
            } catch (IOException ex) {
                Logger.getLogger(WebDriverCli.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Adds step mode to ScriptWorker and keeps its own monitor reference, because ScriptWorker's
     * is private.
     */
    private final class CliWorker extends ScriptWorker {

        private final Monitor monitor;
        private final boolean doStep;

        private CliWorker(boolean doStep,
                ObjectMapper mapper,
                ClassLoader classLoader,
                Path resourcePath,
                ThreadLocal<WebDriver> webDriver,
                WebDriverFactory webdriverFactory,
                BrowserUpFactory browserMobFactory,
                Result result, Monitor monitor,
                int waitTimeout,
                int quiescenceTime,
                String version) {

            super(mapper, classLoader, resourcePath, webDriver, webdriverFactory, browserMobFactory, result, monitor, waitTimeout, quiescenceTime, version);
            this.monitor = monitor;
            this.doStep = doStep;
        }

        @Override
        public void work(BrowserUpProxy proxy) throws Exception {
            // Outside step mode the full ScriptWorker run is used, with proxy stages, timeouts and
            // context cleanup.
            if (!doStep) {
                super.work(proxy);
                return;
            }

            Script script = new Script(monitor, new ObjectMapper());
            ScriptStorage storage = ScriptContextHolder.getContext().getStorage();

            List<Script.Item> items = script.getItems();
            for (int i = 0; i < items.size(); i++) {
                Script.Item item = items.get(i);

                Command command = item.getCommand();
                String target = storage.replaceVariables(item.getTarget());
                String value = storage.replaceVariables(item.getValue());

                System.out.println(String.format("#### Step %d: %s ( «%s», «%s» )", i + 1, command, target, value));

                System.out.println("#### Press any key to run...");
                // Reads a single byte from standard input; at end of stream read returns -1 at
                // once, so later steps run without pausing.
                System.in.read();

                // Integer.MAX_VALUE as the wait sets no time cap, and the stage is passed straight
                // from the script without starting HAR pages.
                command.run(target, value, Integer.MAX_VALUE, i + 1, script.getStage(i + 1));
                System.out.println(String.format("#### Step %d complete.", i + 1));
                System.out.println();
            }
            System.out.println("#### Script completed OK");
        }
    }
}
