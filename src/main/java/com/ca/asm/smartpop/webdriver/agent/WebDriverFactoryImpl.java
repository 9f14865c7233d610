/*
 * Builds the Selenium driver for one monitor. get splits the browser option into a name and an
 * optional version, and fills capabilities specific to that browser. It then adds the proxy and
 * insecure-certificate settings that every browser shares. start chooses between an in-process,
 * local or remote launch, and get applies the implicit wait to whatever driver comes back. The
 * factory holds only settings fixed at construction, so one instance can serve many checks.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.bup.client.ClientUtil;
import com.ca.asm.smartpop.job.Monitor;

import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Starts the browser that the monitor's "browser" option names ("name" or "name:version", chrome
 * by default), its traffic sent through the check's proxy. Without WebDriver URLs the browsers run
 * on this machine; with them chrome and firefox run at webDriverUrl and internet explorer at
 * webDriverRemoteUrl. htmlunit always runs in this process.
 */
public class WebDriverFactoryImpl implements WebDriverFactory {

    /**
     * Class.toString() includes a "class " prefix, so the logger name is not the bare class name.
     */
    private static final Logger LOGGER = Logger.getLogger(WebDriverFactoryImpl.class.toString());

    private final URL webDriverUrl;
    private final URL webDriverRemoteUrl;
    /**
     * The address the browser is given for reaching the proxy, passed to
     * ClientUtil.createSeleniumProxy in get.
     */
    private final InetAddress browsermobHost;
    /**
     * Seconds, applied as the driver's implicit wait once start returns.
     */
    private final int implicitWait;
    /**
     * Sent as the enableVNC capability only to drivers started at webDriverUrl.
     */
    private final boolean enableVNC;

    /**
     * With no WebDriver URLs, start launches every browser on this machine and reaches the proxy
     * over loopback.
     */
    public WebDriverFactoryImpl(int implicitWait) {
        this(null, null, InetAddress.getLoopbackAddress(), implicitWait, false);
    }

    public WebDriverFactoryImpl(URL webDriverUrl,
                                URL webDriverRemoteUrl,
                                InetAddress browsermobHost,
                                int implicitWait,
                                boolean enableVNC) {
        this.webDriverUrl = webDriverUrl;
        this.webDriverRemoteUrl = webDriverRemoteUrl;
        this.browsermobHost = browsermobHost;
        this.implicitWait = implicitWait;
        this.enableVNC = enableVNC;
    }

    @Override
    public WebDriver get(Monitor monitor, BrowserUpProxy server) {
        String browser = monitor.getOption("browser");
        // The text is trimmed and lowercased before being split at the first colon, so "
        // Chrome:Stable" gives the name "chrome" and the version "stable". A missing option gives
        // chrome with no version.
        String[] browserParts = (browser == null ? "chrome" : browser.toLowerCase().trim()).split(":", 2);
        String name = browserParts[0];

        MutableCapabilities capabilities;
        // An unknown name fails here, before any proxy or browser is started, and the message
        // quotes the option as it was given.
        switch (name) {
            case "htmlunit":
                capabilities = DesiredCapabilities.htmlUnit();
                capabilities.setCapability(CapabilityType.SUPPORTS_JAVASCRIPT, true);
                capabilities.setCapability(CapabilityType.ACCEPT_SSL_CERTS, true);
                break;
            case "chrome":
                LoggingPreferences logs = new LoggingPreferences();
                logs.enable(LogType.BROWSER, Level.ALL);
                capabilities = new ChromeOptions();
                // Only chrome gets logging preferences, which keep browser console entries at
                // every level.
                capabilities.setCapability("goog:loggingPrefs", logs);
                break;
            case "firefox":
                capabilities = new FirefoxOptions();
                break;
            case "internet explorer":
                capabilities = new InternetExplorerOptions();
                break;
            default:
                throw new IllegalArgumentException("Unknown browser: " + browser);
        }
        // Only the "name:version" form sets a version; plain "chrome" leaves the capability unset.
        if (browserParts.length > 1) {
            capabilities.setCapability(CapabilityType.BROWSER_VERSION, browserParts[1]);
        }
        // Every browser, htmlunit included, is pointed at the check's proxy server.
        capabilities.setCapability(CapabilityType.PROXY, ClientUtil.createSeleniumProxy(server, browsermobHost));
        capabilities.setCapability(CapabilityType.ACCEPT_INSECURE_CERTS, true);

        LOGGER.info(String.format("rid=%d starting browser %s", monitor.getId(), browser));
        WebDriver driver = start(name, capabilities);
        driver.manage().timeouts().implicitlyWait(implicitWait, TimeUnit.SECONDS);
        return driver;
    }

    private WebDriver start(String name, MutableCapabilities capabilities) {
        // htmlunit is tested first, so it runs in this process even when WebDriver URLs are
        // configured.
        if ("htmlunit".equals(name)) {
            return new HtmlUnitDriver(capabilities);
        }
        // Only webDriverUrl decides between a local and a remote launch. The casts match the
        // options types that get created, and the default branch can only be "internet explorer"
        // because get rejects every other name.
        if (webDriverUrl == null) {
            switch (name) {
                case "chrome":
                    return new ChromeDriver((ChromeOptions) capabilities);
                case "firefox":
                    return new FirefoxDriver((FirefoxOptions) capabilities);
                default:
                    return new InternetExplorerDriver((InternetExplorerOptions) capabilities);
            }
        }
        // Internet explorer goes to webDriverRemoteUrl and never receives the enableVNC
        // capability.
        if ("internet explorer".equals(name)) {
            return new RemoteWebDriver(webDriverRemoteUrl, capabilities);
        }
        // This capability is set just for the chrome and firefox drivers sent to webDriverUrl.
        capabilities.setCapability("enableVNC", enableVNC);
        return new RemoteWebDriver(webDriverUrl, capabilities);
    }
}
