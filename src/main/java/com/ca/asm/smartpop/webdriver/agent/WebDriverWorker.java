/*
 * Runs one monitor check on the calling thread: it gets a capturing proxy and a WebDriver for the
 * monitor, lets the subclass's work method drive the browser, then records metrics, browser
 * messages and asset files into the shared Result whether or not the check succeeded. Assets held
 * in memory through addAsset are written under resourcePath by gatherAssets. For an asset type
 * with nothing in memory, it instead waits for a file already named after the session. The
 * concrete driver class decides which asset types apply and which file-name prefix is used. The
 * driver sits in a ThreadLocal that run sets before work and removes during teardown.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.harreader.model.Har;
import com.browserup.harreader.model.HarCreatorBrowser;
import com.browserup.harreader.model.HarLog;
import com.ca.asm.smartpop.job.Asset;
import com.ca.asm.smartpop.job.BrowserMessage;
import com.ca.asm.smartpop.job.CheckFailedException;
import com.ca.asm.smartpop.job.Meta;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.job.Output;
import com.ca.asm.smartpop.job.Result;
import com.ca.asm.smartpop.utils.FileUtil;
import com.ca.asm.smartpop.webdriver.sandbox.WebDriverSecurityManager;
import com.ca.asm.smartpop.webdriver.util.BrowserMessagesHelper;
import com.ca.asm.smartpop.webdriver.util.HarMetrics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.logging.Logs;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Subclasses only supply work; run wraps it with all setup and teardown, so work should not quit
 * the driver or end the HAR itself.
 */
public abstract class WebDriverWorker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(WebDriverWorker.class.toString());
    private static final String HAR_FILE_EXTENSION = "har";
    private static final String VIDEO_FILE_EXTENSION = "mp4";
    private static final String LOG_FILE_EXTENSION = "log";
    private static final String IMAGE_FILE_EXTENSION = "jpg";
    private static final String AGENT_NAME = "ASM WebDriver Monitor";
    private static final long ASSET_FILES_PRESENCE_WAIT_SECONDS = 10;
    /**
     * Result code stored when any throwable other than CheckFailedException escapes setup or the
     * check.
     */
    private static final int INTERNAL_ERROR = -95;

    /**
     * A payload waiting to be written to disk. Its type must equal one of the asset type strings
     * picked in run, or gatherAssets never writes it. HAR entries carry no meta.
     */
    static class MemAsset {
        private final String type;
        private final byte[] data;
        private final Meta meta;

        private MemAsset(String type, byte[] data, Meta meta) {
            this.type = type;
            this.data = data;
            this.meta = meta;
        }

        static MemAsset har(byte[] data) {
            return new MemAsset("har", data, null);
        }

        static MemAsset snapshot(byte[] data, Meta meta) {
            return new MemAsset("snapshots", data, meta);
        }
    }

    /**
     * Filled by addAsset during work and teardown, and read once by gatherAssets near the end of
     * run.
     */
    private final List<MemAsset> assets = new ArrayList<>();

    private final ObjectMapper mapper;
    private final Path resourcePath;
    private final ClassLoader classLoader;
    private final ThreadLocal<WebDriver> webDriver;
    private final WebDriverFactory webdriverFactory;
    private final BrowserUpFactory browserMobFactory;
    private final Result result;
    private final Monitor monitor;
    private final String version;

    WebDriverWorker(
        ObjectMapper mapper,
        ClassLoader classLoader,
        Path resourcePath,
        ThreadLocal<WebDriver> webDriver,
        WebDriverFactory webdriverFactory,
        BrowserUpFactory browserMobFactory,
        Result result,
        Monitor monitor,
        String version) {
        this.mapper = mapper;
        this.classLoader = classLoader;
        this.resourcePath = resourcePath;
        this.webDriver = webDriver;
        this.webdriverFactory = webdriverFactory;
        this.browserMobFactory = browserMobFactory;
        this.result = result;
        this.monitor = monitor;
        this.version = version;
    }

    public abstract void work(BrowserUpProxy proxy) throws Exception;

    @Override
    public void run() {
        BrowserUpProxy proxy  = null;
        String webDriverSessionId = null;
        String browserName = monitor.getOption("browser");
        // Normalizes the option, e.g. " Chrome:99 " becomes "chrome"; a missing option means
        // "chrome". This name picks chrome or firefox message collection and the snapshot branch
        // for remote drivers.
        browserName = browserName == null ? "chrome" : browserName.toLowerCase().trim().split(":", 2)[0];
        //default for unknown web drivers
        String[] assetTypes = new String[0];
        try {
            proxy = browserMobFactory.get(monitor);
            webDriver.set(webdriverFactory.get(monitor, proxy));

            // desktop browsers write their assets under a fixed "output" name
            if (webDriver.get() instanceof FirefoxDriver || webDriver.get() instanceof ChromeDriver || webDriver.get() instanceof InternetExplorerDriver) {
                assetTypes = new String[] { HAR_FILE_EXTENSION };
                webDriverSessionId = "output";
            } else if (webDriver.get() instanceof HtmlUnitDriver) {
                assetTypes = new String[] { HAR_FILE_EXTENSION };
                // A fresh random prefix per run, so file names from different runs cannot collide.
                webDriverSessionId = UUID.randomUUID().toString();
            } else if (webDriver.get() instanceof RemoteWebDriver) {
                // Remote Internet Explorer collects snapshots instead of video and log files.
                if ("internet explorer".equals(browserName)) {
                    assetTypes = new String[] { HAR_FILE_EXTENSION, "snapshots" };
                } else {
                    assetTypes = new String[] { HAR_FILE_EXTENSION, "video", LOG_FILE_EXTENSION};
                }
                // Remote files are named after the grid session id, e.g. "<id>.0.har" from memory
                // or "<id>.mp4" when waited for on disk. Any other driver type leaves assetTypes
                // empty and the id null, so gatherAssets writes nothing.
                webDriverSessionId = ((RemoteWebDriver) webDriver.get()).getSessionId().toString();
            }

            if (classLoader != null) {
                // Let scripted checks be loaded through the configured classloader.
                Thread.currentThread().setContextClassLoader(classLoader);
            }

            // Setup sandbox
            WebDriverSecurityManager.enable();

            // Starting the HAR right before work limits the capture to the check itself; endHar in
            // teardown closes it.
            proxy.newHar();

            work(proxy);
        } catch (CheckFailedException ex) {
            LOGGER.log(Level.SEVERE, String.format("Exception thrown while processing monitor: %s", monitor), ex);
            // Only CheckFailedException marks a normal failed check. Anything else, including
            // failures creating the proxy or driver, becomes INTERNAL_ERROR with the exception
            // message.
            result.setFailed(ex);
        } catch (Throwable ex) {
            LOGGER.log(Level.SEVERE, String.format("Exception thrown while processing monitor: %s", monitor), ex);
            result.setCode(INTERNAL_ERROR);
            result.setMessage(ex.getMessage());
        } finally {
            try {
              // Regardless of whether the check ran successfully or not we should still produce metrics.

              if (proxy != null) {
                  // The proxy is closed through the factory before endHar is read, and metrics
                  // come from the stamped HAR.
                  browserMobFactory.close(proxy);
                  //filter HAR json file
                  Har har = filterHar(proxy.endHar());
                  if (har != null) {
                      // Metrics are set even when no session id was found, though the HAR asset is
                      // then not kept.
                      result.setMetrics(HarMetrics.get(har));

                      // Keep the HAR in memory; it is written out with the other assets.
                      if (webDriverSessionId != null) {
                        try {
                          // A serialization failure loses only the HAR asset; metrics are already
                          // set and Chrome messages are still collected.
                          byte[] harBytes =  mapper.writeValueAsBytes(har);
                          addAsset(MemAsset.har(harBytes));
                          LOGGER.info(String.format("Har created, size %db",harBytes.length));
                        } catch (Exception ex) {
                          LOGGER.log(Level.SEVERE, "Could not create HAR file.", ex);
                        }
                        // Collect browser messages in chrome
                        if ("chrome".equals(browserName)) {
                            // Logs are read here because the driver is only quit in the inner
                            // finally below.
                            Logs logs = webDriver.get().manage().logs();
                            List<BrowserMessage> messages = BrowserMessagesHelper.getMessagesFromLogsCollector(logs);
                            addBrowserMessagesToResult(messages);
                        }
                      }
                  }
              }
            } catch (Throwable ex) {
              // Errors here are only logged; the inner finally still quits the driver, gathers
              // assets and cleans up.
              LOGGER.log(Level.SEVERE, String.format("Exception thrown while finishing check for monitor: %s", monitor), ex);
            } finally {
              WebDriver wd = null;
              // The ThreadLocal binding is removed before quit, so it is cleared even if quit
              // throws.
              try{ wd = webDriver.get(); } catch (Exception ignored){}
              webDriver.remove();
              if (wd != null) {
                try {
                  wd.quit(); //Close the browser
                  LOGGER.log(Level.INFO, "WebDriver session closed");
                } catch (Exception ex) {
                  LOGGER.log(Level.WARNING, "Problem closing WebDriver session", ex);
                }
              } else {
                LOGGER.log(Level.INFO, "WebDriver session was not initialized");
              }
              try {
                // Runs after quit. For each type with no in-memory asset, it may block for up to
                // ten seconds waiting for the file.
                gatherAssets(webDriverSessionId, result, assetTypes);
              } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Problem gathering assets", ex);
              }
              // Retrieve Firefox browser JS messages from file
              if ("firefox".equals(browserName)){
                  // This reads the first "log" asset that gatherAssets has just registered, so it
                  // must come after it. Among the types chosen in run, only remote non-IE drivers
                  // ask for a log.
                  List<BrowserMessage> messages = parseBrowserLogs();
                  addBrowserMessagesToResult(messages);
              }
              try {
                //cleanup the sandboxing
                Method cleanup = WebDriverSecurityManager.class.getDeclaredMethod("cleanup");
                cleanup.setAccessible(true);
                cleanup.invoke(null);
                cleanup.setAccessible(false);
              } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"Problem cleaning up check",ex);
              }
            }
        }
    }

    void addAsset(MemAsset asset) {
      assets.add(asset);
    }

    /**
     * Numbers in-memory assets per type from 0, e.g. two snapshots for session "abc" become
     * abc.0.jpg and abc.1.jpg. When a type has no in-memory entries, it registers the unindexed
     * file abc.jpg if it appears in time. The passed result is returned unchanged.
     */
    private Result gatherAssets(String sessionId, Result result, String[] assetTypes) {
      Output output = getResultOutput();
      if(sessionId!=null) {
        for (String type : assetTypes) {
          // A one-element array so the lambda can update the count.
          final int[] counter = {0};
          assets.stream().filter((a) -> a.type.equals(type)).forEachOrdered((asset) -> {
            String fileName = resourcePath.resolve(getFileName(sessionId, type, counter[0])).toString();
            Path assetPath = Paths.get(fileName);
            try {
              LOGGER.info(String.format("Writing asset file : %s", fileName));
              Files.write(assetPath, asset.data);
              output.addAsset(new Asset(assetPath, type, asset.meta));
            } catch (IOException ex) {
              LOGGER.log(Level.SEVERE, String.format("Cannot save asset file %s.", assetPath), ex);
            }
            // Counted even when the write fails, so a failed write still skips the on-disk
            // fallback and leaves a gap in the numbering.
            counter[0]++;
          });
          if (counter[0] == 0) {
            String fileName = resourcePath.resolve(getFileName(sessionId, type)).toString();
            if (waitForFileToExist(fileName)) {
              LOGGER.info(String.format("Asset %s file available: %s", type, fileName));
              Path assetPath = Paths.get(fileName);
              output.addAsset(new Asset(assetPath, type));
            } else {
              LOGGER.log(Level.WARNING, String.format("Asset %s file is not available: %s", type,
                  fileName));
            }
          }
        }
      }
      else {
        LOGGER.log(Level.WARNING,"WD Session Id is null, browser/test crash?");
      }
      return result;
    }

    /**
     * Reads result.getOutput() directly; this depends on gatherAssets having already created the
     * Output through getResultOutput.
     */
    private List<BrowserMessage> parseBrowserLogs(){
        Output output = result.getOutput();
        Map<String, List<Asset>> assets = output.getAssets();
        List<Asset> logs = assets.get(LOG_FILE_EXTENSION);
        if (logs != null && !logs.isEmpty()) {
            Asset log = assets.get(LOG_FILE_EXTENSION).get(0);
            return BrowserMessagesHelper.getMessagesFromLogFile(log.getAssetFile());
        }
        return Collections.emptyList();
    }

    /**
     * Stamps the HAR with agent identity and browser info from the raw option, which is not
     * lowercased. For example, "firefox:78" gives name "firefox" and version "78", "firefox" gives
     * version "any", and a missing option gives "any" for both.
     */
    private Har filterHar(Har har) {
        if (har == null) {
            return null;
        }
        HarLog log = har.getLog();
        if (log == null) {
            // Without a log there is nothing to stamp, so the HAR is returned as it is.
            return har;
        }
        //add name and version to har creator
        HarCreatorBrowser creator = log.getCreator();
        if (creator == null) {
            creator = new HarCreatorBrowser();
            log.setCreator(creator);
        }
        creator.setName(AGENT_NAME);
        creator.setVersion(version);

        //add name and version to har browser
        HarCreatorBrowser browserInfo = log.getBrowser();
        if (browserInfo == null) {
            browserInfo = new HarCreatorBrowser();
            log.setBrowser(browserInfo);
        }
        String browser = monitor.getOption("browser");
        if (browser != null) {
            String[] browserParts = browser.split(":", 2);
            browserInfo.setName(browserParts[0]);
            browserInfo.setVersion(browserParts.length > 1 ? browserParts[1] : "any");
        } else {
            browserInfo.setName("any");
            browserInfo.setVersion("any");
        }

        return har;
    }

    /**
     * Gives up after ASSET_FILES_PRESENCE_WAIT_SECONDS. An I/O error or interruption counts as the
     * file being absent.
     */
    private boolean waitForFileToExist(String fileName) {
        LOGGER.log(Level.INFO, String.format("Watching for file %s to appear", fileName));
        try {
            return FileUtil.fileExists(resourcePath, fileName, ASSET_FILES_PRESENCE_WAIT_SECONDS);
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.SEVERE, String.format("Cannot determine if file %s exists in %s", fileName, resourcePath), e);
            return false;
        }
    }


    /**
     * The unindexed name used for files the driver writes itself. Types map to extensions: "video"
     * to mp4 and "snapshots" to jpg. An unknown type throws, and run catches and logs that around
     * gatherAssets.
     */
    private static String getFileName(String id, String type) {
        switch (type) {
            case HAR_FILE_EXTENSION:
                return String.format("%s.%s", id, HAR_FILE_EXTENSION);
            case "video":
                return String.format("%s.%s", id, VIDEO_FILE_EXTENSION);
            case LOG_FILE_EXTENSION:
                return String.format("%s.%s", id, LOG_FILE_EXTENSION);
            case "snapshots":
                return String.format("%s.%s", id, IMAGE_FILE_EXTENSION);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The indexed name used for in-memory assets, e.g. ("abc", "har", 2) gives "abc.2.har".
     */
    private static String getFileName(String id, String type, int index) {
        switch (type) {
            case HAR_FILE_EXTENSION:
                return String.format("%s.%d.%s", id, index, HAR_FILE_EXTENSION);
            case "video":
                return String.format("%s.%d.%s", id, index, VIDEO_FILE_EXTENSION);
            case LOG_FILE_EXTENSION:
                return String.format("%s.%d.%s", id, index, LOG_FILE_EXTENSION);
            case "snapshots":
                return String.format("%s.%d.%s", id, index, IMAGE_FILE_EXTENSION);
            default:
                throw new IllegalArgumentException();
        }
    }

  /**
   * Creates and attaches an Output on first use, so later calls share the same instance.
   */
  private Output getResultOutput() {
    Output output = result.getOutput();
    if (output == null) {
      output = new Output();
      result.setOutput(output);
    }
    return output;
  }

  private void addBrowserMessagesToResult(List<BrowserMessage> messages) {
      Output output = getResultOutput();
      // Messages are appended in list order; an empty list adds nothing.
      messages.forEach((m) -> output.addMessage(m));
  }

}
