package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.ca.asm.smartpop.job.Monitor;

/**
 * Creates and closes BrowserUp proxies for monitors.
 *
 */
interface BrowserUpFactory
{
    BrowserUpProxy get(Monitor monitor);

    void close(BrowserUpProxy proxy);
}
