/*
 * Builds LittleProxy filters that add Authorization headers to requests for one configured host. A
 * CONNECT request stores its host:port target under the client channel id. Later requests on that
 * channel are tunnelled with only a relative URI, and the stored target rebuilds their absolute
 * URI. Matching requests first get a header from the generator's authenticate. If the server still
 * answers 401 with a WWW-Authenticate challenge, a stored copy of the request is replayed with a
 * header from generate. The replay uses a fresh Netty client channel, direct or through the
 * configured upstream proxy, and its response replaces the 401. All replays share one event loop
 * group, which close shuts down.
 */
package com.ca.asm.smartpop.webdriver.agent;

import com.ca.asm.smartpop.utils.ProxyConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;

public class AuthFiltersSource
        extends HttpFiltersSourceAdapter implements Closeable
{
    /**
     * Seconds to wait for the replayed request's response before answering 500.
     */
    private static final int RESPONSE_TIMEOUT = 60;
    /**
     * 100 * 1024 * 1024 = 104857600 bytes. It is the aggregator limit on replay channels and the
     * LittleProxy request and response buffer size.
     */
    private static final int MAX_CONTENT_SIZE = 100 * 1024 * 1024;
    //Strips port from hostname.
    private static final Pattern STRIP_PORT = Pattern.compile(
                                                      "([^:]*)(:[0-9]+)?$");

    /**
     * Called with the client channel id, the HTTP method and the relative URI of each matching
     * request.
     */
    private final AuthorizationHeaderGenerator gen;
    /**
     * Shared by every replay channel and released only by close.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Bootstrap bootstrap = new Bootstrap();
    /**
     * Maps a client channel id to the host:port of that channel's CONNECT request. It is wrapped
     * synchronized because filterRequest may run for many client channels.
     */
    private final Map<String, String> sslHosts = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Compared exactly, with String.equals, against the Host header with the port removed.
     */
    private final String domain;
    private final SslContext sslCtx;
    /**
     * May be null, in which case replays connect straight to the origin.
     */
    private final ProxyConfig proxyConfig;

    /**
     * Passes false for trustAllServers, so server certificates are checked.
     */
    public AuthFiltersSource(String domain, AuthorizationHeaderGenerator gen,
            ProxyConfig proxyInfo)
    {
        this(domain, gen, proxyInfo, false);
    }

    public AuthFiltersSource(String domain, AuthorizationHeaderGenerator gen,
            ProxyConfig proxyConfig, boolean trustAllServers)
    {
        this.domain = domain;
        this.gen = gen;
        this.proxyConfig = proxyConfig;

        // The initializer runs when a replay channel is registered, so the codec is already
        // present when the "ssl" handler is later placed before it. The aggregator turns responses
        // into FullHttpResponse for the reading handler.
        bootstrap.group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                    protected void initChannel(SocketChannel ch)
                    throws Exception
                    {
                        ChannelPipeline p = ch.pipeline();

                        p.addLast("codec", new HttpClientCodec());
                        p.addLast("aggregator", new HttpObjectAggregator(
                                MAX_CONTENT_SIZE));
                    }
                });

        try
        {
            //Server certificates are only checked unless trustAllServers is set.
            sslCtx = trustAllServers ? SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE).build()
                    : SslContextBuilder.forClient().build();
        }
        catch (SSLException ex)
        {
            //This should never happen.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returning null leaves the request unfiltered, which happens for CONNECT requests, requests
     * that already carry Authorization, requests without Host and requests for other hosts.
     */
    @Override
    public HttpFilters filterRequest(HttpRequest originalRequest,
                                     ChannelHandlerContext ctx)
    {
        try
        {
            // The same id is seen by a CONNECT and by the requests later tunnelled over that
            // client channel, and it links them in sslHosts.
            String id = ctx.channel().id().asLongText();
            if(HttpMethod.CONNECT.equals(originalRequest.method()))
            {
                //The target is host:port, which is no URI of its own.
                sslHosts.put(id, originalRequest.uri());
                return null;
            }

            if(originalRequest.headers().contains(HttpHeaderNames.AUTHORIZATION))
                return null;
            if(!originalRequest.headers().contains(HttpHeaderNames.HOST))
                return null;

            // For a Host header "example.com:8443", group 1 is "example.com", which must equal
            // domain.
            Matcher m = STRIP_PORT.matcher(originalRequest.headers()
                                           .get(HttpHeaderNames.HOST));
            if(!m.matches() || !domain.equals(m.group(1)))
                return null;

            // Null when the channel never sent CONNECT, in which case the request line itself must
            // carry an absolute URI.
            String connectUri = sslHosts.get(id);

            //Requests tunnelled through CONNECT only carry a relative URI, so
            //rebuild the absolute one from the CONNECT target.
            URI absoluteUri = connectUri == null
                    ? new URI(originalRequest.uri())
                    : new URI("https://" + connectUri
                                   + originalRequest.uri());
            // This exception is not caught below and leaves filterRequest, unlike
            // URISyntaxException, which is wrapped.
            if(!absoluteUri.isAbsolute())
                throw new IllegalArgumentException("Absolute URI expected.");

            URI relativeUri = new URI(
                    (absoluteUri.getPath() != null ? absoluteUri.getPath() : "")
                    + (absoluteUri.getQuery() != null
                        ? "?" + absoluteUri.getQuery() : "")
                    + (absoluteUri.getFragment() != null
                        ? "#" + absoluteUri.getFragment() : ""));

            // The cast relies on LittleProxy aggregating requests up to
            // getMaximumRequestBufferSizeInBytes. The copy keeps headers and body for a replay and
            // is released in serverToProxyResponse once a response head arrives.
            FullHttpRequest req = ((FullHttpRequest)originalRequest).copy();

            return new HttpFiltersAdapter(originalRequest)
            {
                @Override
                public HttpResponse proxyToServerRequest(HttpObject httpObject)
                {
                    // Only the request head can take the header; content chunks pass unchanged.
                    if(httpObject instanceof HttpRequest)
                    {
                        HttpRequest r = (HttpRequest)httpObject;
                        try
                        {
                            // Preemptive header; a null result sends the request as it is.
                            String auth = gen.authenticate(id,
                                    r.method().name(), relativeUri);
                            if(auth != null)
                            {
                                r.headers().set(HttpHeaderNames.AUTHORIZATION,
                                        auth);
                            }
                        }
                        catch (AuthorizationException e)
                        {
                            //If we get an exception, the request can proceed
                            //unauthenticated.
                        }
                    }

                    // Null lets the request continue to the server.
                    return null;
                }

                @Override
                public HttpObject serverToProxyResponse(HttpObject httpObject)
                {
                    if(httpObject instanceof HttpResponse)
                    {
                        HttpResponse res = (HttpResponse)httpObject;
                        String authStr = res.headers().get(
                                HttpHeaderNames.WWW_AUTHENTICATE);

                        // Only a 401 that carries a challenge starts a replay; any other response
                        // releases the copy and passes through.
                        if(res.status().code() == 401 && authStr != null)
                        {
                            Channel channel = null;
                            try
                            {
                                // A relative request line suits a direct or tunnelled connection;
                                // the plain-http proxy branch below replaces it with the absolute
                                // URI.
                                req.setUri(relativeUri.toString());
                                req.headers().set(HttpHeaderNames.AUTHORIZATION,
                                    gen.generate(id, req.method().name(),
                                            relativeUri, authStr));
                                // Each replay channel carries one exchange and is closed in the
                                // finally block.
                                req.headers().set(HttpHeaderNames.CONNECTION,
                                        HttpHeaderValues.CLOSE);
                                URL url = absoluteUri.toURL();
                                // A URL without a port gives -1, so the scheme's default is used:
                                // 443 for https, 80 for http.
                                int port = (url.getPort() == -1
                                                ? url.getDefaultPort()
                                                : url.getPort());
                                boolean https = "https".equals(url.getProtocol());
                                SocketAddress address = new InetSocketAddress(
                                        url.getHost(), port);

                                // Registering before connecting runs the initializer, so proxy and
                                // TLS handlers can be added before any bytes flow.
                                channel = bootstrap.register().sync().channel();
                                
                                // Capacity one hands the single aggregated response from the event
                                // loop thread to this waiting thread.
                                final BlockingQueue<HttpObject> out
                                        = new ArrayBlockingQueue<>(1);

                                final ChannelPipeline p = channel.pipeline();
                                if(proxyConfig != null && proxyConfig.hasProxy())
                                {
                                    InetSocketAddress proxy = proxyConfig.getAddress();
                                    String user = proxyConfig.getUser();
                                    String pass = proxyConfig.getPassword();
                                    if(https)
                                    {
                                        //https goes through the proxy's CONNECT tunnel.
                                        p.addFirst("proxy", user != null && pass != null
                                                ? new HttpProxyHandler(proxy, user, pass)
                                                : new HttpProxyHandler(proxy));
                                    }
                                    else
                                    {
                                        //http goes to the proxy with an absolute URI, as
                                        //the browser's own requests do.
                                        req.setUri(absoluteUri.toString());
                                        // Basic credentials are Base64 of "user:pass" encoded as
                                        // UTF-8.
                                        if(user != null && pass != null)
                                        {
                                            req.headers().set(
                                                    HttpHeaderNames.PROXY_AUTHORIZATION,
                                                    "Basic " + Base64.getEncoder()
                                                    .encodeToString((user + ":" + pass)
                                                    .getBytes(StandardCharsets.UTF_8)));
                                        }
                                        // The connection then targets the proxy instead of the
                                        // origin host.
                                        address = proxy;
                                    }
                                }
                                if(https)
                                {
                                    // TLS sits before the codec so HTTP bytes are encrypted; with
                                    // a proxy, the proxy handler stays first, so TLS runs inside
                                    // the CONNECT tunnel.
                                    p.addBefore("codec", "ssl",
                                            sslCtx.newHandler(channel.alloc(),
                                                    url.getHost(),
                                                    port));
                                }
                                // If the connect fails, the channel is closed and sync throws,
                                // which the generic catch turns into a 500 response.
                                channel.connect(address).addListener(
                                        ChannelFutureListener.CLOSE_ON_FAILURE).sync();
                                p.addLast("handler",
                                        new SimpleChannelInboundHandler<HttpObject>()
                                {
                                    @Override
                                    protected void channelRead0(
                                            ChannelHandlerContext ctx,
                                            HttpObject msg)
                                    throws Exception
                                    {
                                        // The response is copied because
                                        // SimpleChannelInboundHandler releases the message after
                                        // channelRead0 returns.
                                        if(msg instanceof FullHttpResponse)
                                            out.add(((FullHttpResponse)msg).copy());
                                    }
                                });

                                // Writing releases the message once, and retain balances that so
                                // that the release in finally is the one that frees the copy.
                                channel.writeAndFlush(req.retain()).sync();
                                HttpObject o = out.poll(RESPONSE_TIMEOUT,
                                        TimeUnit.SECONDS);
                                if(o == null)
                                    throw new Exception("Request timeout.");

                                return o;
                            }
                            catch (AuthorizationException ex)
                            {
                                // After logging, the method falls through to return the original
                                // 401 unchanged.
                                Logger.getLogger(
                                        AuthFiltersSource.class.getName())
                                        .log(Level.INFO, "Cannot authenticate.",
                                             ex);
                            }
                            catch (Exception ex)
                            {
                                Logger.getLogger(
                                        AuthFiltersSource.class.getName())
                                        .log(Level.WARNING, "Error while " +
                                            "authenticating.", ex);
                                // Replaces the 401 with a 500 whose reason phrase is the exception
                                // message or, without one, the class name.
                                return new DefaultFullHttpResponse(
                                        HttpVersion.HTTP_1_1,
                                        new HttpResponseStatus(
                                        HttpResponseStatus.INTERNAL_SERVER_ERROR
                                            .code(),
                                        ex.getMessage() != null
                                                ? ex.getMessage()
                                        : ex.getClass().getName()));
                            }
                            finally
                            {
                                // Runs for success and for both failures, so the copy is released
                                // exactly once on the replay path.
                                req.release();
                                if(channel != null)
                                {
                                    try
                                    {
                                        channel.close().sync();
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        // If interrupted while waiting, the close still starts but
                                        // is not awaited.
                                        channel.close();
                                    }
                                }
                            }
                        }
                        else
                            req.release();
                    }

                    // The original object is returned for non-401 responses, content chunks and
                    // replays the generator refused.
                    return httpObject;
                }
            };
        }
        catch (URISyntaxException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * This limit makes LittleProxy hand over aggregated requests, which the FullHttpRequest cast
     * in filterRequest needs.
     */
    @Override
    public int getMaximumRequestBufferSizeInBytes()
    {
        return MAX_CONTENT_SIZE;
    }

    //Responses come whole, so that serverToProxyResponse replaces all of a 401.
    @Override
    public int getMaximumResponseBufferSizeInBytes()
    {
        return MAX_CONTENT_SIZE;
    }

    @Override
    public void close() throws IOException
    {
        // Replays attempted after this cannot register channels on the shut-down group.
        group.shutdownGracefully();
    }
}
