/*
 * Runs a monitor's script step by step against the current WebDriver while a BrowserUp proxy
 * records traffic. work builds the Script and opens a HAR at the first stage, then a new HAR page
 * at each later stage change. Before each command it caps the proxy's connect and request timeouts
 * at the time left. After each command it rechecks the overall deadline, may wait for network
 * quiescence and rechecks again, and when screenshots are on stores a scaled JPEG snapshot as an
 * asset. All steps share the script context's storage and browser windows, and the context is
 * removed when work ends.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.ca.asm.smartpop.job.Meta;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.webdriver.Command;
import com.ca.asm.webdriver.Script;
import com.ca.asm.webdriver.ScriptTimeoutException;
import com.ca.asm.webdriver.WebDriverMonitor;
import com.ca.asm.webdriver.context.BrowserWindows;
import com.ca.asm.webdriver.context.ScriptContextHolder;
import com.ca.asm.webdriver.context.ScriptStorage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

class ScriptWorker extends WebDriverWorker {

    private static final Logger LOGGER = Logger.getLogger(WebDriverWorker.class.toString());

    /** Extra time (ms) added to the quiescence wait timeout */
    private static final int QUIESCENCE_GRACE = 10000;

    /** Screenshot scale (down). 1 = full size, 2 = half size, etc. */
    private static final float SCREENSHOT_SCALE = 1.5f;

    private final ObjectMapper mapper;
    private final Monitor monitor;
    /**
     * Upper bound, in seconds, on the wait passed to each command; getWait compares it with whole
     * seconds left.
     */
    private final int waitTimeout;
    /**
     * Quiet period in milliseconds for waitForQuiescence; zero or less skips the quiescence wait.
     */
    private final int quiescenceTime;
    private final boolean takeScreenshots;

    public ScriptWorker(
            ObjectMapper mapper,
            ClassLoader classLoader,
            Path resourcePath,
            ThreadLocal<WebDriver> webDriver,
            WebDriverFactory webdriverFactory,
            BrowserUpFactory browserMobFactory,
            Result result,
            Monitor monitor,
            int waitTimeout,
            int quiescenceTime,
            String version) {

        super(mapper, classLoader, resourcePath, webDriver, webdriverFactory, browserMobFactory, result, monitor, version);
        this.mapper = mapper;
        this.monitor = monitor;
        this.waitTimeout = waitTimeout;
        this.quiescenceTime = quiescenceTime;

        String browserName = monitor.getOption("browser");
        if (browserName != null) browserName = browserName.toLowerCase().trim().split(":", 2)[0];
        // Screenshots are on only for "internet explorer", matched after lowercasing and trimming
        // and without any ":version"; a missing browser option leaves them off.
        this.takeScreenshots = "internet explorer".equals(browserName);
    }

    @Override
    public void work(BrowserUpProxy proxy) throws Exception {
        try {
            long start = System.currentTimeMillis();
            // Monitor timeout is in seconds; 0 means no overall deadline, and then checkTimeout
            // returns Integer.MAX_VALUE instead of throwing.
            long timeout = TimeUnit.MILLISECONDS.convert(monitor.getTimeout(), TimeUnit.SECONDS);
            // Starts at the full budget; checkTimeout replaces it after each command and after
            // each quiescence wait.
            long remaining = timeout;
            Script script = new Script(monitor, mapper);
            List<Script.Item> items = script.getItems();
            // Null until the first item, so that item opens a new HAR rather than a page.
            String stage = null;

            ScriptStorage storage = ScriptContextHolder.getContext().getStorage();
            BrowserWindows browserWindows = ScriptContextHolder.getContext().getBrowserWindows();

            TakesScreenshot shooter = null;
            // Screenshots need a driver that implements TakesScreenshot; otherwise shooter stays
            // null and no snapshot is taken.
            if (takeScreenshots && WebDriverMonitor.getDriver() instanceof TakesScreenshot) {
                shooter = (TakesScreenshot) WebDriverMonitor.getDriver();
            }

            for (int i = 0; i < items.size(); i++) {
                Script.Item item = items.get(i);
                String newStage = script.getStage(i + 1);
                // A stage change starts a new HAR page named after the stage, and the first stage
                // starts the HAR itself, so each stage's traffic is grouped separately.
                if(newStage != stage) {
                    if(stage == null) proxy.newHar(newStage);
                    else proxy.newPage(newStage);
                    stage = newStage;
                }
                // With no overall deadline the proxy timeouts are left as they are; otherwise they
                // are capped at the time left, e.g. 42000 ms.
                if(timeout > 0) {
                    proxy.setConnectTimeout((int) remaining, TimeUnit.MILLISECONDS);
                    proxy.setRequestTimeout((int) remaining, TimeUnit.MILLISECONDS);
                }
                Command command = item.getCommand();
                // Variables are substituted just before each step, so the values the storage holds
                // at that point are used.
                String target = storage.replaceVariables(item.getTarget());
                String value = storage.replaceVariables(item.getValue());
                int stepNumber = i + 1;
                LOGGER.info(String.format("running command: %s, target: %s, value: %s, wait: %d",
                        command, target, value, getWait(timeout, remaining)));

                try {
                    // Refreshes the context's window list from the driver's current handles before
                    // each command.
                    browserWindows.syncWindows(WebDriverMonitor.getDriver().getWindowHandles());
                    command.run(target, value, getWait(timeout, remaining), stepNumber, stage);
                    // Throws ScriptTimeoutException once less than a whole second is left, which
                    // skips the quiescence wait but still runs the finally block below.
                    remaining = checkTimeout(start, timeout, command, stepNumber, stage);

                    // Wait for quiescence
                    if(quiescenceTime > 0) {
                        // The command used up time, so the proxy timeouts are lowered again to the
                        // new remaining value.
                        if(timeout > 0) {
                            proxy.setConnectTimeout((int) remaining, TimeUnit.MILLISECONDS);
                            proxy.setRequestTimeout((int) remaining, TimeUnit.MILLISECONDS);
                        }
                        LOGGER.info(String.format("waiting for quiescence: quiet period %dms, timeout %dms",
                                Math.min(quiescenceTime, (int) remaining), remaining + QUIESCENCE_GRACE));
                        long qstart = System.currentTimeMillis();
                        // The quiet period never exceeds the time left, and the wait gives up
                        // after the time left plus QUIESCENCE_GRACE. With no deadline, remaining
                        // is Integer.MAX_VALUE, so the quiet period is just quiescenceTime. A true
                        // result means no traffic was seen.
                        boolean qresult = proxy.waitForQuiescence(Math.min(quiescenceTime, (int) remaining),
                                remaining + QUIESCENCE_GRACE, TimeUnit.MILLISECONDS);
                        LOGGER.info(String.format("waited for %dms, %straffic detected",
                                System.currentTimeMillis() - qstart, qresult ? "no " : ""));
                        remaining = checkTimeout(start, timeout, command, stepNumber, stage);
                    }
                } finally {
                    // Because this is in finally, a snapshot is taken after every step, including
                    // one whose command or timeout check threw.
                    if (shooter != null) {
                        try {
                            BufferedImage image = ImageIO.read(new ByteArrayInputStream(shooter.getScreenshotAs(OutputType.BYTES)));
                            // Dividing by SCREENSHOT_SCALE shrinks each side, e.g. a 1200x900
                            // capture becomes 800x600.
                            int width = Math.round(image.getWidth() / SCREENSHOT_SCALE);
                            int height = Math.round(image.getHeight() / SCREENSHOT_SCALE);
                            Image src = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
                            // The scaled image is redrawn into an RGB image without alpha, which
                            // the JPEG writer needs.
                            BufferedImage dest = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                            Graphics2D g2d = dest.createGraphics();
                            g2d.drawImage(src, 0, 0, null);
                            g2d.dispose();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            ImageIO.write(dest, "jpg", out);
                            byte[] jpeg = out.toByteArray();

                            // The snapshot's metadata holds the milliseconds since work started
                            // and the scaled size.
                            addAsset(MemAsset.snapshot(jpeg, new Meta((int) (System.currentTimeMillis() - start), width, height)));

                            LOGGER.info(String.format("Screenshot created, size %db", jpeg.length));
                        }
                        catch(WebDriverException ex) {
                            LOGGER.log(Level.SEVERE, "Could not take screenshot.", ex);
                        }
                    }
                }
            }
        }
        finally {
            // Clean up!
            ScriptContextHolder.removeContext();
        }
    }

    /**
     * Returns the milliseconds left, or Integer.MAX_VALUE when timeout is 0. The check works in
     * whole seconds, so it throws as soon as fewer than 1000 ms remain. With a 60000 ms timeout
     * and 59200 ms elapsed, the 800 ms left converts to 0 seconds and the step fails.
     */
    private long checkTimeout(long start, long timeout, Command command, int stepNumber, String stage) {
        if (timeout != 0) {
            long remaining = timeout - (System.currentTimeMillis() - start);
            if(TimeUnit.SECONDS.convert(remaining, TimeUnit.MILLISECONDS) <= 0)
                throw new ScriptTimeoutException(command, stepNumber, stage);
            return remaining;
        } else return Integer.MAX_VALUE;
    }

    /**
     * Converts remaining to whole seconds and caps waitTimeout with it: with 7500 ms left and
     * waitTimeout 10 it returns 7. Without a deadline, waitTimeout is returned unchanged.
     */
    private int getWait(long timeout, long remaining) {
        return timeout > 0 ? Math.min(waitTimeout, (int) TimeUnit.SECONDS.convert(remaining, TimeUnit.MILLISECONDS)) : waitTimeout;
    }
}
