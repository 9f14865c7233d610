package com.ca.asm.smartpop.utils;

import java.net.InetSocketAddress;

/**
 * An upstream proxy. The no-argument form is the agent machine's own proxy, read from the JVM's
 * standard http.proxyHost, http.proxyPort, http.proxyUser and http.proxyPassword properties.
 */
public class ProxyConfig {

    private final String proto;
    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public ProxyConfig() {
        this("http",
             System.getProperty("http.proxyHost"),
             Integer.parseInt(System.getProperty("http.proxyPort", "0")),
             System.getProperty("http.proxyUser"),
             System.getProperty("http.proxyPassword"));
    }

    public ProxyConfig(String proto, String host, int port, String user, String password) {
        this.proto = proto;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public boolean hasProxy() {
        return host != null && !host.isEmpty();
    }

    public String getProto() {
        return proto;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The proxy's address; port 80 when no port is set.
     */
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(host, port > 0 ? port : 80);
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
