package com.ca.asm.smartpop.webdriver.agent;

/**
 * Thrown when a proxy is started on a port that already has one.
 */
public class ProxyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProxyExistsException(int port) {
        super(String.format("Proxy already exists on port %d", port));
    }
}
