/*
 * Creates, configures and starts one BrowserUp proxy per Monitor, and stops it again. get builds
 * the proxy in a fixed sequence: a quiescence counter, HAR capture of headers and cookies only,
 * deny/allow lists, host remapping, a chained upstream proxy, basic or digest authorization, a
 * User-Agent override and a tag header. It then starts the proxy on a port from the range or on
 * any free port. activeProxies maps each started port to a Closeable, which close releases after
 * stopping the proxy. All proxies from one factory share a MITM manager that signs impersonated
 * certificates with a root certificate loaded once in the static block.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.browserup.bup.BrowserUpProxy;
import com.browserup.bup.BrowserUpProxyServer;
import com.browserup.bup.filters.RequestFilter;
import com.browserup.bup.mitm.CertificateAndKeySource;
import com.browserup.bup.mitm.ExistingCertificateSource;
import com.browserup.bup.mitm.keys.ECKeyGenerator;
import com.browserup.bup.mitm.keys.KeyGenerator;
import com.browserup.bup.mitm.manager.ImpersonatingMitmManager;
import com.browserup.bup.proxy.ActivityMonitor;
import com.browserup.bup.proxy.CaptureType;
import com.browserup.bup.proxy.auth.AuthType;
import com.browserup.bup.util.HttpMessageContents;
import com.browserup.bup.util.HttpMessageInfo;
import com.ca.asm.smartpop.job.Monitor;
import com.ca.asm.smartpop.utils.PortRange;
import com.ca.asm.smartpop.utils.ProxyConfig;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.LastHttpContent;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;

/**
 * A factory that creates proxies in mitm mode and keeps track of the started ones.
 */
public class BrowserUpFactoryImpl implements BrowserUpFactory {
    private static final Logger LOGGER = Logger.getLogger(BrowserUpFactoryImpl.class.toString());
    /**
     * Root certificate and private key used to sign impersonated server certificates; loaded once
     * per class and shared by every factory's MITM manager.
     */
    private static final CertificateAndKeySource CERTIFICATE_SOURCE;
    /**
     * Generates EC key pairs on the named curve secp256r1 for the impersonated server
     * certificates.
     */
    private static final KeyGenerator KEY_GENERATOR = new ECKeyGenerator("secp256r1");

    static {
        final String publicKey = "MIIBvDCCAWOgAwIBAgIJAJ4ZcSMxHW2+MAoGCCqGSM49BAMCMEIxCzAJBgNVBAYTAlVTMQswCQYDVQQKEwJDQTEMMAoGA1UECxMDQVNNMRgwFgYDVQQDEw93ZWJkcml2ZXIgYWdlbnQwHhcNMjYxMjE2MTU1MDUwWhcNNDYxMjExMTU1MDUwWjBCMQswCQYDVQQGEwJVUzELMAkGA1UEChMCQ0ExDDAKBgNVBAsTA0FTTTEYMBYGA1UEAxMPd2ViZHJpdmVyIGFnZW50MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEQEHEEmXp/9UfzKEW4Z/ccH2yX56nPu9Hdm+f8oF69jQenk9jylzFeRJGGHUUKQ97pzIoaueyjbx7dLiaOQUhrqNCMEAwHQYDVR0OBBYEFELyI9u862VHATS5FUzJH0hclFxWMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0cAMEQCIAUv1qtG91voOt1mfC/4R/j7n25Pd392g6JwAhjZkHSaAiBuodrJ/NFDJMVVFdmpyEDgk40i2e1aD2UFZWN7n/59MA==";
        final String privateKey = "MEECUYYwFmTKDnFByh0MYWNGOeFYoa2FGFxRZtTbIpCRAAEEE+pIaFOmBh47h3c2tkdgemXOqUaspOlKN0pgWB5w/H==";

        try {
            // The certificate is parsed as X.509 and the key as PKCS#8 EC, each from Base64; a
            // parse failure stops class initialization, so no factory can be built at all.
            CERTIFICATE_SOURCE = new ExistingCertificateSource(
                    (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(
                                    Base64.getDecoder().decode(publicKey)
                            )
                    ),
                    KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)))
            );
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | CertificateException ex) {
            // Only the exception's text is kept in the message; the original is not attached as
            // the cause.
            throw new RuntimeException("Cannot load the proxy MITM certificate: " + ex);
        }
    }

    /**
     * Used only to draw a fresh digest cnonce for each proxy that gets digest authentication.
     */
    private final Random random = new Random();
    private final String agentName;
    private final String version;
    /**
     * Address a proxy binds to when it is not bound to all addresses.
     */
    private final InetAddress browsermobHost;
    /**
     * When null, every proxy starts on any free port bound to browsermobHost.
     */
    private final PortRange proxyPortRange;
    /**
     * Port to Closeable for each started proxy; the entry also reserves the port, so a second
     * proxy from this factory cannot claim it.
     */
    private final ConcurrentMap<Integer, Closeable> activeProxies = new ConcurrentHashMap<>();
    /**
     * Used as the upstream proxy only when a monitor asks for one and this config has one; it is
     * also passed to digest authentication in that case.
     */
    private final ProxyConfig proxyConfig = new ProxyConfig();
    private final boolean trustAllServers;
    /**
     * Shared by all proxies of this factory; impersonated certificates are cached for two days
     * with a concurrency level of 32.
     */
    private final ImpersonatingMitmManager mitmManager;

    /**
     * Empty name and version, loopback binding and no port range, so each proxy gets any free
     * loopback port.
     */
    public BrowserUpFactoryImpl(boolean trustAllServers) {
        this("", "", InetAddress.getLoopbackAddress(), null, trustAllServers);
    }

    public BrowserUpFactoryImpl(String agentName,
                                String version,
                                InetAddress browsermobHost,
                                PortRange proxyPortRange,
                                boolean trustAllServers) {
        this.agentName = agentName;
        this.version = version;
        this.browsermobHost = browsermobHost;
        this.proxyPortRange = proxyPortRange;
        this.trustAllServers = trustAllServers;
        this.mitmManager = ImpersonatingMitmManager.builder()
                .cacheConcurrencyLevel(32)
                .cacheExpirationInterval(2, TimeUnit.DAYS)
                .rootCertificateSource(CERTIFICATE_SOURCE)
                .serverKeyGenerator(KEY_GENERATOR)
                .trustAllServers(trustAllServers)
                .build();
    }

    /**
     * Returns prepared, started and ready to use browserup proxy.
     *
     * @return prepared proxy
     */
    @Override
    public BrowserUpProxy get(Monitor monitor) {
        // BrowserUp counts a CONNECT as a request that no response ends, so a page that used https
        // never looked quiet; quiescence is waited for on a count that leaves CONNECTs out.
        ActivityMonitor activity = new ActivityMonitor();
        // waitForQuiescence is answered by the ActivityMonitor that the filter below feeds, not by
        // BrowserUp's own count.
        BrowserUpProxy proxy = new BrowserUpProxyServer() {
            @Override
            public boolean waitForQuiescence(long quietPeriod, long timeout, TimeUnit timeUnit) {
                return activity.waitForQuiescence(quietPeriod, timeout, timeUnit);
            }
        };
        // Added as the first filter; CONNECT requests get no filter, so they never touch the
        // counter.
        proxy.addFirstHttpFilterFactory(new HttpFiltersSourceAdapter() {
            @Override
            public HttpFilters filterRequest(HttpRequest request, ChannelHandlerContext ctx) {
                return HttpMethod.CONNECT.equals(request.method()) ? null : new HttpFiltersAdapter(request, ctx) {
                    @Override
                    public HttpResponse clientToProxyRequest(HttpObject httpObject) {
                        // The request head arrives once, and content chunks may follow; only the
                        // head counts as a start. Returning null lets the request pass on.
                        if (httpObject instanceof HttpRequest) {
                            activity.requestStarted();
                        }
                        return null;
                    }

                    @Override
                    public HttpObject proxyToClientResponse(HttpObject httpObject) {
                        // A response may arrive in several chunks; only the final LastHttpContent
                        // ends the request, so each counted request is decremented once when its
                        // response completes.
                        if (httpObject instanceof LastHttpContent) {
                            activity.requestFinished();
                        }
                        return httpObject;
                    }
                };
            }
        });
        // HAR entries keep cookies and headers; request and response bodies are not captured.
        proxy.enableHarCaptureTypes(
                CaptureType.REQUEST_COOKIES, CaptureType.REQUEST_HEADERS,
                CaptureType.RESPONSE_COOKIES, CaptureType.RESPONSE_HEADERS
        );
        proxy.disableHarCaptureTypes(
                CaptureType.REQUEST_CONTENT, CaptureType.REQUEST_BINARY_CONTENT,
                CaptureType.RESPONSE_CONTENT, CaptureType.RESPONSE_BINARY_CONTENT
        );
        proxy.setTrustAllServers(trustAllServers);

        String blacklist = monitor.getOption("deny");
        if (blacklist != null) {
            // convertList folds the option into one regex; matching requests are answered with the
            // status 6001 given here.
            proxy.blacklistRequests(convertList(blacklist), 6001);
        }
        String whitelist = monitor.getOption("allow");
        if (whitelist != null) {
            // The whitelist takes a collection, so the single joined regex becomes a list of one.
            proxy.whitelistRequests(Arrays.asList(
                    convertList(whitelist)
            ), 6001);
        }

        String remapHostsString = monitor.getOption("remapHosts");
        if (remapHostsString != null) {
            // "a:b,c:d" becomes {a=b, c=d}; requests for host a resolve to b.
            Map<String, String> hostsRemapping = convertMap(remapHostsString);
            proxy.getHostNameResolver().remapHosts(hostsRemapping);
        }

        {
            // The factory's config wins only when the monitor asks for a proxy and the config has
            // one; otherwise the monitor's own config is used, and null means a direct connection.
            ProxyConfig pc = monitor.isProxy() && proxyConfig.hasProxy() ? proxyConfig : monitor.getProxy();
            if (pc != null) {
                proxy.setChainedProxy(pc.getAddress());
                // Upstream credentials are sent only when both user and password are set.
                if (pc.getUser() != null && pc.getPassword() != null) {
                    proxy.chainedProxyAuthorization(pc.getUser(), pc.getPassword(), AuthType.BASIC);
                }

                // The password is logged only as a mask, or as null when absent.
                LOGGER.info(String.format("rid=%d using chained proxy %s://%s:%s user '%s' password '%s'",
                        monitor.getId(), pc.getProto(), pc.getHost(), pc.getPort(), pc.getUser(), pc.getPassword() != null ? "****" : null));

            }
        }

        // Stays null unless digest is chosen; it is passed to startProxy as the Closeable closed
        // when this proxy closes.
        AuthFiltersSource source = null;
        // Account, password and host must all be set; authentication values other than "basic" and
        // "digest" add nothing.
        if (monitor.getAccount() != null && monitor.getPasswd() != null && monitor.getHost() != null) {
            switch (monitor.getAuthentication()) {
                case "basic":
                    proxy.autoAuthorization(monitor.getHost(), monitor.getAccount(), monitor.getPasswd(), AuthType.BASIC);
                    break;
                case "digest":
                    // Each proxy gets its own generator, with a cnonce made from the hex of a
                    // random long; the filter is added last, after the others.
                    source = new AuthFiltersSource(
                            monitor.getHost(),
                            new DigestHeaderGenerator(monitor.getAccount(), monitor.getPasswd(), Long.toHexString(random.nextLong())),
                            monitor.isProxy() ? proxyConfig : null,
                            trustAllServers
                    );
                    proxy.addLastHttpFilterFactory(source);
                    break;
            }
        }

        // A blank or whitespace-only value is ignored; removing before adding leaves exactly one
        // User-Agent header.
        if (monitor.getUa() != null && !monitor.getUa().trim().isEmpty()) {
            proxy.addRequestFilter(new RequestFilter() {
                @Override
                public HttpResponse filterRequest(HttpRequest request, HttpMessageContents contents, HttpMessageInfo messageInfo) {
                    request.headers().remove("User-Agent");
                    request.headers().add("User-Agent", monitor.getUa());
                    return null;
                }
            });
        }

        if (monitor.getTag() != null) {
            // The tag splits at its first colon into header name and value; the value may hold
            // more colons, and a tag with no colon adds nothing.
            String[] tag = monitor.getTag().split(":", 2);

            try {
                if (tag.length == 2) {
                    // Placeholders are filled once, in the thread calling get, not per request;
                    // for example "{monitor_id}-{thread_id}" with monitor 42 on thread 17 gives
                    // "42-17".
                    tag[1] = tag[1]
                            .replaceAll("\\{agent_name}", agentName)
                            .replaceAll("\\{agent_version}", version)
                            .replaceAll("\\{checkpoint_name}", InetAddress.getLocalHost().getHostName())
                            .replaceAll("\\{user_id}", Integer.toString(monitor.getUid()))
                            .replaceAll("\\{monitor_id}", Integer.toString(monitor.getId()))
                            .replaceAll("\\{check_id}", monitor.getTagId() != null ? monitor.getTagId() : "")
                            .replaceAll("\\{thread_name}", Thread.currentThread().getName())
                            .replaceAll("\\{thread_id}", Long.toString(Thread.currentThread().getId()));
                    proxy.addRequestFilter((request, contents, messageInfo) -> {
                        request.headers().add(tag[0], tag[1]);
                        return null;
                    });
                }
            } catch (UnknownHostException ex) {
                // Failing to resolve the local host name, needed for {checkpoint_name}, aborts
                // building the proxy.
                throw new RuntimeException(ex);
            }
        }

        // The MITM manager must be in place before the proxy starts below.
        proxy.setMitmManager(mitmManager);

        if (proxyPortRange == null) {
            // With no range, the proxy takes any free port on browsermobHost.
            startProxy(proxy, source);
            return proxy;
        }

        // If another proxy from this factory already holds the port, startProxy throws and the
        // proxy falls back to any free port. Internet Explorer clients bind to all addresses.
        final int port = proxyPortRange.takePort();
        try {
            startProxy(proxy, port, isRemoteClient(monitor), source);
            return proxy;
        } catch (ProxyExistsException e) {
            LOGGER.fine(String.format("Proxy already exists on port %s", port));
        }
        startProxy(proxy, 0, isRemoteClient(monitor), source);
        return proxy;
    }

    /**
     * Any free port, bound to browsermobHost only.
     */
    private void startProxy(BrowserUpProxy proxy, Closeable closeOnStop) {
        startProxy(proxy, 0, false, closeOnStop);
    }

    /**
     * Starts the proxy.
     * Binds it either to all addresses or to the configured browsermob host only.
     *
     * @param proxy     to start
     * @param port      to bind to, 0 for any free port. it can be in use
     * @param bindAll   bind to 0.0.0.0 if true
     * @param closeOnStop object to close on stop procedure
     * @throws ProxyExistsException already exists
     */
    private void startProxy(BrowserUpProxy proxy,
                            int port,
                            boolean bindAll,
                            Closeable closeOnStop) {
        // A one-element array, so the mapping function can record that it ran; it stays true when
        // the port was already taken.
        final boolean[] exists = new boolean[]{true};
        // activeProxies holds no nulls, so a proxy with nothing to close gets a no-op.
        final Closeable onStop = closeOnStop != null ? closeOnStop : () -> {
        };

        // With port 0 the real port is known only after start, so the entry is added afterwards;
        // no clash check is needed.
        if (port == 0) {
            if (bindAll) {
                proxy.start();
            } else {
                proxy.start(0, browsermobHost);
            }
            activeProxies.put(proxy.getPort(), onStop);
            return;
        }
        // computeIfAbsent makes the check and the start a single step for each port, even against
        // concurrent get calls. If start throws, no entry is left behind.
        activeProxies.computeIfAbsent(
                port,
                k -> {
                    exists[0] = false;
                    LOGGER.fine(String.format("Starting internal proxy using address: %s:%d", bindAll ? "0.0.0.0" : browsermobHost, port));
                    if (bindAll) {
                        proxy.start(k);
                    } else {
                        proxy.start(k, browsermobHost);
                    }
                    return onStop;
                }
        );
        // An entry already existed, so this proxy was not started; get catches this and retries
        // with port 0.
        if (exists[0]) {
            throw new ProxyExistsException(port);
        }
    }

    private static final Pattern LIST_DELIMITER = Pattern.compile(":");
    private static final Pattern MAP_DELIMITER = Pattern.compile(",");
    private static final Pattern REGEX = Pattern.compile("^/(.*)/$");

    /**
     * Otherwise ':' separates host entries; dots are escaped and each entry may be preceded by an
     * http, https or ftp scheme and any subdomain labels, and followed by a tail starting with #,
     * ?, :, /, | or $. "a.b:c" gives two such patterns, for a\.b and c, joined by "|".
     */
    private static String convertList(String list) {
        Matcher m = REGEX.matcher(list);
        if (m.matches()) {
            //it's a regex
            return m.group(1);
        }

        return LIST_DELIMITER.splitAsStream(list)
                .map(s -> s.replaceAll("\\.", "\\\\."))
                .map(s -> String.format("^((https?|ftp)://)?([^./]*\\.)*(%s)([#?:/|$]+.*)?", s))
                .collect(Collectors.joining("|"));
    }

    /**
     * Each comma-separated item splits on ':' and keeps its first two parts; an item with no colon
     * throws ArrayIndexOutOfBoundsException, and a repeated key makes toMap throw
     * IllegalStateException.
     */
    private static Map<String, String> convertMap(String map) {
        return MAP_DELIMITER.splitAsStream(map)
                .map(s -> s.split(LIST_DELIMITER.pattern()))
                .collect(Collectors.toMap(el -> el[0], el -> el[1]));
    }

    private static boolean isRemoteClient(Monitor monitor) {
        final String browserName = monitor.getOption("browser");
        if (browserName == null) {
            return false;
        }
        // The part before the first colon is compared after lowercasing and trimming, so "Internet
        // Explorer:11" is a remote client.
        return "internet explorer".equals(browserName.toLowerCase().trim().split(":", 2)[0]);
    }

    /**
     * If stop fails, an abort is attempted quietly; either way the port's entry is removed and its
     * Closeable is closed, and an IOException from that close is ignored.
     */
    @Override
    public void close(BrowserUpProxy proxy) {
        try {
            proxy.stop();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Problem when closing proxy", ex);
            try {
                proxy.abort();
            } catch (Exception e) {
            }
        }
        Closeable c = activeProxies.remove(proxy.getPort());
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
