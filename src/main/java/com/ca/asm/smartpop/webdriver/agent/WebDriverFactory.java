/*
 * Abstracts how a WebDriver is obtained for a monitor and its BrowserUp proxy server.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.ca.asm.smartpop.job.Monitor;

import org.openqa.selenium.WebDriver;

interface WebDriverFactory {

    WebDriver get(Monitor monitor, BrowserUpProxy server);
}
