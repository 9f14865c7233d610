package com.ca.asm.webdriver.context;

/**
 * What one script run keeps between its steps: its variables and its browser windows.
 */
public class ScriptContext {

    private final ScriptStorage storage = new ScriptStorage();
    private final BrowserWindows browserWindows = new BrowserWindows();

    public ScriptStorage getStorage() {
        return storage;
    }

    public BrowserWindows getBrowserWindows() {
        return browserWindows;
    }
}
